/*
 * Tracks, per photo id in private shared preferences, whether a finished copy was handed off for
 * backup and whether the user then confirmed it. generation builds a fingerprint of the current
 * copy, either the saved content URI or the output file, and stage reports progress only while the
 * stored fingerprint still matches, so a replaced or altered copy reads as NOT_SENT again.
 * recordHandoff has to run before confirmBackup, which rejects NOT_SENT photos.
 */
package ke.co.pichalite

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File

/** Persists the backup review for the exact lighter copy that was sent. */
class PhotoBackupStore(
    private val context: Context,
    preferenceName: String = "photo_backup_review",
) {
    private val preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    /** Identifies the current finished copy; null when it is missing or unusable. */
    private fun generation(photo: Photo): String? {
        if (photo.status != "ready") return null
        // A saved copy is accepted only if LocalPhotoFiles.savedCopy reports the same URI string
        // and the stream yields at least one byte.
        photo.savedUri?.let { saved ->
            val files = LocalPhotoFiles(context)
            val uri = files.savedCopy(photo)
            if (uri?.toString() != saved) return null
            val readable = try {
                context.contentResolver.openInputStream(Uri.parse(saved))?.use {
                    // read() returns -1 on an empty stream, which makes readable false.
                    it.read() >= 0
                } ?: return null
            } catch (_: Exception) { return null }
            if (!readable) return null
            return "$saved|${photo.outputBytes}|${files.savedHash(photo)}"
        }
        photo.output?.let { path ->
            val file = File(path)
            if (!file.isFile || file.length() <= 0L) return null
            // For example, outputBytes of 2048 with a 1000-byte file gives null.
            if (photo.outputBytes == null || file.length() != photo.outputBytes) return null
            return "${file.canonicalPath}|${file.length()}|${file.lastModified()}"
        }
        return null
    }

    fun stage(photo: Photo): BackupStage {
        val generation = generation(photo) ?: return BackupStage.NOT_SENT
        if (preferences.getString("${photo.id}.output", null) != generation) {
            return BackupStage.NOT_SENT
        }
        return when (preferences.getString("${photo.id}.stage", null)) {
            "user_verified" -> BackupStage.USER_VERIFIED
            "sent" -> BackupStage.SENT
            else -> BackupStage.NOT_SENT
        }
    }

    fun recordHandoff(photo: Photo) {
        val generation = generation(photo)
            ?: throw IllegalStateException("This finished photo is no longer available")
        // Re-sending the same copy keeps an earlier confirmation; otherwise, including after the
        // fingerprint changed, the stage becomes sent.
        val stage = if (stage(photo) == BackupStage.USER_VERIFIED) "user_verified" else "sent"
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit()
            .putString("${photo.id}.output", generation)
            .putString("${photo.id}.stage", stage)
            .commit()) { "Could not save the backup review" }
    }

    fun confirmBackup(photo: Photo) {
        if (stage(photo) == BackupStage.NOT_SENT) {
            throw IllegalStateException("Send the lighter copy to Google Photos first")
        }
        // Only the stage changes; the fingerprint recorded at handoff stays, so confirmation
        // lapses if the copy later changes.
        check(preferences.edit()
            .putString("${photo.id}.stage", "user_verified")
            .commit()) { "Could not save the backup review" }
    }
}

/** How far the backup review of a finished copy has come. */
enum class BackupStage { NOT_SENT, SENT, USER_VERIFIED }
