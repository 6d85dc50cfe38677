/*
 * Turns a cell value into the text a spreadsheet shows for it under a number format code. format
 * branches on the value kind. Text goes to the fourth section, or else to the first section
 * holding '@'. Numbers go through number, which picks the positive, negative or zero section and
 * hands it to date, general or digits. digits passes fractions on to fraction, and both use fill
 * for integer places. Each call re-tokenizes the code with sections, and nothing is kept between
 * calls.
 */
package app.docviewer.api

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

/** Shows a cell value through an Excel number format code, as Excel does. */
object ExcelNumberFormat {
    /** Built-in numFmtId → format code (ECMA-376 Part 1, numFmt). */
    val BUILTIN: Map<Int, String> = mapOf(
        0 to "General", 1 to "0", 2 to "0.00", 3 to "#,##0", 4 to "#,##0.00", 9 to "0%", 10 to "0.00%",
        11 to "0.00E+00", 12 to "# ?/?", 13 to "# ??/??", 14 to "mm-dd-yy", 15 to "d-mmm-yy", 16 to "d-mmm",
        17 to "mmm-yy", 18 to "h:mm AM/PM", 19 to "h:mm:ss AM/PM", 20 to "h:mm", 21 to "h:mm:ss", 22 to "m/d/yy h:mm",
        37 to "#,##0 ;(#,##0)", 38 to "#,##0 ;[Red](#,##0)", 39 to "#,##0.00;(#,##0.00)", 40 to "#,##0.00;[Red](#,##0.00)",
        45 to "mm:ss", 46 to "[h]:mm:ss", 47 to "mmss.0", 48 to "##0.0E+0", 49 to "@",
    )

    /**
     * One token of a section. k: 'L' literal text, '0' '#' '?' digit places, '.' ',' '%' '/' '@',
     * 'E' exponent (s = its sign), 'G' General, 'D' a date or time code (s in lower case).
     */
    private class Tok(val k: Char, val s: String = k.toString())
    /**
     * Digit placeholders are the tokens that fill and digits put digits into.
     */
    private val Tok.ph get() = k == '0' || k == '#' || k == '?'
    /**
     * Matches the lower-cased inside of brackets such as [h], [mm] or [ss], which are elapsed-time
     * codes.
     */
    private val ELAPSED = Regex("[hms]+")

    /** Splits a code into its `;` sections of tokens; colours, conditions and locales are dropped. */
    private fun sections(code: String): List<List<Tok>> {
        // Starts with one empty section, so a code with no ';' gives exactly one section, and so
        // does an empty code.
        val secs = mutableListOf(mutableListOf<Tok>())
        fun add(t: Tok) = secs.last().add(t)
        var i = 0
        while (i < code.length) {
            val ch = code[i]
            when {
                ch == ';' -> secs += mutableListOf<Tok>()
                // An unclosed quote runs to the end of the code; i lands on the closing quote so
                // that the shared i++ steps past it.
                ch == '"' -> { val j = code.indexOf('"', i + 1).let { if (it < 0) code.length else it }; add(Tok('L', code.substring(i + 1, j))); i = j }
                // A trailing backslash adds nothing.
                ch == '\\' -> { code.getOrNull(i + 1)?.let { add(Tok('L', it.toString())) }; i++ }
                // '_' keeps the width of the next character: one space is added and that character
                // is skipped, so "_)" ends positive numbers with a space.
                ch == '_' -> { add(Tok('L', " ")); i++ }
                // '*' and its fill character are both skipped, so repeat fills show nothing.
                ch == '*' -> i++
                ch == '[' -> {
                    // A missing ']' makes the bracket run to the end of the code.
                    val j = code.indexOf(']', i).let { if (it < 0) code.length else it }
                    val b = code.substring(i + 1, j)
                    // "[$€-407]" keeps "€", and "[$-409]" keeps an empty literal; anything else,
                    // such as [Red] or a condition, is dropped.
                    if (ELAPSED.matches(b.lowercase())) add(Tok('D', "[${b.lowercase()}]"))
                    else if (b.startsWith("$")) add(Tok('L', b.substring(1).substringBefore('-')))
                    i = j
                }
                // Matched in any case; i moves by the keyword's length minus one because the loop
                // adds one more, and the same holds for AM/PM and A/P.
                code.startsWith("General", i, true) -> { add(Tok('G')); i += 6 }
                code.startsWith("AM/PM", i, true) -> { add(Tok('D', "am/pm")); i += 4 }
                code.startsWith("A/P", i, true) -> { add(Tok('D', "a/p")); i += 2 }
                ch in "0#?.,%/@" -> add(Tok(ch))
                // A run of digits starting 1-9 becomes one literal, which fraction reads as a
                // fixed denominator; for example "?/4" yields the literal "4".
                ch in '1'..'9' -> { var j = i; while (code.getOrNull(j + 1)?.isDigit() == true) j++; add(Tok('L', code.substring(i, j + 1))); i = j }
                // Only an E or e followed by a sign is an exponent, and the sign is kept in s; a
                // bare e falls through to a literal.
                ch in "Ee" && code.getOrNull(i + 1)?.let { it == '+' || it == '-' } == true -> { add(Tok('E', code[i + 1].toString())); i++ }
                ch.lowercaseChar() in "ymdhs" -> {
                    // A run of one repeated letter, in any case, becomes one lower-cased date
                    // token: "MMM" gives "mmm".
                    var j = i; while (j + 1 < code.length && code[j + 1].lowercaseChar() == ch.lowercaseChar()) j++
                    add(Tok('D', code.substring(i, j + 1).lowercase())); i = j
                }
                else -> add(Tok('L', ch.toString()))
            }
            i++
        }
        return secs
    }

    /** The value as [code] shows it, with serial dates in the 1900 or [date1904] system. */
    fun format(value: CellValue, code: String, date1904: Boolean): String = when (value) {
        // A formula with no cached result shows nothing, like an empty cell.
        CellValue.Empty, CellValue.FormulaNoCache -> ""
        is CellValue.Bool -> if (value.value) "TRUE" else "FALSE"
        is CellValue.Error -> value.code
        is CellValue.Text -> sections(code).let { s -> s.getOrNull(3) ?: s.firstOrNull { t -> t.any { it.k == '@' } } }
            ?.joinToString("") { if (it.k == '@') value.text else if (it.k == 'L') it.s else "" } ?: value.text
        is CellValue.Number -> number(value.value, sections(code), date1904)
    }

    private fun number(v: Double, secs: List<List<Tok>>, d1904: Boolean): String {
        // The negative section shows no minus of its own; with one section the minus is put in front.
        val (t, x) = when {
            // A negative value with a second section takes that section with its magnitude, so the
            // section supplies its own marks: -2 with "0.00;(0.00)" gives "(2.00)".
            v < 0 && secs.size >= 2 -> secs[1] to -v
            // Zero uses the third section only when there are at least three; with fewer it falls
            // to the first.
            v == 0.0 && secs.size >= 3 -> secs[2] to v
            else -> secs[0] to v
        }
        if (t.any { it.k == 'D' }) return date(x, t, d1904)
        // Only a negative value that fell to the first section is still negative here, so -5 with
        // "0" gives "-5".
        val sign = if (x < 0) "-" else ""
        if (t.any { it.k == 'G' || it.k == '@' })
            // General and @ are replaced by general of the magnitude, literals are kept and every
            // other token is dropped: -1.5 with "General\" h\"" gives "-1.5 h".
            return sign + t.joinToString("") { if (it.k == 'L') it.s else if (it.k == 'G' || it.k == '@') general(abs(x)) else "" }
        return sign + digits(abs(x), t)
    }

    /** General: the shortest form in 11 characters, scientific for very large or small magnitudes. */
    private fun general(x: Double): String {
        // Returns before log10, which would give negative infinity for zero.
        if (x == 0.0) return "0"
        // Values outside [1e-5, 1e11) use six significant digits in scientific form with trailing
        // mantissa zeros cut. 1e20 becomes "1.00000E+20" and then "1E+20"; 123456789012 becomes
        // "1.23457E+11".
        if (x >= 1e11 || x < 1e-5) {
            val (m, e) = String.format(Locale.ROOT, "%.5E", x).split('E')
            return m.trimEnd('0').trimEnd('.') + "E" + e
        }
        // Integer digits, at least 1, out of the 10 available. For 2/3, log10 gives -0.18, the
        // floor plus one is 0, so intLen is 1 and the scale is 9: "0.666666667".
        val intLen = maxOf(1, floor(log10(x)).toInt() + 1)
        // Starting from x.toString() rounds the shortest decimal form, so 0.30000000000000004 at
        // scale 9 strips to "0.3".
        return BigDecimal(x.toString()).setScale(maxOf(0, 10 - intLen), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    /**
     * Rounds to 15 significant digits before rounding half-up to the scale; 2.675 from its string
     * form rounds to 2.68.
     */
    private fun round(x: BigDecimal, scale: Int) = x.round(MathContext(15)).setScale(scale, RoundingMode.HALF_UP)

    /** Fills the digit places of [t] from the right with [ds], the leftmost place taking what is left. */
    private fun fill(t: List<Tok>, ds: String, group: Boolean): String {
        val sb = StringBuilder()
        // left counts placeholders not yet reached, k indexes ds from its right end, and pos
        // counts real digits written so that commas can be placed.
        var left = t.count { it.ph }; var k = 0; var pos = 0
        for (tk in t.asReversed()) {
            // Commas are not copied, since grouping inserts its own.
            if (!tk.ph) { if (tk.k != ',') sb.insert(0, tk.s); continue }
            // When left reaches 0 this is the leftmost placeholder, and the loop below makes it
            // take every remaining digit.
            left--
            do {
                // Past the digits, '0' pads with 0 and '?' with a space, while '#' adds nothing.
                val ch = ds.getOrNull(ds.length - 1 - k) ?: when (tk.k) { '0' -> '0'; '?' -> ' '; else -> null }
                // A comma goes before each fourth, seventh and later digit, and spaces are not
                // counted. Tracing "1234567" in "#,##0": 7, 6 and 5 fill the last three places,
                // then the leftmost '#' writes 4 after a comma and continues with 3, 2 and 1,
                // adding another comma before the 1, which gives "1,234,567".
                if (ch != null && ch != ' ') { if (group && pos > 0 && pos % 3 == 0) sb.insert(0, ','); pos++ }
                ch?.let { sb.insert(0, it) }
                k++
            } while (left == 0 && k < ds.length)
        }
        return sb.toString()
    }

    private fun digits(x0: Double, t: List<Tok>): String {
        // Each '%' moves the point two places right, exactly: 0.256 with "0.0%" becomes 25.6.
        var x = BigDecimal(x0.toString()).movePointRight(2 * t.count { it.k == '%' })
        val slash = t.indexOfFirst { it.k == '/' }
        // A slash counts as a fraction bar only when a digit place comes right before it.
        if (slash > 0 && t[slash - 1].ph) return fraction(x.toDouble(), t, slash)
        val e = t.indexOfFirst { it.k == 'E' }
        val mant = if (e >= 0) t.subList(0, e) else t
        // With no point, every mantissa token belongs to the integer part.
        val dot = mant.indexOfFirst { it.k == '.' }.let { if (it < 0) mant.size else it }
        val intT = mant.subList(0, dot); val decT = mant.subList(dot, mant.size)
        val nDec = decT.count { it.ph }
        // A comma between digit places groups thousands; commas after the last one divide by 1000 each.
        val lastPh = intT.indexOfLast { it.ph }
        // A comma groups thousands only when it has a placeholder on both sides in the integer
        // part.
        val group = intT.withIndex().any { (i, tk) -> tk.k == ',' && i < lastPh && intT.take(i).any { it.ph } }
        // 1234567 with "#,##0," has one trailing comma and becomes 1234.567, which rounds to 1235
        // and is grouped as "1,235".
        x = x.movePointLeft(3 * mant.drop(mant.indexOfLast { it.ph } + 1).count { it.k == ',' })
        var exp = 0
        var r = round(x, nDec)
        if (e >= 0 && x.signum() != 0) {
            val step = maxOf(1, intT.count { it.ph })
            // The leading digit's power of ten, rounded down to a multiple of the integer place
            // count. 12345 with "##0.0E+0" gives 4, then 3, so the mantissa is 12.345 and shows as
            // "12.3E+3". 0.00012 gives -4, so it shows as "1.2E-04".
            exp = Math.floorDiv(x.precision() - x.scale() - 1, step) * step
            r = round(x.movePointLeft(exp), nDec)
            // Rounding can carry the mantissa up to 10^step, for instance 9.99 to 10.0 with one
            // place, so the exponent moves up one step and the value is rounded again.
            if (r >= BigDecimal.TEN.pow(step)) { exp += step; r = round(x.movePointLeft(exp), nDec) }
        }
        // A zero integer part yields no digits, so "#.##" shows 0.5 as ".5", while '0' places
        // still pad it.
        val whole = r.toBigInteger().toString().takeIf { it != "0" } ?: ""
        val frac = r.toPlainString().substringAfter('.', "")
        // Decimals past the last non-zero digit are shown only by '0' places; '?' gives a space
        // there, so 1.5 with "0.0?" gives "1.5 ".
        val last = frac.indexOfLast { it != '0' }
        val sb = StringBuilder(fill(intT, whole, group))
        var i = 0
        for (tk in decT) when {
            tk.ph -> { sb.append(if (i <= last) frac[i].toString() else when (tk.k) { '0' -> "0"; '?' -> " "; else -> "" }); i++ }
            tk.k != ',' -> sb.append(tk.s)
        }
        if (e >= 0) {
            // A minus shows for a negative exponent; a plus shows only with E+.
            sb.append('E').append(if (exp < 0) "-" else if (t[e].s == "+") "+" else "")
            val rest = t.subList(e + 1, t.size)
            // Padded to the number of places after E, so "E+00" shows 4 as "04".
            sb.append(abs(exp).toString().padStart(rest.count { it.ph }, '0'))
            rest.filter { it.k == 'L' }.forEach { sb.append(it.s) }
        }
        return sb.toString()
    }

    /** `# ?/?`: whole part, then the nearest fraction whose denominator fits its places (or is the fixed one). */
    private fun fraction(x: Double, t: List<Tok>, slash: Int): String {
        // Steps back over the numerator's places, so intT holds the whole-part tokens and any
        // separator before the numerator.
        var ns = slash; while (ns > 0 && t[ns - 1].ph) ns--
        val intT = t.subList(0, ns); val hasInt = intT.any { it.ph }
        val denT = t.subList(slash + 1, t.size)
        // Without a whole-part place, the whole value goes into the numerator.
        var whole = if (hasInt) floor(x).toLong() else 0L
        val f = x - whole
        // A number literal right after the slash fixes the denominator, as in "# ?/4".
        val fixed = denT.firstOrNull()?.takeIf { it.k == 'L' }?.s?.toIntOrNull()
        // Each denominator place allows one more digit: one place allows up to 9 and "??" up to
        // 99.
        val maxDen = (Math.pow(10.0, denT.takeWhile { it.ph }.size.toDouble()).toInt() - 1).coerceAtLeast(1)
        // Only a strictly closer fraction replaces the current one, so on a tie the smaller
        // denominator stays. For 3.14159 with "??/??" the remainder 0.14159 is closest to 14/99.
        var den = fixed ?: 1; var num = Math.round(f * den)
        if (fixed == null) for (d in 2..maxDen) {
            val n = Math.round(f * d)
            if (abs(f - n.toDouble() / d) < abs(f - num.toDouble() / den)) { num = n; den = d }
        }
        // A remainder that rounds to a whole carries into the whole part.
        if (hasInt && num == den.toLong()) { whole++; num = 0 }
        val w = fill(intT, if (whole == 0L) "" else whole.toString(), false)
        // With nothing left over, only the whole part shows, or "0": 3 with "# ?/?" gives "3".
        if (hasInt && num == 0L) return w.trim().ifEmpty { "0" }
        val sb = StringBuilder(w).append(fill(t.subList(ns, slash), num.toString(), false)).append('/')
        val ds = den.toString(); var j = 0
        // All the denominator digits are written at the first place. Later places add nothing,
        // except '?' places past the denominator's length, which add a space. A fixed
        // denominator's literal counts as the first place.
        for (tk in denT) if (tk.ph || fixed != null && tk === denT[0]) { sb.append(if (j == 0) ds else if (j >= ds.length && tk.k == '?') " " else ""); j++ }
        else sb.append(tk.s)
        return sb.toString()
    }

    /** Dates and times from the serial number: 1 is 1900-01-01 (day 60 counted), or 0 is 1904-01-01. */
    private fun date(x: Double, t: List<Tok>, d1904: Boolean): String {
        // The number of '0' places after a '.' (at most 3) sets how many digits of the second
        // fraction show.
        val fd = t.indices.firstOrNull { t[it].k == '.' && t.getOrNull(it + 1)?.k == '0' }
            ?.let { i -> t.drop(i + 1).takeWhile { it.k == '0' }.size.coerceAtMost(3) } ?: 0
        // The rounding step in milliseconds: no places gives 1000, and two places give 10.
        val unit = Math.pow(10.0, 3.0 - fd).toLong()
        // The serial is rounded before it is split into days and time, so 0.999999999 with
        // "h:mm:ss" rounds to the next day and shows "0:00:00".
        val ms = Math.round(x * 86_400_000 / unit) * unit
        // floorDiv keeps the time of day in [0, one day) even for negative serials.
        val days = Math.floorDiv(ms, 86_400_000L); val tod = ms - days * 86_400_000L
        val day = when {
            d1904 -> LocalDate.of(1904, 1, 1).plusDays(days)
            // Below 61, counting starts from 1899-12-31, so 1 is 1900-01-01; from 61 on it starts
            // a day earlier, so 61 is 1900-03-01.
            days < 61 -> LocalDate.of(1899, 12, 31).plusDays(days)
            else -> LocalDate.of(1899, 12, 30).plusDays(days)
        }
        val h = (tod / 3_600_000).toInt(); val mi = (tod / 60_000 % 60).toInt(); val s = (tod / 1000 % 60).toInt()
        // Any AM/PM or A/P token switches the hours to a 12-hour clock.
        val ampm = t.any { it.s == "am/pm" || it.s == "a/p" }
        // Only date tokens are listed, so the neighbour check for minutes skips literals such as
        // ':'.
        val codes = t.filter { it.k == 'D' }
        fun p2(n: Number, pad: Boolean) = if (pad) n.toString().padStart(2, '0') else n.toString()
        val sb = StringBuilder()
        var i = 0
        while (i < t.size) {
            val tk = t[i]; val c = tk.s
            if (tk.k == '.' && t.getOrNull(i + 1)?.k == '0') {
                val n = t.drop(i + 1).takeWhile { it.k == '0' }.size
                // The milliseconds, padded to three digits, are cut to fd digits and then padded
                // with zeros to the place count: 1.25 seconds with "mm:ss.00" gives "00:01.25".
                sb.append('.').append((tod % 1000).toString().padStart(3, '0').take(fd).padEnd(n, '0'))
                i += n + 1; continue
            }
            // Tokens that are not dates are printed back as text; E and General are spelled out
            // again.
            if (tk.k != 'D') { sb.append(if (tk.k == 'E') "E$c" else if (tk.k == 'G') "General" else c); i++; continue }
            // m after an hour or before a second is minutes.
            val ci = codes.indexOf(tk)
            // An m or mm is minutes when the nearest date code before it is an hour or the next
            // one is a second, with brackets ignored.
            val minute = c.length <= 2 && c[0] == 'm' &&
                (codes.getOrNull(ci - 1)?.s?.trimStart('[')?.startsWith("h") == true ||
                    codes.getOrNull(ci + 1)?.s?.trimStart('[')?.startsWith("s") == true)
            sb.append(when {
                c.startsWith("[") -> {
                    // Elapsed codes count from the whole serial, days included, padded to the
                    // bracketed letter count: 1.5 with [h] gives 36, and 1.25 with [mm] gives
                    // 1800.
                    val n = when (c[1]) { 'h' -> ms / 3_600_000; 'm' -> ms / 60_000; else -> ms / 1000 }
                    n.toString().padStart(c.length - 2, '0')
                }
                c == "am/pm" -> if (h < 12) "AM" else "PM"
                c == "a/p" -> if (h < 12) "A" else "P"
                minute -> p2(mi, c.length == 2)
                // One or two y's give a two-digit year; three or more give the full year.
                c[0] == 'y' -> if (c.length <= 2) p2(day.year % 100, true) else day.year.toString()
                c[0] == 'm' -> when (c.length) {
                    1, 2 -> p2(day.monthValue, c.length == 2)
                    // Names are English through Locale.US, whatever the default locale is.
                    3 -> day.month.getDisplayName(TextStyle.SHORT, Locale.US)
                    // Five m's give the single-letter month.
                    5 -> day.month.getDisplayName(TextStyle.NARROW, Locale.US)
                    else -> day.month.getDisplayName(TextStyle.FULL, Locale.US)
                }
                c[0] == 'd' -> when (c.length) {
                    1, 2 -> p2(day.dayOfMonth, c.length == 2)
                    // ddd gives the short weekday, and four or more d's give the full name.
                    3 -> day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)
                    else -> day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)
                }
                // The 12-hour mapping sends 0 to 12 and 13 to 1; a single h is not padded.
                c[0] == 'h' -> p2(if (ampm) (h + 11) % 12 + 1 else h, c.length >= 2)
                else -> p2(s, c.length >= 2)
            })
            i++
        }
        return sb.toString()
    }
}
