package app.docviewer.api

import java.util.concurrent.CancellationException

/** A rectangle of cells, 0-based and inclusive. */
data class CellRange(val r1: Int, val c1: Int, val r2: Int, val c2: Int)

/** Errors a document reports by message key. */
sealed class DocError(val key: String) : Exception(key) {
    class Corrupted(key: String) : DocError(key)
    class ResourceLimit(key: String) : DocError(key)
}

/** Set by the caller to stop a load; check() throws once it is. */
class CancelToken {
    @Volatile private var cancelled = false
    fun cancel() { cancelled = true }
    fun check() { if (cancelled) throw CancellationException() }
}

class Limits(val maxCells: Long = 5_000_000)

/** One sheet of a workbook. Coordinates are 0-based. */
interface SheetData {
    val name: String
    val hidden: Boolean
    val showGridLines: Boolean
    val merges: List<CellRange>
    fun formula(row: Int, col: Int): String?
    fun style(row: Int, col: Int): CellStyle
    fun rowHeight(row: Int): Float
    fun isColumnHidden(col: Int): Boolean
    fun isRowHidden(row: Int): Boolean
}
