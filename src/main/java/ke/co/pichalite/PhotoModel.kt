/*
 * A view model that holds the Compose state for a photo queue screen: the queue snapshot, the
 * selection, import progress, messages and onboarding. Queue changes go through RuntimeGateway
 * JSON calls, and each response is parsed into state. After a refresh, finishLocalPhotos walks the
 * photos to start or release LocalReplacementRunner and may need Android's approval before an
 * original is replaced. That approval is kept as a PendingIntent, and its photo ids are saved to
 * shared preferences so completeReplacementApproval can recover them. The importing, working and
 * finishingReplacements flags keep import, save and replacement passes from overlapping, while
 * processing itself runs in PhotoService.
 */
package ke.co.pichalite

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PhotoModel(app: Application) : AndroidViewModel(app) {
    /**
     * Resolved on every read and always the Application, so background work never holds an
     * activity.
     */
    internal val context get() = getApplication<Application>()
    private val onboarding = LocalFlowIntroStore(app)
    /**
     * Read once when the model is built; later changes go through completeOnboarding or
     * replayOnboarding.
     */
    var showOnboarding by mutableStateOf(!onboarding.completed)
        private set

    fun completeOnboarding() {
        onboarding.complete()
        showOnboarding = false
    }

    /**
     * Only the in-memory flag changes; the store stays completed, so a new model will not show
     * onboarding again.
     */
    fun replayOnboarding() {
        showOnboarding = true
    }

    private companion object {
        /**
         * startProcessing compares the current message to this exact text, so it clears only this
         * warning.
         */
        const val PROCESSING_WARNING = "Photos saved. Reopen PichaLite to continue processing."
    }

    var state by mutableStateOf(QueueState())
        private set

    var importing by mutableStateOf(false)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    var messageIsError by mutableStateOf(false)
        private set

    /**
     * Reset to 0 at the start of each import and raised once per successful photo, for progress
     * display.
     */
    var importedCount by mutableIntStateOf(0)
        internal set

    /**
     * Counts distinct URIs, so a photo picked twice counts once.
     */
    var importTotal by mutableIntStateOf(0)
        private set

    val localFiles = LocalPhotoFiles(app)
    var selectedIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var working by mutableStateOf(false)
        private set

    internal var localUi by mutableStateOf(LocalQueueUi())
        private set

    /**
     * Key "photos" holds the ids awaiting replacement approval, so they outlive this model.
     */
    private val replacementUi = app.getSharedPreferences("replacement_ui", Context.MODE_PRIVATE)
    var replacementApproval: PendingIntent? = null
        private set
    /**
     * Non-empty while an approval request is outstanding; finishLocalPhotos and retryReplacement
     * stand aside while it is set.
     */
    private var approvalPhotos: List<Photo> = emptyList()
    private var finishingReplacements = false

    /**
     * Copies the photo list on the caller's thread before switching to IO, then calls the
     * top-level refreshLocalUi(photos).
     */
    private suspend fun refreshLocalUi() {
        val photos = state.photos
        localUi = withContext(Dispatchers.IO) { refreshLocalUi(photos) }
    }

    /**
     * Ids of photos that are no longer "ready" stay in selectedIds but are filtered out here. For
     * example, if two of three selected photos are ready, this returns two.
     */
    val selectedPhotos: List<Photo> get() = state.photos.filter { it.status == "ready" && it.id in selectedIds }

    fun select(photo: Photo, selected: Boolean) {
        selectedIds = if (selected) selectedIds + photo.id else selectedIds - photo.id
    }

    fun selectAll() {
        selectedIds = state.photos.filter { it.status == "ready" }.map { it.id }.toSet()
    }

    fun clearSelection() {
        selectedIds = emptySet()
    }

    fun saveToFolder(tree: Uri) =
        operateSelected("saved") { photo -> localFiles.exportToFolder(photo, tree) }

    fun saveToGallery() = operateSelected("saved to Gallery") { localFiles.exportToGallery(it) }

    fun importLocal(result: LocalImports) {
        importPhotos(result.uris, true, result)
    }

    /**
     * Hands the request out once and clears it, so the UI cannot launch the same approval twice.
     */
    fun takeReplacementApproval(): PendingIntent? = replacementApproval.also { replacementApproval = null }

    private suspend fun finishLocalPhotos() {
        // Skips the pass while an approval is pending or another pass is running, so requests
        // never stack.
        if (approvalPhotos.isNotEmpty() || finishingReplacements) return
        finishingReplacements = true
        try {
            val requests = mutableListOf<Photo>()
            var request: PendingIntent? = null
            // Captured before the IO work. Originals are only offered for replacement when nothing
            // is pending and no import runs, but runners still start for every ready photo.
            val queueIdle = state.pending == 0 && !importing
            val photos = state.photos
            withContext(Dispatchers.IO) {
                photos.forEach { photo ->
                    when (photo.status) {
                        "ready" -> {
                            LocalReplacementRunner.ensureRunning(context, photo, localFiles)
                            if (queueIdle) {
                                // A returned request means Android must ask before the original goes.
                                val approval = localFiles.replaceWhenReady(photo, true)
                                if (approval != null) {
                                    requests += photo
                                    // Only the first request is kept. If three photos each return
                                    // one, the three are merged into one batch request below.
                                    if (request == null) request = approval
                                }
                            }
                        }
                        "done", "replacement_unavailable" -> LocalReplacementRunner.release(context, photo, localFiles)
                    }
                }
            }
            refreshLocalUi()
            // With no approval needed nothing is recorded, and finally still clears the flag.
            if (request == null) return
            if (requests.size > 1) {
                request = withContext(Dispatchers.IO) { localFiles.batchReplacementPermission(requests) }
            }
            recordReplacementApproval(requests, request)
        } finally {
            finishingReplacements = false
        }
    }

    /**
     * The ids are committed to disk before the intent is exposed, so a result arriving after a
     * process restart can still find them.
     */
    private suspend fun recordReplacementApproval(photos: List<Photo>, request: PendingIntent?) {
        approvalPhotos = photos
        withContext(Dispatchers.IO) {
            replacementUi.edit().putStringSet("photos", photos.map { it.id }.toSet()).commit()
        }
        replacementApproval = request
    }

    /**
     * Setting the flag first keeps finishLocalPhotos from starting a new pass while this
     * completion runs.
     */
    fun completeReplacementApproval(approved: Boolean) = viewModelScope.launch {
        finishingReplacements = true
        try {
            // After a restart the queue may not be loaded yet, and the stored ids can only be
            // matched against a loaded snapshot.
            if (!state.loaded) refreshSnapshot()
            val ids = replacementUi.getStringSet("photos", emptySet()).orEmpty()
            // Prefers the list in memory. Otherwise stored ids are matched to current photos, and
            // ids no longer in the queue are dropped.
            val reconciled = approvalPhotos.ifEmpty { state.photos.filter { it.id in ids } }
            withContext(Dispatchers.IO) {
                reconciled.forEach { photo ->
                    localFiles.completeReplacement(photo, approved, context)
                }
            }
            reconciled.forEach { photo -> LocalReplacementRunner.release(context, photo, localFiles) }
            // Reached only when every completion succeeded, so a failure keeps the ids for the
            // next attempt.
            replacementUi.edit().remove("photos").commit()
            approvalPhotos = emptyList()
            replacementApproval = null
            refreshLocalUi()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // The stored ids stay for a later completion; the list in memory goes, so the next
            // pass and a retry can finish these photos.
            approvalPhotos = emptyList()
            showMessage(error.message ?: "Could not complete this action", false)
        } finally {
            finishingReplacements = false
        }
    }

    fun retryReplacement(photo: Photo) = viewModelScope.launch {
        // One retry at a time, and never while approval is pending or another operation runs.
        if (approvalPhotos.isNotEmpty() || working || finishingReplacements) return@launch
        working = true
        try {
            val request = withContext(Dispatchers.IO) { retryReplacementRequest(photo) }
            LocalReplacementRunner.release(context, photo, localFiles)
            if (request != null) recordReplacementApproval(listOf(photo), request)
            refreshLocalUi()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(error.message ?: "Could not complete this action", false)
        } finally {
            working = false
        }
    }

    /**
     * Runs the operation per photo on IO and collects failures instead of stopping. It refreshes
     * local UI after each photo so progress shows.
     */
    private fun operateSelected(action: String, operation: (Photo) -> Unit) = viewModelScope.launch {
        if (working) return@launch
        // Copied so selection changes during the run do not alter the batch.
        val photos = selectedPhotos.toList()
        if (photos.isEmpty()) return@launch
        working = true
        var completed = 0
        val errors = mutableListOf<String>()
        try {
            photos.forEach { photo ->
                try {
                    withContext(Dispatchers.IO) { operation(photo) }
                    completed++
                } catch (failure: Exception) {
                    if (failure is CancellationException) throw failure
                    errors += "${photo.name}: ${failure.message ?: "Could not complete the operation"}"
                }
                refreshLocalUi()
            }
            // For example, three photos with one failure give "2 of 3 saved. name: reason",
            // flagged as an error.
            showMessage(
                "$completed of ${photos.size} $action." +
                    if (errors.isEmpty()) "" else " ${errors.first()}",
                errors.isNotEmpty(),
            )
        } finally {
            working = false
        }
    }

    /**
     * The error flag is set before the text so observers never see a new message with the old
     * style.
     */
    fun showMessage(value: String, isError: Boolean = true) {
        messageIsError = isError
        message = value
    }

    /**
     * JSON parsing runs off the main thread; only the assignment to state happens after it
     * returns.
     */
    private suspend fun parse(value: JSONObject) {
        state = withContext(Dispatchers.Default) { parseQueueState(value) }
    }

    private suspend fun refreshSnapshot() {
        val response = RuntimeGateway.call(context, JSONObject().put("action", "snapshot"))
        parse(response)
    }

    /**
     * Failures here are shown without the error style, like the other queue actions.
     */
    suspend fun refresh() {
        try {
            refreshSnapshot()
            finishLocalPhotos()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(error.message ?: "Could not open your photos", false)
        }
    }

    fun dismissMessage() {
        message = null
    }

    // Leaving the Ready tab drops the selection and the message that went with it.
    fun discard() {
        clearSelection()
        dismissMessage()
    }

    /**
     * Sends the opposite of the current paused value. If the new state is unpaused with work
     * pending, the service is started.
     */
    fun togglePause() = viewModelScope.launch {
        try {
            val response = RuntimeGateway.call(
                context,
                JSONObject().put("action", "pause").put("paused", !state.paused),
            )
            parse(response)
            if (!state.paused && state.pending > 0) startProcessing()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(error.message ?: "Could not complete this action", false)
        }
    }

    fun retry(photo: Photo) = viewModelScope.launch {
        try {
            val response = RuntimeGateway.call(
                context,
                JSONObject().put("action", "retry").put("id", photo.id),
            )
            parse(response)
            if (!state.paused) startProcessing()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(error.message ?: "Could not complete this action", false)
        }
    }

    /**
     * When the service already runs, the only work is clearing the warning. If the start throws
     * IllegalStateException, the warning is shown instead of failing.
     */
    fun startProcessing() {
        if (PhotoService.running) {
            if (message == PROCESSING_WARNING) dismissMessage()
            return
        }
        try {
            ContextCompat.startForegroundService(context, Intent(context, PhotoService::class.java))
            if (message == PROCESSING_WARNING) dismissMessage()
        } catch (error: IllegalStateException) {
            Log.w("PichaLite", "Could not start photo service", error)
            showMessage(PROCESSING_WARNING, false)
        }
    }

    fun importPhotos(
        uris: List<Uri>,
        local: Boolean = false,
        grants: LocalImports? = null,
    ) = viewModelScope.launch {
            // Later calls during an import, or with no URIs, are ignored rather than queued.
            if (importing || uris.isEmpty()) return@launch
            importing = true
            // Marks the import active on PhotoService and is always undone in finally.
            PhotoService.setImportActive(true)
            importedCount = 0
            importTotal = uris.distinct().size
            dismissMessage()
            var imported = 0
            val errors = mutableListOf<String>()
            try {
                // The service is started before importing so processing can begin as photos
                // arrive.
                if (!state.paused) startProcessing()
                withContext(Dispatchers.IO) {
                    // The grants are retained before any URI is read.
                    grants?.let { localFiles.retainGrants(it) }
                }
                // Each success raises both the local tally, used for analytics and the message,
                // and the observable importedCount.
                importInParallel(
                    uris.distinct(),
                    { uri -> localFiles.importPhoto(uri, local) },
                    { _ ->
                        imported++
                        importedCount++
                    },
                    { errors += it.message ?: "A photo could not be imported" },
                )
                PichaAnalytics.capture("photos_imported", mapOf(
                    "requested_count" to uris.distinct().size,
                    "imported_count" to imported,
                    "failed_count" to errors.size,
                ))
                // importing is still true here, so this refresh starts runners but does not ask
                // for replacement approval.
                refresh()
                if (imported > 0 && !state.paused) startProcessing()
                // For example, 1 success gives "1 photo imported.", and 3 successes with a failure
                // give "3 photos imported. reason" as an error.
                showMessage(
                    "$imported photo${if (imported == 1) "" else "s"} imported." +
                        if (errors.isEmpty()) "" else " ${errors.first()}",
                    errors.isNotEmpty(),
                )
                refreshLocalUi()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Uses the default error style, unlike the other failure messages.
                showMessage(error.message ?: "Could not import these photos")
            } finally {
                importing = false
                PhotoService.setImportActive(false)
            }
        }
}
