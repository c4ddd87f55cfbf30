/*
 * Keeps Gallery entries and document-backed media ids in an in-memory map keyed by ids it counts
 * up itself.
 */
package ke.co.pichalite

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: Gallery
 * entries are real files under the cache, and a local document gets a media uri whose delete
 * removes the document. As on a phone, deleting a file the app does not own is refused until the
 * user allows a write request for it.
 */
class MediaProviderStandIn : ContentProvider() {
    private class Entry(val values: ContentValues, val file: File?, val document: Uri?)

    private val entries = ConcurrentHashMap<Long, Entry>()
    private val ids = AtomicLong()
    private val allowed = ConcurrentHashMap.newKeySet<Uri>()

    /** The uris of the last write request, and how many requests were made. */
    @Volatile
    var requested: List<Uri> = emptyList()
    @Volatile
    var requests = 0

    /** Plays the user's "Allow" in the write request prompt. */
    fun allowRequested() {
        allowed += requested
    }

    fun published(): List<File> = entries.values
        .filter { it.file != null && it.values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) != 1 }
        .mapNotNull { it.file }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        val file = File(checkNotNull(context).cacheDir, "media-stand-in/$id.jpg")
        file.parentFile?.mkdirs()
        file.createNewFile()
        entries[id] = Entry(ContentValues(values), file, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = entry(uri)?.file ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val entry = entry(uri) ?: return 0
        entry.values.putAll(values ?: ContentValues())
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val entry = entry(uri) ?: return 0
        if (entry.document != null) {
            if (uri !in allowed) throw SecurityException("$uri needs the user's approval")
            DocumentsContract.deleteDocument(checkNotNull(context).contentResolver, entry.document)
        } else {
            entry.file?.delete()
        }
        entries.remove(ContentUris.parseId(uri))
        return 1
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "get_media_uri" -> {
            val document = checkNotNull(extras?.getParcelable("uri", Uri::class.java))
            val id = entries.entries.firstOrNull { it.value.document == document }?.key
                ?: ids.incrementAndGet().also { entries[it] = Entry(ContentValues(), null, document) }
            Bundle().apply { putParcelable("uri", ContentUris.withAppendedId(MEDIA, id)) }
        }
        "create_write_request" -> {
            val clip = checkNotNull(extras?.getParcelable("clip_data", ClipData::class.java))
            requested = List(clip.itemCount) { clip.getItemAt(it).uri }
            requests++
            val prompt = Intent("ke.co.pichalite.stubs.WRITE_REQUEST").apply { clipData = clip }
            val request = PendingIntent.getActivity(context, requests, prompt, PendingIntent.FLAG_IMMUTABLE)
            Bundle().apply { putParcelable("result", request) }
        }
        else -> super.call(method, arg, extras)
    }

    /**
     * Every query gives null here, while the phone's media provider answers with a cursor of rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ) = null

    /**
     * Every uri reports image/jpeg here, while the media provider reports each item's own MIME
     * type.
     */
    override fun getType(uri: Uri) = "image/jpeg"

    private fun entry(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { entries[it] }

    companion object {
        private val MEDIA: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}
