package app.docviewer.file

import java.io.Closeable
import java.io.File
import java.util.zip.ZipFile

/** An .xlsx package opened for reading its parts by path. */
class SafeZip(file: File) : Closeable {
    private val zip = ZipFile(file)

    /** The entry's UTF-8 text, or null where the package has no such entry. */
    fun readText(path: String): String? =
        zip.getEntry(path)?.let { e -> zip.getInputStream(e).use { it.readBytes().toString(Charsets.UTF_8) } }

    override fun close() = zip.close()
}
