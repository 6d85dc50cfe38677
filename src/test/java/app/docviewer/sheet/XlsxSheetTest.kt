/*
 * Checks how XlsxSheet reads a worksheet part: values, formulas and shared formulas, layout, style
 * lookup and load failures. xlsx writes the given parts into a temporary zip and opens it. sheet
 * wraps a body in a worksheet element, pairs it with a shared-strings part and builds an XlsxSheet
 * over them. The failure cases show that construction does not read the part: errors surface on
 * first access, such as rowCount, cell or merges.
 */
package app.docviewer.sheet

import app.docviewer.api.CancelToken
import app.docviewer.api.CellRange
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.example.sharedStrings
import app.docviewer.file.SafeZip
import java.io.File
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

const val NS = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
const val SHEET = "xl/worksheets/sheet1.xml"

/** Writes an .xlsx holding the given parts and opens it. */
fun xlsx(vararg parts: Pair<String, String>): SafeZip {
    // The temporary file is removed when the JVM exits, and SafeZip keeps it open until then.
    val f = File.createTempFile("sheet", ".xlsx").apply { deleteOnExit() }
    // Each part is written as UTF-8 bytes under its own path, and the stream is closed before
    // reading begins.
    ZipOutputStream(f.outputStream()).use { z -> parts.forEach { (p, t) -> z.putNextEntry(ZipEntry(p)); z.write(t.toByteArray()) } }
    return SafeZip(f)
}

fun sheet(
    body: String, styles: XlsxStyles = XlsxStyles.EMPTY, limits: Limits = Limits(), cancel: CancelToken = CancelToken(),
    unsupported: MutableSet<String> = mutableSetOf(), sst: String = "", d1904: Boolean = false,
): XlsxSheet {
    // A shared-strings part is always present, with an empty sst unless one is passed.
    val zip = xlsx(SHEET to "<worksheet $NS>$body</worksheet>", "xl/sharedStrings.xml" to "<sst $NS>$sst</sst>")
    // The 1904 flag is passed as a lambda over the argument.
    return XlsxSheet("S", SHEET, false, zip, sharedStrings(zip.readText("xl/sharedStrings.xml")), styles, cancel, limits, { d1904 }, unsupported)
}

/**
 * Each test builds its own sheet, so no state is shared between tests.
 */
class XlsxSheetTest {
    @Test fun readsValuesAndFormulas() {
        val s = sheet(
            """<sheetData><row r="1">
              <c r="A1" t="s"><v>1</v></c><c r="B1" t="inlineStr"><is><t>in</t><t>line</t></is></c><c r="C1"><v> 2.5 </v></c>
              <c r="D1" t="b"><v>1</v></c><c r="E1" t="e"><v>#N/A</v></c><c r="F1" t="str"><f>"a"&amp;"b"</f><v>ab</v></c>
              <c r="G1"><f>SUM(C1:C3)</f></c><c r="H1" t="s"><v>9</v></c></row>
              <row r="2"><c r="B2"><f t="shared" ref="B2:C5" si="0">"A1"&amp;${'$'}B1+C${'$'}2+LOG10(A1)</f><v>1</v></c></row>
              <row r="4"><c r="C4"><f t="shared" si="0"/><v>2</v></c><c r="D4"><f t="shared" si="7"/></c></row></sheetData>""",
            sst = "<si><t>x</t></si><si><r><t xml:space=\"preserve\">A &amp; </t></r><r><t>B</t></r><rPh><t>p</t></rPh></si>",
        )
        // Shared string 1: its runs are joined, the entity is decoded and the phonetic rPh run is
        // left out.
        assertEquals(CellValue.Text("A & B"), s.cell(0, 0))
        assertEquals(CellValue.Text("inline"), s.cell(0, 1))
        // Spaces around the number are tolerated.
        assertEquals(CellValue.Number(2.5), s.cell(0, 2))
        assertEquals(CellValue.Bool(true), s.cell(0, 3))
        assertEquals(CellValue.Error("#N/A"), s.cell(0, 4))
        // A t="str" cell shows its cached string, while formula gives the formula text with
        // entities decoded.
        assertEquals(CellValue.Text("ab"), s.cell(0, 5))
        assertEquals("\"a\"&\"b\"", s.formula(0, 5))
        assertEquals(CellValue.FormulaNoCache, s.cell(0, 6))
        assertEquals(CellValue.Empty, s.cell(0, 7)) // shared string index past the table
        // A cell outside the data reads as Empty rather than failing.
        assertEquals(CellValue.Empty, s.cell(9, 9))
        assertEquals(null, s.formula(0, 0))
        // The dependent two rows down and one column right: quoted text, $ parts and LOG10 stay.
        assertEquals("\"A1\"&\$B3+D\$2+LOG10(B3)", s.formula(3, 2))
        // A dependent of a shared formula keeps its own cached value.
        assertEquals(CellValue.Number(2.0), s.cell(3, 2))
        assertEquals("", s.formula(3, 3)) // unknown group
    }

    @Test fun readsLayout() {
        val found = mutableSetOf<String>()
        val s = sheet(
            """<sheetViews><sheetView showGridLines="false"/></sheetViews>
              <sheetFormatPr baseColWidth="8" defaultRowHeight="20"/>
              <cols><col min="2" max="3" width="10" hidden="1"/></cols>
              <sheetData><row r="2" ht="30" hidden="1"><c r="B2"><v>1</v></c></row><row><c><v>2</v></c><c><v>3</v></c></row>
              <row r="10"><c r="AA10"><v>4</v></c></row></sheetData>
              <mergeCells><mergeCell ref="C40:A38"/><mergeCell ref="AC1"/></mergeCells>
              <conditionalFormatting sqref="A1"/><drawing/>""",
            unsupported = found,
        )
        // Row 40 and column AC come from the merges, which reach past the last data cell at AA10.
        assertEquals(40, s.rowCount)
        assertEquals(29, s.colCount)
        // Reversed corners are put in order, and a single-cell ref gives a one-cell range.
        assertEquals(listOf(CellRange(37, 0, 39, 2), CellRange(0, 28, 0, 28)), s.merges)
        assertEquals(CellValue.Number(3.0), s.cell(2, 1)) // row and cells without r follow the previous ones
        // Columns B and C take the col element's width, whose min and max are 1-based; column A,
        // with no col entry, gets the default.
        assertEquals(56.25f, s.columnWidth(1))
        assertEquals(49.48f, s.columnWidth(0), 0.01f)
        // Row 2 has its own ht, and a row with no ht gets defaultRowHeight.
        assertEquals(30f, s.rowHeight(1))
        assertEquals(20f, s.rowHeight(0))
        assertTrue(s.isColumnHidden(2) && s.isRowHidden(1))
        assertFalse(s.isColumnHidden(3) || s.isRowHidden(2))
        assertFalse(s.showGridLines)
        // conditionalFormatting and drawing are the two elements expected to be recorded as
        // unsupported.
        assertEquals(2, found.size)
        // With no sheetView, grid lines are shown.
        assertTrue(sheet("<sheetData/>").showGridLines)
    }

    @Test fun resolvesStyleByCellRowThenColumn() {
        // xf i has numFmtId i, so style index 2 maps to "0.00", 3 to "#,##0" and 4 to "#,##0.00".
        val st = XlsxStyles.parse(
            "<styleSheet $NS><cellXfs>" + (0..4).joinToString("") { "<xf numFmtId=\"$it\"/>" } + "</cellXfs></styleSheet>")
        val s = sheet(
            """<cols><col min="3" max="3" style="4"/></cols><sheetData>
              <row r="1" s="2" customFormat="1"><c r="A1"><v>1</v></c><c r="B1" s="3"/></row>
              <row r="2" s="2"><c r="A2"><v>1</v></c></row><row r="3"><c r="C3"><v>1</v></c></row></sheetData>""",
            styles = st,
        )
        assertEquals("0.00", s.style(0, 0).numberFormat)   // row style
        assertEquals("0.00", s.style(0, 5).numberFormat)   // row style, empty cell
        assertEquals("#,##0", s.style(0, 1).numberFormat)  // own s on an empty self-closed cell
        assertEquals("General", s.style(1, 0).numberFormat) // s without customFormat is ignored
        assertEquals("#,##0.00", s.style(2, 2).numberFormat) // column style
        // The column style also holds for rows past the data.
        assertEquals("#,##0.00", s.style(7, 2).numberFormat)
    }

    @Test fun loadFailures() {
        val zip = xlsx("xl/other.xml" to "<a/>")
        val missing = XlsxSheet("S", SHEET, false, zip, emptyList(), XlsxStyles.EMPTY, CancelToken(), Limits(), { false }, mutableSetOf())
        // A missing sheet part is reported as Corrupted with its key, on first access rather than
        // at construction.
        assertEquals("xlsx_sheet_missing", assertFailsWith<DocError.Corrupted> { missing.rowCount }.key)

        val cells = "<sheetData><row r=\"1\">" + "ABC".map { "<c r=\"${it}1\"><v>1</v></c>" }.joinToString("") + "</row></sheetData>"
        // Three cells against a limit of 2 fail the load, while a limit of 3 below allows exactly
        // three.
        val big = sheet(cells, limits = Limits(2))
        assertEquals("xlsx_too_many_cells", assertFailsWith<DocError.ResourceLimit> { big.cell(0, 0) }.key)
        assertFailsWith<DocError.ResourceLimit> { big.merges } // a failed load is tried again, not kept half done
        assertEquals(3, sheet(cells, limits = Limits(3)).colCount)

        // Twenty thousand rows, each holding one cell with no r.
        val many = "<sheetData>" + (1..20000).joinToString("") { "<row r=\"$it\"><c><v>1</v></c></row>" } + "</sheetData>"
        val cancel = CancelToken()
        val s = sheet(many, cancel = cancel)
        // Cancelling before the first access makes that load throw.
        cancel.cancel()
        assertFailsWith<CancellationException> { s.cell(0, 0) }
        // The same content without cancelling loads every row.
        assertEquals(20000, sheet(many).rowCount)
    }
}
