/*
 * Builds the app's Compose UI around one `PhotoModel`. The screen has three tabs: a paged studio
 * queue, a list of ready photos, and a wrapped view. It also has a preview dialog over whichever
 * list the current tab shows. `PichaScreen` reads `model.state` on each composition and sends user
 * actions back to the model, either through callbacks or through activity-result launchers for
 * pickers and permissions. `PhotoRow` draws one photo and picks its text and trailing action by
 * status. While resumed, `MainActivity` polls `model.refresh`, launches any replacement approval
 * the model hands out, and turns photos into content URIs for a system share chooser.
 */
package ke.co.pichalite

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette used both by `PichaTheme` and directly by composables below; Paper serves as both
 * background and surface, so the scaffold and cards share one tone.
 */
val Ink = Color(0xFF202D32)
val Paper = Color(0xFFFAF7F0)
val Orange = Color(0xFFD5502B)
val Muted = Color(0xFF68716D)
val Line = Color(0xFFE4E2D9)
val Green = Color(0xFF33684C)

@Composable
fun PichaTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden; every other colour role keeps the `lightColorScheme`
    // default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Orange,
            onPrimary = Color.White,
            secondary = Green,
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
        ),
        content = content,
    )
}

/**
 * Shows the tab chosen in the bottom bar: 0 is the studio queue, 2 is `WrappedScreen`, and any
 * other value is the ready list. A preview dialog sits over the current list. Every launcher is
 * created before the `Scaffold` so the callbacks below can be shared between tabs.
 */
@Composable
fun PichaScreen(
    model: PhotoModel,
    onShare: (Photo) -> Unit,
    onBatchShare: (List<Photo>) -> Unit,
) {
    // The tab, preview id and page numbers use `rememberSaveable`, so they survive rotation and
    // process recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The preview is tracked by photo id rather than position; the index is looked up again at the
    // end of each composition, and null means no dialog.
    var previewingId by rememberSaveable { mutableStateOf<String?>(null) }
    var studioPage by rememberSaveable { mutableIntStateOf(0) }
    var readyPage by rememberSaveable { mutableIntStateOf(0) }
    val studioList = rememberLazyListState()
    val readyList = rememberLazyListState()
    val state = model.state
    // Plain `remember`, so the exports panel starts closed again after a configuration change.
    val showExports = remember { mutableStateOf(false) }
    val selected = model.selectedPhotos
    // The grant result is ignored; the request is only a prompt made after an import, and nothing
    // waits on the answer.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val requestNotifications = {
        if (Build.VERSION.SDK_INT >= 33) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The result goes to `importLocal` even when empty, but notifications are requested only when
    // at least one URI came back.
    val files = rememberLauncherForActivityResult(LocalImagesContract()) {
        model.importLocal(it)
        if (it.uris.isNotEmpty()) requestNotifications()
    }
    // Reached only on pre-29 devices without the write permission; a grant goes straight on to the
    // file picker, while a denial shows a message instead.
    val legacyStorage = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            files.launch(Unit)
        } else {
            model.showMessage("Storage access is needed to save and replace local images.")
        }
    }
    // Before Android 10, writing shared images needs the legacy storage permission.
    val compressLocal = {
        if (
            Build.VERSION.SDK_INT < 29 &&
            ContextCompat.checkSelfPermission(
                model.getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            legacyStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            // On API 29 and up, or once the permission is held, the picker opens directly.
            files.launch(Unit)
        }
    }
    // The tree picker returns null when the user backs out, so only a chosen folder reaches
    // `saveToFolder`.
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        if (it != null) model.saveToFolder(it)
    }
    // A cancelled pick gives an empty list, which is still passed to `importPhotos`; notifications
    // are asked for only when something was chosen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        model.importPhotos(it)
        if (it.isNotEmpty()) requestNotifications()
    }
    // Restricts the system photo picker to images; the same lambda backs the "Add more" button on
    // the ready tab.
    val pick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    // `completed` drives both the bottom bar and whether `ReadyActions` is shown.
    val completed = state.completed

    Scaffold(containerColor = Paper, bottomBar = {
        PichaBottomBar(tab, completed) { tab = it }
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 28.dp, vertical = 12.dp)) {
            // Studio and Ready show the model's message; Wrapped shows its own errors.
            if (tab != 2) model.message?.let { PhotoNotice(it, model.messageIsError, model::dismissMessage) }
            if (tab == 0) {
                // The studio is one `LazyColumn` of a few large items; the job list is a single
                // item that pages through photos using `studioPage`, rather than one lazy item per
                // photo.
                LazyColumn(state = studioList, verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 34.dp)) {
                    item {
                        PichaHeader(model)
                    }
                    item {
                        PichaScreenItemContent(model, compressLocal, pick)
                    }
                    if (state.photos.isNotEmpty()) {
                        item {
                            val pages = pagesFor(state.photos)
                            // Failed photos count as ready here, so 3 ready, 1 failed and 2
                            // processing read as "4 ready 2 working".
                            val ready = state.photos.count { it.status == "ready" || it.status == "failed" }
                            val work = state.photos.count { it.status == "processing" }
                            Column(Modifier.padding(top = 20.dp)) {
                                Row {
                                    Text(
                                        "Studio queue",
                                        fontSize = 13.sp,
                                        color = Muted,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Text(
                                        "Page ${studioPage + 1} of $pages · $ready ready${if (work == 0) "" else " $work working"}",
                                        fontSize = 11.sp,
                                        color = Muted,
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "Newest uploads stay compact; open any tile for full detail.",
                                    fontSize = 11.sp,
                                    color = Muted,
                                )
                            }
                        }
                    }
                    item {
                        // `pagesFor` is computed again here from the same list; `open` only sets
                        // `previewingId`, and the dialog at the end of this function picks it up.
                        JobProgressList(
                            state = state,
                            pages = pagesFor(state.photos),
                            page = studioPage,
                            onPage = { page: Int ->
                                studioPage = page
                            },
                            open = { previewingId = it.id },
                            retry = model::retry,
                            togglePause = model::togglePause,
                            share = onShare,
                        )
                    }
                }
            } else if (tab == 2) {
                WrappedScreen(model)
            } else {
                // Only "ready" photos are listed on this tab; failed ones, counted as ready in the
                // studio header, are left out.
                val readyPhotos = state.photos.filter { it.status == "ready" }
                LazyColumn(state = readyList, contentPadding = PaddingValues(bottom = 34.dp)) {
                    // The panel's button flips `showExports`, and the synced panel below appears
                    // only while easy save is on and that flag is set.
                    if (state.easySave) {
                        item {
                            EasySavePanel { showExports.value = !showExports.value }
                        }
                    }
                    if (state.easySave && showExports.value) {
                        item {
                            SyncedReadyPanel(model, onShare) { previewingId = it.id }
                        }
                    }
                    // Shown once anything is completed. `goBack` clears the ready page and any
                    // open preview, calls `model.discard()`, and then returns to the studio tab.
                    if (completed > 0) {
                        item {
                            ReadyActions(
                                state = state,
                                shareAll = onBatchShare,
                                chooseFolder = { folder.launch(null) },
                                goBack = {
                                    readyPage = 0
                                    previewingId = null
                                    model.discard()
                                    tab = 0
                                },
                            )
                        }
                    }
                    item {
                        with(PichaScreenLazyItem(selected, model, onBatchShare, showExports, folder)) { Content() }
                    }
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 14.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "$completed of ${state.total} photos ready",
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "You're set for now. Share what you're happy with.",
                                    fontSize = 11.sp,
                                    color = Muted,
                                )
                            }
                            Button(
                                onClick = pick,
                                contentPadding = PaddingValues(horizontal = 26.dp, vertical = 16.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Ink),
                            ) {
                                Text("Add more", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Rows are keyed by photo id so they keep their identity as the list changes;
                    // LazyColumn requires these keys to be unique. Each row gets `paused` false, a
                    // null `localStatus` and no replacement retry, so none of those extras appear
                    // on this tab.
                    itemsIndexed(
                        items = readyPhotos,
                        key = { _, item -> item.id },
                    ) { index, photo ->
                        PhotoRow(
                            photo = photo,
                            paused = false,
                            share = { onShare(photo) },
                            retry = { model.retry(photo) },
                            selected = photo in selected,
                            select = { model.select(photo, it) },
                            selectionEnabled = true,
                            localStatus = null,
                            retryReplacement = null,
                            open = { previewingId = photo.id },
                        )
                        // The spacer goes between rows only; each `PhotoRow` already ends with its
                        // own divider.
                        if (index != readyPhotos.lastIndex) {
                            Spacer(Modifier.height(14.dp))
                        }
                    }
                    // Shown only when no photo has reached "ready".
                    if (readyPhotos.isEmpty()) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(top = 110.dp), Alignment.Center) {
                                Text("Share completed photos here.", color = Muted)
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog steps through the list the tab shows: only ready photos on tab 1, and every photo
    // on tabs 0 and 2.
    val queue = if (tab == 1) state.photos.filter { it.status == "ready" } else state.photos
    // `indexOfFirst` gives -1 when the id is absent, for example a processing photo still selected
    // after switching to tab 1; `takeIf` turns that into null, so no dialog is drawn.
    val previewIndex = queue.indexOfFirst { it.id == previewingId }.takeIf { it >= 0 }
    if (previewIndex != null) {
        // `previous` and `next` move by one position in `queue` and store that photo's id; `share`
        // uses the photo at the current index.
        PhotoPreviewDialog(
            photo = queue[previewIndex],
            index = previewIndex,
            total = queue.size,
            dismiss = { previewingId = null },
            previous = { previewingId = queue[previewIndex - 1].id },
            next = { previewingId = queue[previewIndex + 1].id },
            share = { onShare(queue[previewIndex]) },
        )
    }
}

/**
 * Draws one photo as a clickable row: an optional checkbox slot, a thumbnail, the name with a
 * status line, and a trailing action picked by status. Below it come optional local status text, a
 * replacement retry button, the error for failed photos, and a divider.
 */
@Composable
fun PhotoRow(
    photo: Photo,
    paused: Boolean,
    share: () -> Unit,
    retry: () -> Unit,
    selected: Boolean,
    select: (Boolean) -> Unit,
    selectionEnabled: Boolean,
    localStatus: String?,
    retryReplacement: (() -> Unit)?,
    selectable: Boolean = true,
    open: () -> Unit,
) {
    Column {
        Row(Modifier.fillMaxWidth().clickable(onClickLabel = "Open ${photo.name}", onClick = open), verticalAlignment = Alignment.CenterVertically) {
            // When `selectable`, the 48dp slot is kept even for photos that aren't ready, so
            // thumbnails line up, but the checkbox appears only for ready photos.
            if (selectable) {
                Box(Modifier.width(48.dp), Alignment.Center) {
                    if (photo.status == "ready") {
                        // `selectionEnabled` also enables or disables the replacement retry button
                        // further down.
                        Checkbox(selected, select, enabled = selectionEnabled)
                    }
                }
            }
            AsyncImage(photo.preview, photo.name, Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)).background(Line), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(photo.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
                if (photo.status == "ready") {
                    // A missing output size is printed as zero bytes.
                    Text("${bytes(photo.inputBytes)} → ${bytes(photo.outputBytes ?: 0)}", color = Muted, fontSize = 12.sp)
                    // Percentage saved, using whole-number maths that truncates. An input of
                    // 2,000,000 and output of 1,400,000 gives 100 × 600,000 / 2,000,000 = 30. A
                    // missing output counts as unchanged (0), a larger output is clamped to 0, and
                    // a zero input skips the division.
                    val saved = if (photo.inputBytes > 0) (100 * (photo.inputBytes - (photo.outputBytes ?: photo.inputBytes)) / photo.inputBytes).coerceAtLeast(0) else 0L
                    // A saving of 0 shows "Ready to share" instead of "0% lighter".
                    Text(if (saved > 0) "$saved% lighter" else "Ready to share", color = Green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                } else {
                    Text(
                        when {
                            photo.status == "failed" -> "Could not process · tap retry"
                            photo.status == "processing" -> "Preparing your photo…"
                            paused -> "Paused · safely in your queue"
                            else -> "Waiting in your queue"
                        },
                        color = if (photo.status == "failed") Orange else Muted,
                        fontSize = 12.sp,
                    )
                }
            }
            // Failed photos get retry, ready ones get share, processing ones a spinner, and any
            // other status a clock icon.
            when (photo.status) {
                "failed" -> IconButton(onClick = retry) { Icon(Icons.Outlined.Refresh, "Retry ${photo.name}", tint = Orange) }
                "ready" -> IconButton(onClick = share) { Icon(Icons.Outlined.IosShare, "Share ${photo.name}", tint = Orange) }
                "processing" -> CircularProgressIndicator(Modifier.size(20.dp), color = Orange, strokeWidth = 2.dp)
                else -> Icon(Icons.Outlined.Schedule, null, Modifier.size(20.dp), tint = Muted)
            }
        }
        // The text is orange when a replacement retry is offered, green otherwise.
        if (localStatus != null) {
            Text(
                localStatus,
                color = if (retryReplacement != null) Orange else Green,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        if (retryReplacement != null) {
            TextButton(onClick = retryReplacement, enabled = selectionEnabled) { Text("Correct orientation again") }
        }
        // The error text appears only when the photo failed and carries a message.
        if (photo.status == "failed" && photo.error != null) {
            Text(
                photo.error,
                color = Muted,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        HorizontalDivider(Modifier.padding(top = 18.dp), color = Line)
    }
}

/**
 * Formats a byte count by delegating to `wrappedBytes`, so both screens print sizes the same way.
 */
fun bytes(value: Long): String = wrappedBytes(value)

/**
 * Hosts the Compose screen and the onboarding intro. While resumed, it runs the refresh loop and
 * forwards replacement approvals to Android. It also builds the share intents for single and batch
 * sharing.
 */
class MainActivity : ComponentActivity() {
    // `viewModels()` scopes the model to this activity, so the same instance outlives rotation.
    private val model: PhotoModel by viewModels()

    // Android's answer to a replacement prompt goes back to the model.
    private val approvals = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // `RESULT_OK` reports approval; any other code, including a cancel, reports false.
        model.completeReplacementApproval(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PichaTheme {
                PichaScreen(model, onShare = { share(listOf(it)) }, onBatchShare = ::share)
                // The intro is composed while `model.showOnboarding` is true and calls
                // `completeOnboarding` when it finishes.
                if (model.showOnboarding) LocalFlowIntro(model::completeOnboarding)
            }
        }
        // While resumed the queue is read again and again, so finished photos show up and their
        // local replacements go on; a prompt that Android needs is handed to it here.
        lifecycleScope.launch {
            // `repeatOnLifecycle` cancels the loop when the activity leaves the resumed state and
            // starts it again on resume, so no polling runs in the background.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    // Each pass calls `refresh` before checking for an approval.
                    model.refresh()
                    // A non-null intent sender is wrapped in a request and launched; the user's
                    // answer returns through `approvals`.
                    model.takeReplacementApproval()?.let {
                        approvals.launch(IntentSenderRequest.Builder(it).build())
                    }
                    // Polls every 500 ms while photos are pending or an import runs, and every 2 s
                    // otherwise.
                    delay(if (model.state.pending > 0 || model.importing) 500L else 2_000L)
                }
            }
        }
    }

    // Sends the finished JPEGs, or their saved copies, to the app the user picks.
    private fun share(photos: List<Photo>) {
        // Returning on empty input means `uris` always has at least one item, which `uris.first()`
        // below relies on.
        if (photos.isEmpty()) return
        try {
            // Uses a photo's saved URI when it has one; otherwise it exposes the output file
            // through `FileProvider` under the "$packageName.files" authority. A missing output
            // makes `checkNotNull` throw, and that is reported by the catch below.
            val uris = photos.map { photo ->
                photo.savedUri?.let(Uri::parse) ?: FileProvider.getUriForFile(
                    this,
                    "$packageName.files",
                    File(checkNotNull(photo.output) { "No finished copy is available" }),
                )
            }
            // One URI is sent with `ACTION_SEND` and a single stream extra; two or more use
            // `ACTION_SEND_MULTIPLE` with a list extra.
            val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (uris.size == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.single())
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            // The clip data carries the read grant to every stream.
            intent.clipData = ClipData.newRawUri(null, uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            }
            // Wrapping the intent in a chooser makes the system ask which app receives the photos
            // each time.
            startActivity(Intent.createChooser(intent, "Share photos"))
        } catch (error: Exception) {
            // Any failure while building or starting the share becomes a model message, with a
            // fallback text when the exception has none.
            model.showMessage(error.message ?: "Could not share these photos")
        }
    }
}
