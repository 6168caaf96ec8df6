package unnamed

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File

/** A file or folder of the storage tree, handed on to androidx.documentfile's DocumentFile. */
open class SafFile(private val doc: DocumentFile) {

    companion object {
        @JvmStatic
        fun fromTreeUri(context: Context, uri: Uri): SafFile =
            SafFile(DocumentFile.fromTreeUri(context, uri) ?: throw IllegalArgumentException("Not a tree URI: $uri"))
    }

    /**
     * Every child lookup goes through wrap, so a subclass keeps its own type all the way down the
     * tree.
     */
    protected open fun wrap(child: DocumentFile): SafFile = SafFile(child)

    fun getUri(): Uri = doc.uri
    fun getName(): String? = doc.name
    fun exists(): Boolean = doc.exists()
    fun canWrite(): Boolean = doc.canWrite()
    fun isDirectory(): Boolean = doc.isDirectory
    fun isFile(): Boolean = doc.isFile
    fun length(): Long = doc.length()
    fun delete(): Boolean = doc.delete()
    fun findFile(name: String): SafFile? = doc.findFile(name)?.let { wrap(it) }
    fun listFiles(): List<SafFile> = doc.listFiles().map { wrap(it) }
    open fun createFile(mimeType: String, name: String): SafFile? = doc.createFile(mimeType, name)?.let { wrap(it) }
    fun createDirectory(name: String): SafFile? = doc.createDirectory(name)?.let { wrap(it) }
}

/**
 * The local fallback folder. Files are created under exactly the requested name (DocumentFile's
 * plain-file variant would append an extension taken from the MIME type).
 */
class LocalStorageRoot(private val dir: File) : SafFile(DocumentFile.fromFile(dir)) {
    /**
     * A child of DocumentFile.fromFile has a file URI whose path gives the File back. The !!
     * throws if that path is missing.
     */
    override fun wrap(child: DocumentFile): SafFile = LocalStorageRoot(File(child.uri.path!!))

    override fun createFile(mimeType: String, name: String): SafFile? {
        val file = File(dir, name)
        // createNewFile returns false when the name already exists. An existing plain file is then
        // reused, but an existing folder of that name gives null.
        return if (file.createNewFile() || file.isFile) LocalStorageRoot(file) else null
    }
}
