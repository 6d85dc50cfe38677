package app.docviewer.api

/** A cell's content as stored in the sheet part. */
sealed class CellValue {
    object Empty : CellValue()
    /** A formula whose file holds no cached result. */
    object FormulaNoCache : CellValue()
    data class Text(val text: String) : CellValue()
    data class Number(val value: Double) : CellValue()
    data class Bool(val value: Boolean) : CellValue()
    data class Error(val code: String) : CellValue()
}
