package app.docviewer.sheet

import app.docviewer.api.parseCellRef

// Quoted text and sheet names, or an A1 reference that is no part of a name or function.
private val TOKEN = Regex("\"(?:[^\"]|\"\")*\"|'(?:[^']|'')*'|(?<![A-Za-z0-9_.])(\\$?)([A-Z]{1,3})(\\$?)([0-9]+)(?![A-Za-z0-9_.(])")

private fun colName(c: Int): String = (if (c >= 26) colName(c / 26 - 1) else "") + ('A' + c % 26)

/** Moves each relative A1 reference of [formula] by the offset; `$` parts, quoted text and function names stay. */
fun shiftFormula(formula: String, dRows: Int, dCols: Int): String = TOKEN.replace(formula) { m ->
    val (q, col, rowAbs, row) = m.destructured
    if (col.isEmpty()) return@replace m.value
    val (r, c) = parseCellRef(col + row) ?: return@replace m.value
    val nc = if (q.isEmpty()) colName(c + dCols) else col
    val nr = if (rowAbs.isEmpty()) (r + 1 + dRows).toString() else row
    "$q$nc$rowAbs$nr"
}
