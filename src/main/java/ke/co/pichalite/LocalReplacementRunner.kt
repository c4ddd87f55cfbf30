package ke.co.pichalite

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object LocalReplacementRunner {
    private val mutex = Mutex()

    suspend fun release(
        context: Context,
        photo: Photo,
        files: LocalPhotoFiles = LocalPhotoFiles(context),
    ) {
        // The mutex serialises releases so two callers cannot both pass the checks and finish the
        // same export twice.
        mutex.withLock {
            if (
                files.wasDeleted(photo) &&
                files.hasExport(photo) &&
                !files.cacheReleased(photo)
            ) {
                val saved = withContext(Dispatchers.IO) {
                    files.verifiedSavedCopy(photo)
                }
                // The cache is marked released only after this call returns; if it throws, the
                // photo still qualifies and a later call retries.
                RuntimeGateway.call(
                    context,
                    JSONObject()
                        .put("action", "finish_local_export")
                        .put("id", photo.id)
                        .put("destination", saved.toString()),
                )
                withContext(Dispatchers.IO) {
                    files.markCacheReleased(photo)
                }
            }
        }
    }
}
