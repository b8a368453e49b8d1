/*
 * Serves files on this machine through a documents provider, so code that takes a system picker's
 * result can be tested with absolute paths as document ids. A document URI names one file. A
 * tree's "children" query lists a directory. The files' bytes can be opened only for URIs whose
 * input-stream suppliers document or tree registered on Robolectric's shadow resolver.
 */
package app.ui.livesrc

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.quavario.omegastudio.MainApp
import java.io.File
import java.io.FileInputStream
import org.robolectric.Shadows.shadowOf

/** Test documents provider: what the system picker hands back, files of this machine by path.
 *  Their contents are registered with the resolver (Robolectric), see [readable]. */
class PickedDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val segments = uri.pathSegments
        // For a ".../children" URI the segment before last is the parent directory's path, and any
        // other URI names a file by its last segment; a directory that can't be listed throws at
        // the !!.
        val files = if (segments.last() == "children") File(segments[segments.size - 2]).listFiles()!!.toList() else listOf(File(segments.last()))
        // Without a projection, rows carry only name and size, and any column not handled below
        // gets null.
        val columns = projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
        return MatrixCursor(columns).apply {
            files.forEach { f ->
                addRow(columns.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> f.absolutePath
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        else -> null
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "test.documents"
        fun document(file: File): Uri = readable(DocumentsContract.buildDocumentUri(AUTHORITY, file.absolutePath), file)

        /**
         * Only the directory's direct children get a readable URI under the tree.
         */
        fun tree(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.absolutePath).also { tree ->
            dir.listFiles()!!.forEach { readable(DocumentsContract.buildDocumentUriUsingTree(tree, it.absolutePath), it) }
        }

        private fun readable(uri: Uri, file: File) = uri.also {
            shadowOf(MainApp.getAppContext().contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        }
    }
}
