/*
 * Runs local replacements on a background IO scope. ensureRunning starts at most one job per photo
 * id, which waits for the replacement and then calls release. release holds one mutex shared by
 * all photos while it reports the verified saved copy through a finish_local_export action, then
 * marks the cache released.
 */
package ke.co.pichalite

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object LocalReplacementRunner {
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed photo job from cancelling the jobs of other photos.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap.newKeySet<String>()

    /**
     * Replaces the photo's local original in the background, then releases its private copy. One
     * runner per photo: a call while one is running does nothing.
     */
    fun ensureRunning(
        context: Context,
        photo: Photo,
        files: LocalPhotoFiles = LocalPhotoFiles(context),
    ) {
        // add returns false when the id is already present; the finally block clears it, so a
        // later call can start a new job even after a failure.
        if (!running.add(photo.id)) return
        scope.launch {
            try {
                files.replaceWhenReady(photo)
                release(context, photo, files)
            } catch (error: Exception) {
                // A failed release stays due, so the next pass tries it again.
                Log.w("PichaLite", "Could not finish the local replacement", error)
            } finally {
                running.remove(photo.id)
            }
        }
    }

    suspend fun release(
        context: Context,
        photo: Photo,
        files: LocalPhotoFiles = LocalPhotoFiles(context),
    ) {
        mutex.withLock {
            // The check is made inside the lock, so a second caller that waited on the mutex sees
            // the cache already released and skips.
            if (
                files.wasDeleted(photo) &&
                files.hasExport(photo) &&
                !files.cacheReleased(photo)
            ) {
                val saved = withContext(Dispatchers.IO) {
                    files.verifiedSavedCopy(photo)
                }
                RuntimeGateway.call(
                    context,
                    JSONObject()
                        .put("action", "finish_local_export")
                        .put("id", photo.id)
                        .put("destination", saved.toString()),
                )
                // The mark comes only after the gateway call, so if the call throws, the condition
                // still holds and the next pass retries.
                withContext(Dispatchers.IO) {
                    files.markCacheReleased(photo)
                }
            }
        }
    }
}
