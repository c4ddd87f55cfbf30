/*
 * Serves a flat folder of JPEG files in the app cache through the Android documents provider API.
 * The fixed id "root" stands for the folder itself, and every other id is a file name that file()
 * confines to that folder. Queries describe one document at a time, while listing roots or
 * children returns empty cursors. Creation makes an empty file under a random name, and open and
 * delete act on the resolved file directly.
 */
package ke.co.pichalite

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import java.util.UUID

class TestDocumentsProvider : DocumentsProvider() {
    /**
     * Recomputed and created if absent on every access, so the folder exists before any lookup.
     */
    private val root: File
        get() = File(checkNotNull(context).cacheDir, "test-documents").apply { mkdirs() }

    /**
     * Canonicalising and then comparing the parent rejects ids that leave the folder or point into
     * subfolders. For example, "../x" or "a/b.jpg" throws IllegalStateException.
     */
    private fun file(id: String): File = File(root, id).canonicalFile.also {
        check(it.parentFile == root.canonicalFile)
    }

    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?) =
        MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val columns = projection ?: arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
        )
        val result = MatrixCursor(columns)
        val target = if (documentId == "root") root else file(documentId)
        // A missing file yields an empty cursor rather than an error.
        if (target.exists()) {
            result.addRow(columns.map {
                when (it) {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID -> documentId
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME -> target.name
                    DocumentsContract.Document.COLUMN_MIME_TYPE -> if (documentId == "root") {
                        DocumentsContract.Document.MIME_TYPE_DIR
                    } else "image/jpeg"
                    DocumentsContract.Document.COLUMN_SIZE -> target.length()
                    DocumentsContract.Document.COLUMN_FLAGS -> if (documentId == "root") {
                        DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                    } else {
                        DocumentsContract.Document.FLAG_SUPPORTS_WRITE or
                            DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                    }
                    else -> null
                }
            })
        }
        return result
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?
    ) = MatrixCursor(projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        parentDocumentId == "root" && documentId != "root" && file(documentId).exists()

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?
    ) = ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        check(parentDocumentId == "root")
        // The requested MIME type and display name are ignored. Each new document gets a random
        // UUID name ending in .jpg.
        val id = UUID.randomUUID().toString() + ".jpg"
        check(file(id).createNewFile())
        return id
    }

    /**
     * Throws IllegalStateException when the file cannot be deleted, including when it does not
     * exist.
     */
    override fun deleteDocument(documentId: String) = check(file(documentId).delete())
}
