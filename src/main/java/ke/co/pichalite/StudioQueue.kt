/*
 * Pages the studio queue and shows model messages. pagesFor gives the page count, rounding up and
 * never below one. For example, 23 photos give 3 pages and 0 photos give 1. JobProgressList draws
 * one page of at most PAGE_SIZE rows with a pause toggle and previous/next buttons. The caller
 * owns the page index and changes it through onPage; the list clamps that index before using it.
 * PhotoNotice is a standalone message row.
 */
package ke.co.pichalite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A plain fixed page keeps a long queue quick to scan.
private const val PAGE_SIZE = 10

/** How many pages the queue takes; an empty queue still has its one page. */
fun pagesFor(photos: List<Photo>): Int = maxOf(1, (photos.size + PAGE_SIZE - 1) / PAGE_SIZE)

/** One page of the studio queue, with pause/resume of the queue and the page controls. */
@Composable
fun JobProgressList(
    state: QueueState,
    pages: Int,
    page: Int,
    onPage: (Int) -> Unit,
    open: (Photo) -> Unit,
    retry: (Photo) -> Unit,
    togglePause: () -> Unit,
    share: (Photo) -> Unit,
) {
    // An empty queue draws nothing, not even the pause button.
    if (state.photos.isEmpty()) return
    // Clamps a page index that is out of range, for example after photos were removed. With 23
    // photos and page 5, current becomes 2 and photos 20–22 are shown. pages must be at least 1,
    // which pagesFor ensures.
    val current = page.coerceIn(0, pages - 1)
    Column {
        TextButton(onClick = togglePause) { Text(if (state.paused) "Resume queue" else "Pause queue") }
        // Rows here are never selectable and carry no local status or replacement retry.
        state.photos.drop(current * PAGE_SIZE).take(PAGE_SIZE).forEach { photo ->
            PhotoRow(
                photo = photo,
                paused = state.paused,
                share = { share(photo) },
                retry = { retry(photo) },
                selected = false,
                select = {},
                selectionEnabled = false,
                localStatus = null,
                retryReplacement = null,
                selectable = false,
                open = { open(photo) },
            )
        }
        // With a single page, the navigation row is left out.
        if (pages > 1) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both buttons work from the clamped index, so a stale page value still moves to a
                // neighbouring valid page.
                TextButton(onClick = { onPage(current - 1) }, enabled = current > 0) { Text("Previous page") }
                TextButton(onClick = { onPage(current + 1) }, enabled = current + 1 < pages) { Text("Next page") }
            }
        }
    }
}

/** A message from the model, tinted by whether it is an error, with a way to dismiss it. */
@Composable
fun PhotoNotice(message: String, isError: Boolean, dismiss: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (isError) Color(0xFFF8DDD2) else Color(0xFFDDEBE2))
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width the Dismiss button does not need, so long
        // text wraps instead of pushing the button away.
        Text(message, Modifier.weight(1f).padding(vertical = 10.dp), color = Ink, fontSize = 12.sp)
        TextButton(onClick = dismiss) { Text("Dismiss", color = if (isError) Orange else Green) }
    }
}
