/*
 * Renders Wrapped cards to PNG files in the app cache and returns a share Intent for them. intent
 * checks its inputs, deletes stale cache files, writes one PNG per requested page through
 * WrappedArtwork.render, turns each file into a FileProvider content URI, and builds a send Intent
 * that grants read access to them.
 */
package ke.co.pichalite

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object WrappedSharing {
    fun intent(context: Context, stats: WrappedStats, page: Int?): Intent {
        // Throws IllegalStateException when no photo is finished; a page outside 0..3 throws
        // IllegalArgumentException, and null selects every page.
        check(stats.finished > 0) { "Finish a photo to create your Wrapped" }
        require(page == null || page in 0 until WrappedArtwork.CARD_COUNT)
        val directory = File(context.cacheDir, "wrapped").apply { mkdirs() }
        // Deletes files last modified over 24 hours (86,400,000 ms) ago; if listFiles returns
        // null, cleanup is skipped.
        directory.listFiles()
            ?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1_000L }
            ?.forEach(File::delete)
        // A fresh UUID per call keeps file names from separate shares apart, e.g.
        // pichalite-wrapped-<id>-1.png for page 0.
        val id = UUID.randomUUID().toString()
        val files = mutableListOf<File>()
        val pages = page?.let(::listOf) ?: (0 until WrappedArtwork.CARD_COUNT).toList()
        val uris = try {
            pages.map { index ->
                val file = File(directory, "pichalite-wrapped-$id-${index + 1}.png")
                // Recorded before writing, so a failed compress or URI lookup still deletes partly
                // written files before rethrowing.
                files += file
                val bitmap = WrappedArtwork.render(stats, index)
                try {
                    file.outputStream().use { output ->
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                    }
                } finally {
                    bitmap.recycle()
                }
                // The authority must match a FileProvider declared for this package.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.files",
                    file,
                )
            }
        } catch (error: Exception) {
            files.forEach(File::delete)
            throw error
        }

        return Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/png"
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris.single())
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            putExtra(
                Intent.EXTRA_TEXT,
                "My PichaLite Wrapped: ${stats.finished} photos finished. ${wrappedBytes(stats.reclaimedBytes)} reclaimed on my phone. Your photos. Lighter.",
            )
            // ClipData lists every URI so the read grant covers each attached file; pages always
            // holds at least one index, so uris.first() has an element.
            clipData = ClipData.newUri(
                context.contentResolver,
                "PichaLite Wrapped",
                uris.first(),
            ).also { clip ->
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
