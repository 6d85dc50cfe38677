package app.docviewer.api

/** Stores only the cells put into it, keyed by position. */
class SparseCells {
    private class Cell(val value: CellValue, val style: Int, val formula: String?)
    private val map = HashMap<Long, Cell>()
    var maxRow = -1; private set
    var maxCol = -1; private set
    val count: Long get() = map.size.toLong()

    private fun key(r: Int, c: Int) = (r.toLong() shl 32) or (c.toLong() and 0xFFFFFFFFL)

    fun put(r: Int, c: Int, value: CellValue, style: Int, formula: String?) {
        map[key(r, c)] = Cell(value, style, formula)
        maxRow = maxOf(maxRow, r); maxCol = maxOf(maxCol, c)
    }

    fun value(r: Int, c: Int): CellValue = map[key(r, c)]?.value ?: CellValue.Empty
    fun formula(r: Int, c: Int): String? = map[key(r, c)]?.formula
    fun styleIndex(r: Int, c: Int): Int = map[key(r, c)]?.style ?: -1
}

private val CELL_REF = Regex("\\$?([A-Z]{1,3})\\$?([0-9]{1,7})")

/** "A1" → (0, 0), "$B$3" → (2, 1): 0-based (row, col), or null for text that is no cell reference. */
fun parseCellRef(ref: String): Pair<Int, Int>? {
    val m = CELL_REF.matchEntire(ref.trim()) ?: return null
    val row = m.groupValues[2].toInt() - 1
    if (row < 0) return null
    return row to m.groupValues[1].fold(0) { a, ch -> a * 26 + (ch - 'A' + 1) } - 1
}
