/*
 * Checks that XlsxStyles turns a spreadsheet stylesheet into one CellStyle per top-level cellXfs
 * entry, resolving number formats, fonts, fills, borders and alignment by index. It also checks
 * the HSL tint helper with worked colours.
 */
package app.docviewer.sheet

import app.docviewer.api.CellStyle
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import kotlin.test.Test
import kotlin.test.assertEquals

class XlsxStylesTest {
    /**
     * The stylesheet covers edge cases: the fallback cellXfs inside mc:AlternateContent and the
     * cellStyleXfs entry add nothing, so exactly five styles are expected. Fill 0 has patternType
     * none, so its colour is ignored.
     */
    @Test fun parsesOneStylePerCellXf() {
        val st = XlsxStyles.parse(
            """<styleSheet $NS xmlns:mc="http://schemas.openxmlformats.org/markup-compatibility/2006">
              <numFmts><numFmt numFmtId="164" formatCode="0.0&quot;kg&quot;"/></numFmts>
              <fonts><font><sz val="11"/><name val="Calibri"/></font>
                <font><b/><i val="0"/><u/><strike val="1"/><sz val="14"/><color theme="0"/><name val="Arial"/></font>
                <font><i/><u val="none"/><color indexed="10"/><name val="Calibri"/></font></fonts>
              <fills><fill><patternFill patternType="none"><fgColor rgb="FF00FF00"/></patternFill></fill>
                <fill><patternFill patternType="solid"><fgColor rgb="00FF00"/></patternFill></fill>
                <fill><patternFill patternType="solid"><fgColor theme="4" tint="-0.5"/></patternFill></fill>
                <fill><patternFill patternType="solid"><fgColor indexed="52"/></patternFill></fill>
                <fill><patternFill patternType="solid"><fgColor indexed="64"/></patternFill></fill></fills>
              <borders><border><left/><right style="thin"/><top style="thin"/><bottom/></border>
                <border><start style="thin"/><end style="thin"/><bottom style="thin"/></border></borders>
              <cellStyleXfs><xf numFmtId="4"/></cellStyleXfs>
              <cellXfs><xf numFmtId="0" fontId="0" fillId="0" borderId="0"/>
                <xf numFmtId="164" fontId="1" fillId="1" borderId="1"><alignment horizontal="centerContinuous" vertical="center" wrapText="1"/></xf>
                <xf numFmtId="14" fontId="2" fillId="2"/>
                <xf numFmtId="200" fontId="9" fillId="3"><alignment horizontal="distributed" vertical="justify"/></xf>
                <xf fillId="4"/></cellXfs>
              <mc:AlternateContent><mc:Choice/><mc:Fallback><cellXfs><xf numFmtId="1"/></cellXfs></mc:Fallback></mc:AlternateContent>
              </styleSheet>""")
        // Border 0 has thin right and top sides. An xf with no borderId still gets these flags, so
        // index 0 is the default.
        val right = CellStyle(borderRight = true, borderTop = true)
        assertEquals(listOf(
            right,
            CellStyle(numberFormat = "0.0\"kg\"", bold = true, underline = true, strike = true, fontColor = -1, fontSize = 14f,
                fill = 0xFF00FF00.toInt(), fontName = "Arial", borderLeft = true, borderRight = true, borderBottom = true,
                horizontalAlign = HAlign.CENTER, verticalAlign = VAlign.CENTER, wrapText = true),
            right.copy(numberFormat = "mm-dd-yy", italic = true, fontColor = 0xFFFF0000.toInt(), fill = 0xFF1F3864.toInt()),
            right.copy(fill = 0xFFFF9900.toInt(), horizontalAlign = HAlign.JUSTIFY),
            right,
        ), st.xfs)
    }

    @Test fun tintsInHsl() {
        // Grey 0x80 has lightness about 0.502. A 0.5 tint moves it halfway to white, about 0.751,
        // which is channel 0xBF.
        assertEquals(0xBFBFBF, XlsxStyles.tint(0x808080, 0.5))
        // A zero tint returns the input unchanged.
        assertEquals(0x00FF0000, XlsxStyles.tint(0x00FF0000, 0.0))
        // Pure red keeps its hue and saturation while lightness rises from 0.5 to 0.75, giving
        // 0xFF7F7F.
        assertEquals(0xFF7F7F, XlsxStyles.tint(0xFF0000, 0.5))
    }
}
