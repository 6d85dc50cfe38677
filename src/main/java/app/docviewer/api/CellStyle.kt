/*
 * Holds one cell's resolved look: number format code, font flags, colour, size and name, fill, the
 * four border sides and alignment. Every field has a default, so a style only needs to name what
 * differs.
 */
package app.docviewer.api

enum class HAlign { GENERAL, LEFT, CENTER, RIGHT, JUSTIFY, FILL }
enum class VAlign { TOP, CENTER, BOTTOM }

/** One cellXfs entry resolved: number format, font, fill (ARGB, 0 = none), border sides and alignment. */
data class CellStyle(
    val numberFormat: String = "General",
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val fontColor: Int = -16777216,
    val fontSize: Float = 11f,
    val fill: Int = 0,
    val fontName: String? = null,
    val borderLeft: Boolean = false,
    val borderRight: Boolean = false,
    val borderTop: Boolean = false,
    val borderBottom: Boolean = false,
    val horizontalAlign: HAlign = HAlign.GENERAL,
    val verticalAlign: VAlign = VAlign.BOTTOM,
    val wrapText: Boolean = false,
) {
    /**
     * One shared instance with every default, equal to CellStyle() since this is a data class.
     */
    companion object { val DEFAULT = CellStyle() }
}
