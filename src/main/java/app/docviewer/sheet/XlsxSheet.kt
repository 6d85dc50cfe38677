/*
 * Parses one worksheet part from the zip into a sparse cell store and row and column metadata, the
 * first time any accessor is called. Every public getter goes through ensureLoaded, which reads
 * the part once under a lock and runs parse as one streaming pass over XmlReader events. parse
 * keeps per-cell state in locals that START and TEXT events fill in, then commits the cell on its
 * closing tag, resolving shared strings, cached values and shared formulas. A cell's style is
 * taken from its own index, then its row, then its column.
 */
package app.docviewer.sheet

import app.docviewer.api.CancelToken
import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.ExcelNumberFormat
import app.docviewer.api.Limits
import app.docviewer.api.SheetData
import app.docviewer.api.SparseCells
import app.docviewer.api.parseCellRef
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader

/** 한 워크시트(필요할 때 지연 로드). 좌표는 0-based. */
class XlsxSheet(
    override val name: String,
    private val path: String,
    override val hidden: Boolean,
    private val zip: SafeZip,
    private val shared: List<String>,
    private val styles: XlsxStyles,
    private val cancel: CancelToken,
    private val limits: Limits,
    private val date1904: () -> Boolean,
    private val unsupported: MutableSet<String>,
) : SheetData {

    /**
     * Only cells that have a value, a style or a formula are stored, so reads of absent positions
     * come from SparseCells' own fallback.
     */
    private val cells = SparseCells()
    private val mergeList = ArrayList<CellRange>()
    private val colWidths = HashMap<Int, Float>()
    private val hiddenCols = HashSet<Int>()
    private val rowHeights = HashMap<Int, Float>()
    private val hiddenRows = HashSet<Int>()
    private val rowStyles = HashMap<Int, Int>()   // 행 전체(row의 s)
    private val colStyles = HashMap<Int, Int>()   // 열 전체(col의 style)
    private var defaultColW = 64f                 // 기본 열 너비(pt)
    private var defaultRowH = 15f                 // 기본 행 높이(pt)
    private var dimRows = 0
    private var dimCols = 0
    private var gridOff = false
    private var loaded = false

    /**
     * Reading this property triggers the full parse, like every other getter.
     */
    override val showGridLines: Boolean get() { ensureLoaded(); return !gridOff }

    /**
     * The lock stops concurrent first reads from parsing twice into the same maps.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        // A listed sheet whose part is absent from the zip is treated as a corrupt file, not as an
        // empty sheet.
        val t = zip.readText(path) ?: throw DocError.Corrupted("xlsx_sheet_missing")
        parse(t)
        // Set only after parse returns, so a parse that throws leaves the sheet unloaded and the
        // next access parses again.
        loaded = true
    }

    /**
     * Merges can reach past the last stored cell. With the last cell in row 4 and a merge ending
     * at row 9, this gives 10.
     */
    val rowCount: Int get() { ensureLoaded(); return maxOf(cells.maxRow + 1, mergeList.maxOfOrNull { it.r2 + 1 } ?: 0) }
    val colCount: Int get() { ensureLoaded(); return maxOf(cells.maxCol + 1, mergeList.maxOfOrNull { it.c2 + 1 } ?: 0) }
    override val merges: List<CellRange> get() { ensureLoaded(); return mergeList }

    fun cell(row: Int, col: Int): CellValue { ensureLoaded(); return cells.value(row, col) }
    override fun formula(row: Int, col: Int): String? { ensureLoaded(); return cells.formula(row, col) }
    override fun style(row: Int, col: Int): CellStyle {
        ensureLoaded()
        val idx = cells.styleIndex(row, col)
        // The cell's own index wins. If it is negative, the row style, then the column style, then
        // index 0 is used. An index outside the xfs list gives CellStyle.DEFAULT.
        val i = if (idx >= 0) idx else (rowStyles[row] ?: colStyles[col] ?: 0)
        return styles.xfs.getOrNull(i) ?: CellStyle.DEFAULT
    }

    /** 열 너비(pt). `<cols> width`(문자 단위: px = width*7+5 → pt) 또는 `defaultColWidth`. */
    fun columnWidth(col: Int): Float { ensureLoaded(); return colWidths[col] ?: defaultColW }
    /** 행 높이(pt). `row ht` 또는 `defaultRowHeight`. */
    override fun rowHeight(row: Int): Float { ensureLoaded(); return rowHeights[row] ?: defaultRowH }
    override fun isColumnHidden(col: Int): Boolean { ensureLoaded(); return col in hiddenCols }
    override fun isRowHidden(row: Int): Boolean { ensureLoaded(); return row in hiddenRows }

    /** 포매팅된 표시 텍스트(서식 적용된 날짜·숫자 포함). */
    fun displayText(row: Int, col: Int): String =
        ExcelNumberFormat.format(cell(row, col), style(row, col).numberFormat, date1904())

    /**
     * Width in characters becomes pixels (7 per character plus 5 padding), then points at 0.75 pt
     * per px. For example, 8.43 gives 64.01 px, which is about 48.0 pt. Negative results clamp to
     * 0.
     */
    private fun widthCharsToPt(w: Float): Float {
        val px = (w * 7f + 5f).coerceAtLeast(0f)
        return px * 0.75f
    }

    private fun parse(t: String) {
        val x = XmlReader(t)
        // The current cell's coordinates and content live here between its START and END events.
        var r = -1; var c = -1; var type: String? = null; var style = 0
        var v: String? = null; var f: String? = null
        val inline = StringBuilder()                      // <is> 안의 글자 수집
        var inIs = false
        var inV = false; var inF = false; var hasF = false
        // si → (수식, 기준 행, 기준 열) — 공유 수식 전개용
        val sharedF = HashMap<String, Triple<String, Int, Int>>()
        var fSi: String? = null
        // These track implicit positions for rows and cells that omit the r attribute.
        var nextRow = 0; var nextCol = 0
        val vb = StringBuilder(); val fb = StringBuilder()
        // The pull loop runs until EOF. Unknown elements fall through with no effect.
        while (true) {
            val ev = x.next()
            if (ev == XmlReader.Ev.EOF) break
            when (ev) {
                XmlReader.Ev.START -> when (x.name) {
                    "sheetFormatPr" -> {
                        // 기본 열 너비(문자) → pt, 기본 행 높이(pt)
                        x.attr("defaultColWidth")?.toFloatOrNull()?.let { defaultColW = widthCharsToPt(it) }
                            ?: x.attr("baseColWidth")?.toFloatOrNull()?.let { defaultColW = widthCharsToPt(it + 0.71f) }
                        // baseColWidth is only used when defaultColWidth is absent or unparsable.
                        // It gets 0.71 added, so 8 becomes 8.71 characters, about 49.5 pt.
                        x.attr("defaultRowHeight")?.toFloatOrNull()?.let { defaultRowH = it }
                    }
                    "dimension" -> {
                        // Only the bottom-right corner is used. "A1:D20" gives 20 rows and 4
                        // columns.
                        x.attr("ref")?.split(':')?.lastOrNull()?.let { parseCellRef(it) }?.let { (rr, cc) ->
                            dimRows = rr + 1; dimCols = cc + 1
                        }
                    }

                    "sheetView" -> {            // showGridLines="0" → 눈금선 숨김
                        val gl = x.attr("showGridLines")
                        // Both the "0" and "false" spellings turn grid lines off.
                        if (gl == "0" || gl == "false") gridOff = true
                    }

                    "dataValidation" -> { /* 미지원: 셀 값만 표시 */ }

                    "conditionalFormatting" -> { unsupported.add("조건부 서식") }  // 표시하지 않음 → 미지원 목록에 추가
                    "drawing" -> { unsupported.add("그림·차트(시트 위 개체)") }   // 표시하지 않음 → 미지원 목록에 추가
                    // 열 너비·숨김·기본 서식. 범위가 매우 넓으면 기본 서식은 생략
                    "col" -> {
                        // The 1-based min and max become 0-based. A missing bound falls back to
                        // column 0.
                        val mn = (x.attr("min")?.toIntOrNull() ?: 1) - 1
                        val mx = (x.attr("max")?.toIntOrNull() ?: 1) - 1
                        val w = x.attr("width")?.toFloatOrNull()?.let { widthCharsToPt(it) }
                        val hid = x.attr("hidden") == "1" || x.attr("hidden") == "true"
                        val cs = x.attr("style")?.toIntOrNull()
                        // Each column in the span is handled separately. The loop is capped at
                        // 16385 columns past min, so a huge max cannot run unbounded.
                        for (cc in mn..mx.coerceAtMost(mn + 16384)) {
                            w?.let { colWidths[cc] = it }
                            if (hid) hiddenCols.add(cc)
                            // Style index 0 is the default, so it is not recorded. Spans of 1024
                            // or more columns also skip the column style.
                            if (cs != null && cs != 0 && mx - mn < 1024) colStyles[cc] = cs
                        }
                    }
                    "row" -> {
                        // A row with no r follows the previous one. The column counter restarts
                        // for its cells.
                        r = x.attr("r")?.toIntOrNull()?.minus(1) ?: nextRow
                        nextRow = r + 1; nextCol = 0
                        x.attr("ht")?.toFloatOrNull()?.let { rowHeights[r] = it }
                        // customFormat=1 이고 s 가 있을 때만 행 전체 기본 서식
                        if (x.attr("customFormat") == "1" || x.attr("customFormat") == "true")
                            // The s attribute applies to the whole row only when customFormat is
                            // set.
                            x.attr("s")?.toIntOrNull()?.let { rowStyles[r] = it }
                        if (x.attr("hidden") == "1" || x.attr("hidden") == "true") hiddenRows.add(r)
                    }
                    "c" -> {
                        // A cell with no r keeps the current row and takes the next column after
                        // the previous cell.
                        x.attr("r")?.let { parseCellRef(it) }?.let { (rr, cc) -> r = rr; c = cc }
                            ?: run { c = nextCol }
                        nextCol = c + 1
                        type = x.attr("t")
                        val sAttr = x.attr("s")?.toIntOrNull()
                        // A cell with no s attribute inherits the row style, then the column
                        // style, at parse time.
                        style = sAttr ?: (rowStyles[r] ?: colStyles[c] ?: 0)
                        // All per-cell buffers are reset here, so a value or formula from the
                        // previous cell cannot carry over.
                        v = null; f = null; hasF = false; inline.setLength(0)
                        vb.setLength(0); fb.setLength(0)
                    }
                    "f" -> {
                        inF = true; hasF = true; fb.setLength(0)
                        // Only shared formulas carry a group id. Normal formulas clear it.
                        fSi = if (x.attr("t") == "shared") x.attr("si") else null
                    }
                    "v" -> { inV = true; vb.setLength(0) }
                    "is" -> { inIs = true }
                    "mergeCell" -> x.attr("ref")?.let { ref ->
                        val parts = ref.split(':')
                        // A single-cell ref uses the same cell for both corners. The min and max
                        // calls also normalise reversed refs such as "C5:A1".
                        val a = parseCellRef(parts[0]); val b = if (parts.size > 1) parseCellRef(parts[1]) else parseCellRef(parts[0])
                        if (a != null && b != null) mergeList.add(CellRange(minOf(a.first, b.first), minOf(a.second, b.second),
                            maxOf(a.first, b.first), maxOf(a.second, b.second)))
                    }
                }
                // Text goes to every element that is currently open. Inline strings gather all
                // nested text runs under is.
                XmlReader.Ev.TEXT -> {
                    if (inV) vb.append(x.text)
                    if (inF) fb.append(x.text)
                    if (inIs) inline.append(x.text)
                }
                XmlReader.Ev.END -> when (x.name) {
                    "v" -> { inV = false; v = vb.toString() }
                    "f" -> {
                        // For a shared formula, the cell holding the text becomes the group's
                        // anchor. Later cells in the group with blank text get the anchor formula
                        // shifted by their offset. An anchor at (2,3) with a dependent at (5,3)
                        // gives shifts of 3 and 0. An unknown group id yields an empty formula.
                        inF = false; f = fb.toString()
                        if (fSi != null) {
                            if (f.isNotBlank()) sharedF[fSi] = Triple(f, r, c)
                            else f = sharedF[fSi]?.let { (base, br, bc) ->
                                shiftFormula(base, r - br, c - bc) } ?: ""
                        }
                        // The group id is cleared so it cannot apply to the next formula.
                        fSi = null
                    }
                    "is" -> { inIs = false }
                    "c" -> {
                        // Cells whose row or column never resolved are dropped, for example a c
                        // element with no r attribute that appears before any row.
                        if (r >= 0 && c >= 0) {
                            // The t attribute decides how the cached v text is read. A cell with a
                            // formula but no cached value becomes FormulaNoCache instead of Empty.
                            val value: CellValue = when (type) {
                                "inlineStr" -> CellValue.Text(inline.toString())
                                "s" -> v?.trim()?.toIntOrNull()?.let { shared.getOrNull(it) }?.let { CellValue.Text(it) }
                                    ?: if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                                "b" -> v?.let { CellValue.Bool(it.trim() == "1" || it.trim().equals("true", true)) }
                                    ?: if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                                "e" -> v?.let { CellValue.Error(it) } ?: CellValue.FormulaNoCache
                                "str" -> v?.let { CellValue.Text(it) } ?: if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                                "d" -> v?.let { CellValue.Text(it) } ?: CellValue.Empty
                                else -> {
                                    if (v != null && v.isNotBlank())
                                        // A cached value that is not numeric is kept as text
                                        // rather than dropped.
                                        v.trim().toDoubleOrNull()?.let { CellValue.Number(it) } ?: CellValue.Text(v)
                                    else if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                                }
                            }
                            // Skipping cells that are empty, unstyled and have no formula keeps
                            // the store sparse.
                            if (value is CellValue.Empty && style == 0 && !hasF) { /* 스타일 없는 빈셀은 저장 생략 */ }
                            else cells.put(r, c, value, style, if (hasF) (f ?: "") else null)
                            // The cell limit is checked after each commit, so parsing aborts as
                            // soon as the sheet exceeds it.
                            if (cells.count > limits.maxCells) throw DocError.ResourceLimit("xlsx_too_many_cells")
                            // Cancellation is polled every 20000 stored cells rather than once per
                            // cell.
                            if ((cells.count % 20000) == 0L) cancel.check()
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
