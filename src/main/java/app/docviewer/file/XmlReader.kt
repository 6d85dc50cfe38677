package app.docviewer.file

import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/** Pull reader over an XML text: START, END and TEXT events by local name; `<a/>` gives START then END. */
class XmlReader(text: String) {
    enum class Ev { START, END, TEXT, EOF }

    private val r = XMLInputFactory.newInstance()
        .apply { setProperty(XMLInputFactory.IS_COALESCING, true) }
        .createXMLStreamReader(StringReader(text))

    var event = Ev.EOF; private set
    /** Local name of the current element: `mc:Fallback` gives "Fallback". */
    val name: String get() = r.localName
    /** Characters of a TEXT event, entities decoded, whitespace kept. */
    val text: String get() = r.text

    fun attr(name: String): String? = r.getAttributeValue(null, name)

    fun next(): Ev {
        while (r.hasNext()) {
            event = when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> Ev.START
                XMLStreamConstants.END_ELEMENT -> Ev.END
                XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE -> Ev.TEXT
                else -> continue
            }
            return event
        }
        event = Ev.EOF
        return event
    }

    /** On a START, moves to its matching END. */
    fun skip() {
        var depth = 1
        while (depth > 0) when (next()) {
            Ev.START -> depth++
            Ev.END -> depth--
            Ev.EOF -> return
            else -> {}
        }
    }
}
