/*
 * Builds the summary the UI shows for local photo replacements. read walks the photos once, asks
 * LocalPhotoFiles for each one's source, deletion and replacement state, and fills five counters
 * plus a status map keyed by photo id. It refuses to run on the main thread because it queries
 * file state for every photo.
 */
package ke.co.pichalite

import android.os.Looper

data class LocalQueueUi(
    val photos: Map<String, LocalPhotoUi> = emptyMap(),
    val waiting: Int = 0,
    val attention: Int = 0,
    val replacing: Int = 0,
    val replaced: Int = 0,
    val retained: Int = 0,
) {
    companion object {
        fun read(
            photos: List<Photo>,
            files: LocalPhotoFiles,
        ): LocalQueueUi {
            // Only the main looper fails this check, and the failure is an IllegalStateException;
            // a worker thread with no looper gets null, which passes.
            check(Looper.myLooper() != Looper.getMainLooper()) {
                "Prepare local photo metadata off the UI thread"
            }

            val result = HashMap<String, LocalPhotoUi>(photos.size)
            var waiting = 0
            var attention = 0
            var replacing = 0
            var replaced = 0
            var retained = 0

            for (photo in photos) {
                val exported = files.hasLocalSource(photo)
                // The short-circuit skips wasDeleted for photos with no local source, so those
                // never count as replaced.
                val deleted = exported && files.wasDeleted(photo)
                val replacement = files.replacementState(photo)
                val verificationNeeded = exported && !deleted &&
                    photo.status == "ready" && replacement in setOf("error", "kept")

                // replacing needs a ready, exported photo whose cache is not released, that is not
                // flagged, and whose state is not not_smaller, with its original present or an
                // export saved; a ready, undeleted "kept" photo counts in attention and retained
                // instead.
                if (!deleted && replacement == "awaiting") waiting++
                if (verificationNeeded) attention++
                if (
                    photo.status == "ready" &&
                    exported &&
                    !files.cacheReleased(photo) &&
                    !verificationNeeded &&
                    replacement != "not_smaller" &&
                    (!deleted || files.hasExport(photo))
                ) replacing++
                if (deleted) replaced++
                if (replacement == "not_smaller" || replacement == "kept") retained++

                result[photo.id] = LocalPhotoUi(
                    if (exported) files.replacementStatus(photo) else null,
                    verificationNeeded,
                )
            }

            return LocalQueueUi(result, waiting, attention, replacing, replaced, retained)
        }
    }
}

/** One photo's replacement line: the status shown, and whether it needs the user's retry. */
data class LocalPhotoUi(val status: String?, val verificationNeeded: Boolean)
