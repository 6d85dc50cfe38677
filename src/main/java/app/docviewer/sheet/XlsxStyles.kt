/*
 * Turns a spreadsheet styles XML text into one CellStyle per cell format, in document order, so a
 * cell's style index selects its entry in xfs. parse walks the XML events once and tracks which
 * section it is in. Inside fonts, fills and borders it builds per-element tables. It builds each
 * cellXfs xf from those tables by id, so those sections must come before cellXfs in the text.
 * color and tint decode the colour attributes used by fonts and fills into ARGB ints.
 */
package app.docviewer.sheet

import app.docviewer.api.CellStyle
import app.docviewer.api.ExcelNumberFormat
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import app.docviewer.file.XmlReader

/**
 * Parser do `xl/styles.xml`. Gera uma [CellStyle] por `<xf>` de `<cellXfs>` (índice = o `s` da célula), com
 * formato, negrito/itálico/sublinhado/tachado, tamanho, cor e nome da fonte, cor de fundo, bordas e alinhamento.
 */
class XlsxStyles(val xfs: List<CellStyle>) {
    companion object {
        /**
         * Shared instance with no formats, so any style-index lookup on it misses.
         */
        val EMPTY = XlsxStyles(emptyList())

        /** Paleta padrão de tema do Excel (índice `theme`): lt1, dk1, lt2, dk2, accent1..6, hlink, folHlink. */
        private val THEME = intArrayOf(
            0xFFFFFF, 0x000000, 0xE7E6E6, 0x44546A,
            0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47,
            0x0563C1, 0x954F72,
        )

        /** Escurece (tint<0) / clareia (tint>0) uma cor no espaço HSL — é o tint das cores de tema do Excel. */
        fun tint(rgb: Int, t: Double): Int {
            // A zero tint returns the input unchanged, including its high byte; the HSL round trip
            // below would rebuild only the low 24 bits.
            if (t == 0.0) return rgb
            val r0 = ((rgb shr 16) and 0xFF) / 255.0
            val g0 = ((rgb shr 8) and 0xFF) / 255.0
            val b0 = (rgb and 0xFF) / 255.0
            val mx = maxOf(r0, g0, b0); val mn = minOf(r0, g0, b0)
            // Lightness is the midpoint of the extreme channels; hue and saturation stay 0 for
            // greys, where d is 0.
            var l = (mx + mn) / 2; var h = 0.0; var s = 0.0; val d = mx - mn
            if (d > 0.0) {
                // Saturation divides by the distance to the nearer end of the lightness range,
                // which keeps it within 0..1.
                s = if (l > 0.5) d / (2 - mx - mn) else d / (mx + mn)
                // Hue sector is chosen by the dominant channel and divided by 6 to land in 0..1;
                // the +6 wraps negative red-sector hues.
                h = when (mx) {
                    r0 -> (g0 - b0) / d + if (g0 < b0) 6 else 0
                    g0 -> (b0 - r0) / d + 2
                    else -> (r0 - g0) / d + 4
                } / 6
            }
            // Only lightness changes: a negative t scales toward 0, a positive t moves toward 1.
            // For example, t=-0.25 on l=0.8 gives 0.6, and t=0.4 on l=0.5 gives 0.5*0.6+0.4=0.7.
            l = if (t < 0) l * (1 + t) else l * (1 - t) + t
            // Standard HSL-to-RGB helper that first wraps its hue argument into 0..1, then
            // interpolates between p and q by sector.
            fun hue(p: Double, q: Double, tt0: Double): Double {
                var tt = tt0; if (tt < 0) tt += 1; if (tt > 1) tt -= 1
                return when {
                    tt < 1.0 / 6 -> p + (q - p) * 6 * tt
                    tt < 0.5 -> q
                    tt < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - tt) * 6
                    else -> p
                }
            }
            // With zero saturation all three channels equal l. Grey 0x808080 with t=0.5 gives
            // l≈0.502*0.5+0.5≈0.751, which becomes 191 per channel, or 0xBFBFBF.
            val (r, g, b) = if (s == 0.0) Triple(l, l, l) else {
                val q = if (l < 0.5) l * (1 + s) else l + s - l * s
                val p = 2 * l - q
                Triple(hue(p, q, h + 1.0 / 3), hue(p, q, h), hue(p, q, h - 1.0 / 3))
            }
            // Truncates rather than rounds, and clamps so float error can't push a channel outside
            // a byte.
            fun ch(v: Double) = (v * 255).toInt().coerceIn(0, 255)
            return (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
        }

        /**
         * Cor de um elemento `<color>`/`<fgColor>` (fonte/preenchimento): `rgb="AARRGGBB"`, `theme`+`tint`
         * (mapeando a paleta acima) ou `indexed` (paleta legada). `null` = sem cor (usa o padrão).
         */
        fun color(x: XmlReader): Int? {
            // A present rgb attribute decides the result on its own, and unparsable hex returns
            // null without trying theme or indexed.
            x.attr("rgb")?.let { hex ->
                val v = hex.toLongOrNull(16) ?: return null
                // Six or fewer hex digits get an opaque alpha byte, so "FF0000" becomes
                // 0xFFFF0000; eight digits keep their own alpha, narrowed to Int.
                return (if (hex.length <= 6) 0xFF000000L or v else v).toInt() // sem alfa = opaco
            }
            // A theme index outside the palette falls through to the indexed check instead of
            // returning.
            x.attr("theme")?.toIntOrNull()?.let { idx ->
                if (idx in THEME.indices) {
                    // tint yields only RGB, so the alpha byte is forced opaque here; a missing or
                    // bad tint means no change.
                    return 0xFF000000.toInt() or tint(THEME[idx], x.attr("tint")?.toDoubleOrNull() ?: 0.0)
                }
            }
            // Legacy palette lookup is delegated to XlsPalette.
            x.attr("indexed")?.toIntOrNull()?.let { return XlsPalette.color(it, null) }
            return null
        }

        /** Lê `styles.xml` do pacote. SAX de eventos: trilha a seção atual. */
        fun parse(t: String): XlsxStyles {
            /** Um `<font>` parseado. */
            data class Font(
                val b: Boolean,
                val i: Boolean,
                val u: Boolean,
                val s: Boolean,
                val sz: Float,
                val color: Int,
                val name: String? = null,
            )

            // Custom number formats are collected wherever numFmt appears, keyed by id, and are
            // consulted when an xf names that id.
            val numFmts = HashMap<Int, String>()
            val fonts = ArrayList<Font>()
            val fills = ArrayList<Int>() // cor do <fgColor> por <fill>; 0 = sem preenchimento
            val borders = ArrayList<BooleanArray>() // [esq,dir,topo,baixo] tem <left|right|top|bottom style=> por <border>
            val xfs = ArrayList<CellStyle>()
            var section = ""

            // estado de fonte (<font> ... </font>)
            var fb = false; var fi = false; var fu = false; var fs = false; var fsz = 11f; var fc = -16777216; var fn: String? = null
            // estado de preenchimento (<fill> ... </fill>): cor do <fgColor> e se o patternType é none
            var fill = 0
            var patternNone = true
            // estado de borda (<border> ... </border>) e o lado em foco (<left>|<right> ...)
            var border = BooleanArray(4)
            var borderSide = -1 // 0=esq (left|start), 1=dir (right|end)
            var curXf: CellStyle? = null // <xf> corrente em cellXfs (alignment casa nele); null fora de cellXfs

            // Single forward pass: every table referenced by an xf must already be filled when
            // that xf's start event arrives.
            val x = XmlReader(t)
            while (x.next() != XmlReader.Ev.EOF) {
                // Start events update the state of the element being read; the matching end events
                // below commit fonts, fills and borders to their tables.
                if (x.event == XmlReader.Ev.START) {
                    when (x.name) {
                        "cellXfs", "fonts", "fills", "borders", "cellStyleXfs", "dxfs" -> section = x.name
                        // Só os filhos de `<font>` (seção fonts) viram propriedade de fonte.
                        "font" -> if (section == "fonts") {
                            // Reset per font so attributes of one font never leak into the next;
                            // the defaults match the fallbacks used for a missing font.
                            fb = false; fi = false; fu = false; fs = false; fsz = 11f; fc = -16777216; fn = null
                        }
                        "b" -> if (section == "fonts") x.attr("val").let { v -> fb = v == null || v == "1" || v == "true" }
                        "i" -> if (section == "fonts") x.attr("val").let { v -> fi = v == null || v == "1" || v == "true" }
                        "u" -> if (section == "fonts") fu = x.attr("val") != "none" // <u/> sem val = sublinhado
                        "strike" -> if (section == "fonts") fs = x.attr("val").let { v -> v == null || v == "1" || v == "true" }
                        "sz" -> if (section == "fonts") fsz = x.attr("val")?.toFloatOrNull() ?: 11f
                        "name" -> if (section == "fonts") fn = x.attr("val")
                        "color" -> if (section == "fonts") color(x)?.let { fc = it }
                        "numFmt" -> x.attr("numFmtId")?.toIntOrNull()?.let { id -> x.attr("formatCode")?.let { numFmts[id] = it } }
                        "fill" -> if (section == "fills") { fill = 0; patternNone = true }
                        // `<fgColor>` = a cor de fundo do `<fill>`, se o patternType não for none.
                        "fgColor" -> if (section == "fills" && !patternNone) color(x)?.let { fill = it }
                        "patternFill" -> if (section == "fills") patternNone = (x.attr("patternType") ?: "none") == "none"
                        "border" -> if (section == "borders") border = BooleanArray(4)
                        // Um lado com atributo `style` = borda presente. `left`/`start` mapeiam o mesmo lado
                        // (esquerda), `right`/`end` o direito.
                        "left", "start" -> if (section == "borders") { borderSide = 0; if (x.attr("style") != null) border[0] = true }
                        "right", "end" -> if (section == "borders") { borderSide = 1; if (x.attr("style") != null) border[1] = true }
                        "top" -> if (section == "borders" && x.attr("style") != null) border[2] = true
                        "bottom" -> if (section == "borders" && x.attr("style") != null) border[3] = true
                        "Fallback" -> x.skip() // <mc:Fallback> repete o conteúdo do `<mc:Choice>`
                        "xf" -> {
                            // Only cellXfs entries become styles; xf elements under cellStyleXfs
                            // are ignored.
                            if (section == "cellXfs") {
                                val numFmt = x.attr("numFmtId")?.toIntOrNull() ?: 0
                                // A missing or bad id falls back to entry 0, and an id past the
                                // end of its table gives the defaults below instead of throwing.
                                val font = fonts.getOrNull(x.attr("fontId")?.toIntOrNull() ?: 0)
                                val fl = fills.getOrNull(x.attr("fillId")?.toIntOrNull() ?: 0) ?: 0
                                val bf = borders.getOrNull(x.attr("borderId")?.toIntOrNull() ?: 0) ?: BooleanArray(4)
                                // Lookup order is custom format by id, then the built-in table,
                                // then General.
                                val fmt = numFmts[numFmt] ?: ExcelNumberFormat.BUILTIN[numFmt] ?: "General"
                                // Tipografia: negrito/itálico/sublinhado/tachado, tamanho e cor da fonte.
                                // `name` só é guardado quando difere do da 1ª fonte do styles.xml.
                                val cs = CellStyle(
                                    numberFormat = fmt, bold = font?.b ?: false,
                                    italic = font?.i ?: false, underline = font?.u ?: false, strike = font?.s ?: false,
                                    fontColor = font?.color ?: -16777216, fontSize = font?.sz ?: 11f, fill = fl,
                                    fontName = font?.name?.takeIf { it != fonts.firstOrNull()?.name },
                                    // Bordas: presença por lado.
                                    borderLeft = bf[0], borderRight = bf[1], borderTop = bf[2], borderBottom = bf[3],
                                )
                                // curXf tracks the last appended style, which lets a nested
                                // alignment find and replace it.
                                curXf = cs; xfs += cs
                            }
                        }
                        // `<alignment>` filho do `<xf>` aberto: horizontal/vertical/wrapText. Vale só pra cellXfs.
                        // Substitui o xf corrente na lista.
                        "alignment" -> {
                            // curXf is null outside an open cellXfs xf, so stray alignment
                            // elements elsewhere change nothing.
                            if (section == "cellXfs" && curXf != null) {
                                val h = when (x.attr("horizontal")) {
                                    "center", "centerContinuous" -> HAlign.CENTER
                                    "right" -> HAlign.RIGHT
                                    "left" -> HAlign.LEFT
                                    "justify", "distributed" -> HAlign.JUSTIFY
                                    "fill" -> HAlign.FILL
                                    else -> HAlign.GENERAL
                                }
                                val v = when (x.attr("vertical")) {
                                    "top" -> VAlign.TOP
                                    "center" -> VAlign.CENTER
                                    else -> VAlign.BOTTOM // bottom|justify|distributed|null -> bottom
                                }
                                // CellStyle is replaced by a copy rather than mutated; the copy
                                // keeps format, font, fill and border fields.
                                val newCs = curXf.copy(
                                    horizontalAlign = h, verticalAlign = v,
                                    wrapText = x.attr("wrapText") == "1" || x.attr("wrapText") == "true",
                                )
                                // Writing to the last slot is only correct because curXf was the
                                // most recent append and is cleared at the xf end event.
                                xfs[xfs.size - 1] = newCs; curXf = newCs
                            }
                        }
                    }
                } else if (x.event == XmlReader.Ev.END) {
                    when (x.name) {
                        "xf" -> curXf = null // fim do <xf> (alignment, se houve, já o atualizou na lista)
                        "fill" -> if (section == "fills") fills += fill
                        "font" -> if (section == "fonts") fonts += Font(fb, fi, fu, fs, fsz, fc, fn)
                        "border" -> if (section == "borders") borders += border
                        in listOf("fonts", "fills", "borders", "cellXfs", "cellStyleXfs", "dxfs") -> section = ""
                    }
                }
            }
            // Styles are returned in cellXfs order, the order the s attribute of a cell indexes.
            return XlsxStyles(xfs)
        }
    }
}
