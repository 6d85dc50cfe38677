/*
 * The caller's part, as a viewer does it: opens an .xlsx, reads its shared strings, styles and
 * date system, builds one XlsxSheet and prints each row's displayed values, then its merges and
 * unsupported features. Arguments: the .xlsx path, then optionally the sheet part.
 */
package app.docviewer.example

import app.docviewer.api.CancelToken
import app.docviewer.api.Limits
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader
import app.docviewer.sheet.XlsxSheet
import app.docviewer.sheet.XlsxStyles
import java.io.File

/** One string per `si`, its text runs joined (phonetic runs left out). */
fun sharedStrings(text: String?): List<String> {
    val out = ArrayList<String>(); val sb = StringBuilder()
    val x = XmlReader(text ?: return out)
    var inT = false
    while (x.next() != XmlReader.Ev.EOF) when (x.event) {
        XmlReader.Ev.START -> when (x.name) { "si" -> sb.setLength(0); "t" -> inT = true; "rPh" -> x.skip() }
        XmlReader.Ev.TEXT -> if (inT) sb.append(x.text)
        XmlReader.Ev.END -> when (x.name) { "si" -> out += sb.toString(); "t" -> inT = false }
        else -> {}
    }
    return out
}

/** `date1904` on `workbookPr` of xl/workbook.xml. */
fun date1904(text: String?): Boolean {
    val x = XmlReader(text ?: return false)
    while (x.next() != XmlReader.Ev.EOF) if (x.event == XmlReader.Ev.START && x.name == "workbookPr")
        return x.attr("date1904").let { it == "1" || it == "true" }
    return false
}

fun main(args: Array<String>) {
    if (args.isEmpty()) { System.err.println("usage: Example <file.xlsx> [xl/worksheets/sheet1.xml]"); return }
    SafeZip(File(args[0])).use { zip ->
        val styles = zip.readText("xl/styles.xml")?.let { XlsxStyles.parse(it) } ?: XlsxStyles.EMPTY
        val d1904 = date1904(zip.readText("xl/workbook.xml"))
        val unsupported = LinkedHashSet<String>()
        val sheet = XlsxSheet("Sheet1", args.getOrElse(1) { "xl/worksheets/sheet1.xml" }, false, zip,
            sharedStrings(zip.readText("xl/sharedStrings.xml")), styles, CancelToken(), Limits(), { d1904 }, unsupported)
        for (r in 0 until sheet.rowCount) println((0 until sheet.colCount).joinToString("\t") { sheet.displayText(r, it) })
        sheet.merges.forEach { println("merge: $it") }
        unsupported.forEach { println("unsupported: $it") }
    }
}
