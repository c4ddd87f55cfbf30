/*
 * Provides the stateless pieces of the Ready screen: an easy-save banner, the local replacement
 * panel, the action row and a label for the save-options toggle. Every value shown comes from
 * PhotoModel or QueueState, and every action goes back out through callbacks, so these functions
 * keep no state of their own. SyncedReadyPanel pairs each photo in the queue with its entry in
 * model.localUi by id.
 */
package ke.co.pichalite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Says that easy save is on; its button shows or hides the replacement details. */
@Composable
fun EasySavePanel(toggle: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFDDEBE2))
            .padding(14.dp),
    ) {
        Text("Easy save is on", color = Green, fontWeight = FontWeight.Bold)
        Text("Smaller copies go to Pictures/PichaLite, then replace your originals.", color = Ink, fontSize = 12.sp)
        // The banner only calls toggle; whether the replacement details show is decided by the
        // caller.
        TextButton(onClick = toggle) { Text("Replacement details") }
    }
}

/** The local replacement state: the counts, then each local photo with its status. */
@Composable
fun SyncedReadyPanel(model: PhotoModel, share: (Photo) -> Unit, open: (Photo) -> Unit) {
    // Read once per composition; it supplies both the summary counts and the per-photo map keyed
    // by photo id.
    val local = model.localUi
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // Each count is shown even when it is zero, so the line always has all five parts.
        Text(
            "${local.replaced} replaced · ${local.replacing} replacing · ${local.waiting} awaiting approval · " +
                "${local.attention} need attention · ${local.retained} retained",
            color = Muted,
            fontSize = 12.sp,
        )
        // Walks the queue in its own order, so the rows follow the studio list, not the order of
        // the map.
        model.state.photos.forEach { photo ->
            // Only photos from the local flow have a replacement status.
            val ui = local.photos[photo.id]?.takeIf { it.status != null } ?: return@forEach
            // Rows here are never selectable. A retry action is passed only when
            // verificationNeeded is set; otherwise retryReplacement is null.
            PhotoRow(
                photo = photo,
                paused = model.state.paused,
                share = { share(photo) },
                retry = { model.retry(photo) },
                selected = false,
                select = {},
                selectionEnabled = !model.working,
                localStatus = ui.status,
                retryReplacement = if (ui.verificationNeeded) { { model.retryReplacement(photo) } } else null,
                selectable = false,
                open = { open(photo) },
            )
        }
    }
}

/** Share every ready photo, save the selection to a chosen folder, or go back to the Studio. */
@Composable
fun ReadyActions(
    state: QueueState,
    shareAll: (List<Photo>) -> Unit,
    chooseFolder: () -> Unit,
    goBack: () -> Unit,
) {
    // Only photos whose status is exactly "ready" are shared; with none, Share all is disabled.
    val ready = state.photos.filter { it.status == "ready" }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(onClick = { shareAll(ready) }, enabled = ready.isNotEmpty()) { Text("Share all") }
        // The folder button is always enabled; it only calls chooseFolder.
        OutlinedButton(onClick = chooseFolder) { Text("To folder") }
        TextButton(onClick = goBack) { Text("Back to Studio") }
    }
}

@Composable
fun ExportsToggleLabel(showExports: MutableState<Boolean>) {
    // Reads value during composition, so the label recomposes each time the flag flips.
    Text(if (showExports.value) "Hide save options" else "Save selected…")
}
