/*
 * Checks ExcelNumberFormat against expected display strings, once through a sheet parsed with a
 * style sheet and otherwise by calling format directly. check turns each case into a CellValue: a
 * Double or Int becomes a Number, a CellValue is used as it is, and anything else becomes Text. It
 * then compares the output and names the value and code when a case fails. with and gives let
 * cases read as value, code and expected text.
 */
package app.docviewer.api

import app.docviewer.sheet.NS
import app.docviewer.sheet.XlsxStyles
import app.docviewer.sheet.sheet
import kotlin.test.Test
import kotlin.test.assertEquals

class ExcelNumberFormatTest {
    /**
     * date1904 comes first, so the cases go in as varargs after it.
     */
    private fun check(date1904: Boolean = false, vararg cases: Triple<Any, String, String>) = cases.forEach { (v, code, want) ->
        val cv = when (v) { is Double -> CellValue.Number(v); is Int -> CellValue.Number(v.toDouble()); is CellValue -> v; else -> CellValue.Text(v.toString()) }
        assertEquals(want, ExcelNumberFormat.format(cv, code, date1904), "$v with $code")
    }
    private infix fun Any.with(code: String) = this to code
    private infix fun Pair<Any, String>.gives(want: String) = Triple(first, second, want)

    @Test fun displayTextUsesTheCellsFormat() {
        // The cellXfs index is what a cell's s refers to: xf 0 has no format, so it is General,
        // and the others use the built-in ids 4, 10 and 22 and the custom 164.
        val st = XlsxStyles.parse("""<styleSheet $NS><numFmts><numFmt numFmtId="164" formatCode="yyyy-mm-dd"/></numFmts>
            <cellXfs><xf/><xf numFmtId="4"/><xf numFmtId="164"/><xf numFmtId="10"/><xf numFmtId="22"/></cellXfs></styleSheet>""")
        // A1 is unstyled, so the General path rounds away the binary tail.
        val body = """<sheetData><row r="1"><c r="A1"><v>0.30000000000000004</v></c><c r="B1" s="1"><v>-1234.5</v></c>
            <c r="C1" s="2"><v>45292</v></c><c r="D1" s="3"><v>0.256</v></c><c r="E1" s="4"><v>45292.75</v></c>
            <c r="F1" t="inlineStr" s="1"><is><t>abc</t></is></c><c r="G1" t="b"><v>0</v></c><c r="H1"><f>A1</f></c></row></sheetData>"""
        val s = sheet(body, st)
        // The inline string keeps its text under a numeric format, and the formula without a
        // cached value shows nothing.
        assertEquals(listOf("0.3", "-1,234.50", "2024-01-01", "25.60%", "1/1/24 18:00", "abc", "FALSE", ""), (0..7).map { s.displayText(0, it) })
        // The same serial in the 1904 system counts from 1904-01-01.
        assertEquals("2028-01-02", sheet(body, st, d1904 = true).displayText(0, 2))
    }

    /**
     * The negative section supplies the parentheses, the third section catches zero, and text uses
     * the fourth section or the first one holding '@', or else shows as it is.
     */
    @Test fun sectionsAndText() = check(false,
        -2 with "0.00;(0.00)" gives "(2.00)",
        -5 with "0" gives "-5",
        0 with "0;-0;\"zero\"" gives "zero",
        1 with "0;-0;\"zero\"" gives "1",
        "abc" with "0;0;0;\"<\"@\">\"" gives "<abc>",
        "abc" with "0.00" gives "abc",
        "abc" with "\"t:\"@" gives "t:abc",
        CellValue.Error("#DIV/0!") with "0" gives "#DIV/0!",
        CellValue.Bool(true) with "0" gives "TRUE",
        CellValue.FormulaNoCache with "0" gives "",
    )

    /**
     * Covers grouping, '#' dropping a zero integer part, '?' padding with a space, half-up
     * rounding, '%', a trailing comma scaling by 1000, fixed and engineering exponents, and
     * searched and fixed denominators.
     */
    @Test fun digitPlacesAndScaling() = check(false,
        1234567.891 with "#,##0.00" gives "1,234,567.89",
        0.5 with "#.##" gives ".5",
        5 with "000" gives "005",
        1.5 with "0.0?" gives "1.5 ",
        2.675 with "0.00" gives "2.68",
        1234567 with "#,##0," gives "1,235",
        0.256 with "0.0%" gives "25.6%",
        12345 with "0.00E+00" gives "1.23E+04",
        0.00012 with "0.0E-00" gives "1.2E-04",
        12345 with "##0.0E+0" gives "12.3E+3",
        1.5 with "# ?/?" gives "1 1/2",
        3.14159 with "# ??/??" gives "3 14/99",
        2.25 with "# ?/4" gives "2 1/4",
        3 with "# ?/?" gives "3",
    )

    /**
     * [Red] is dropped, "_)" leaves a trailing space, "[$€-407]" keeps only "€", and "[$-409]" and
     * the "*-" fill add nothing.
     */
    @Test fun literalsColoursAndLocales() = check(false,
        -1234 with "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)" gives "($1,234)",
        1234 with "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)" gives "$1,234 ",
        1234.5 with "[$€-407] #,##0.00" gives "€ 1,234.50",
        5 with "[$-409]0*-" gives "5",
    )

    /**
     * The last case rounds to whole seconds and carries into the next day.
     */
    @Test fun datesAndTimes() = check(false,
        45292.75 with "d-mmm-yy h:mm AM/PM" gives "1-Jan-24 6:00 PM",
        1.5 with "[h]:mm:ss" gives "36:00:00",
        1.25 with "[mm]:ss" gives "1800:00",
        1 with "yyyy-mm-dd" gives "1900-01-01",
        61 with "yyyy-mm-dd" gives "1900-03-01",
        45296 with "dddd, mmmm d" gives "Friday, January 5",
        0.5 with "hh:mm:ss A/P" gives "12:00:00 P",
        (1.25 / 86400) with "mm:ss.00" gives "00:01.25",
        0.999999999 with "h:mm:ss" gives "0:00:00",
    )

    @Test fun generalAndThe1904System() {
        // Serial 0 in the 1904 system is 1904-01-01, a Friday.
        check(true, 0 with "yyyy-mm-dd ddd" gives "1904-01-01 Fri")
        check(false,
            2.0 / 3 with "General" gives "0.666666667",
            1e20 with "General" gives "1E+20",
            123456789012.0 with "General" gives "1.23457E+11",
            -1.5 with "General\" h\"" gives "-1.5 h",
        )
    }
}
