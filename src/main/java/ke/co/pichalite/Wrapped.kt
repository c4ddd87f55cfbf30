/*
 * Builds the Wrapped recap screen: a tappable page indicator, a pager of rendered card bitmaps,
 * previous and next controls, and two share buttons. WrappedScreen computes the stats, owns the
 * pager state and passes both to WrappedCardPager, which renders each card's bitmap off the main
 * thread. Both share buttons go through one lambda guarded by a sharing flag, so only one share
 * runs at a time. Sharing builds the intent on the IO dispatcher, then opens a system chooser. Two
 * small helpers format byte sizes and counts in the US locale.
 */
package ke.co.pichalite

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks the largest 1024-based unit the value reaches, with fewer decimals as units shrink. For
 * example, 1_572_864 reaches 1_048_576 and gives "1.5 MB", while 1023 falls through to "1023 B",
 * as does any negative value.
 */
fun wrappedBytes(value: Long): String = when {
    value >= 1_073_741_824L -> "%.2f GB".format(Locale.US, value / 1_073_741_824.0)
    value >= 1_048_576L -> "%.1f MB".format(Locale.US, value / 1_048_576.0)
    // %.0f rounds rather than truncates, so 1_536 bytes (exactly 1.5 KB) prints "2 KB" and 2_047
    // prints "2 KB".
    value >= 1_024L -> "%.0f KB".format(Locale.US, value / 1_024.0)
    else -> "$value B"
}

/**
 * Adds comma thousands separators regardless of device locale, so 1234567 becomes "1,234,567".
 */
fun Int.count(): String = "%,d".format(Locale.US, this)

@Composable
fun WrappedScreen(model: PhotoModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Share and page-scroll coroutines run in this scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // One page per Wrapped card.
    val pager = rememberPagerState(pageCount = { WrappedArtwork.CARD_COUNT })
    val page = pager.currentPage
    var sharing by remember { mutableStateOf(false) }
    // Keyed only on the loaded flag. Stats are computed again when loading completes, but not on
    // later state changes while the screen stays composed.
    val stats = remember(model.state.loaded) {
        WrappedStats.from(model.state, model.localUi.replaced, model.localUi.retained)
    }
    // Takes a page index to share one card, or null for all cards. While a share is running,
    // further calls do nothing.
    val share: (Int?) -> Unit = remember(scope, context, stats, model) {
        { selectedPage: Int? ->
            if (!sharing) {
                sharing = true
                scope.launch {
                    try {
                        // Building the intent may write files or render bitmaps, so it runs on the
                        // IO dispatcher. startActivity then runs back on the scope's dispatcher.
                        val intent = withContext(Dispatchers.IO) {
                            WrappedSharing.intent(context, stats, selectedPage)
                        }
                        context.startActivity(Intent.createChooser(intent, "Share your PichaLite Wrapped"))
                    } catch (error: Exception) {
                        // Cancellation is rethrown so that leaving the screen mid-share stops the
                        // coroutine instead of showing an error message.
                        if (error is CancellationException) throw error
                        model.showMessage(error.message ?: "Could not share your Wrapped")
                    } finally {
                        // Runs on success, failure and cancellation alike, so the share buttons
                        // are always enabled again.
                        sharing = false
                    }
                }
            }
        }
    }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start,
    ) {
        Text("YOUR PHOTOS. YOUR STORY.", color = Orange, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Text("Your Wrapped.", fontSize = 36.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp)
        Text("Your all-time PichaLite story, made to share.", color = Muted, fontSize = 14.sp)
        // Shows a placeholder while history is loading or when nothing has finished yet. It
        // returns early, so no pager or share controls are composed.
        if (!model.state.loaded || stats.finished == 0) {
            Spacer(Modifier.height(16.dp))
            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(48.dp), tint = Orange)
            Text(if (model.state.loaded) "Your first little win is waiting." else "Opening your photo history…", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Finish compressing a photo, then come back for your personal recap.", color = Muted)
            return@Column
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Each indicator segment is a 24dp clickable box around a 4dp bar, which gives a
            // larger touch target than the bar alone. The current page's bar is orange.
            for (cardIndex in 0 until WrappedArtwork.CARD_COUNT) {
                val label = "Show Wrapped card ${cardIndex + 1}"
                val onCardClick: () -> Unit = remember(scope, pager, cardIndex) {
                    { scope.launch { pager.animateScrollToPage(cardIndex) } }
                }
                Box(
                    Modifier
                        .weight(1f)
                        .height(24.dp)
                        .clickable(onClick = onCardClick, onClickLabel = label),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(3.dp))
                        .background(if (cardIndex == page) Orange else Line))
                }
            }
        }
        // The 9:16 aspect ratio gives the pager a portrait frame whose height follows its width.
        WrappedCardPager(stats, pager, Modifier.fillMaxWidth().aspectRatio(9f / 16f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Keyed on page so the lambda captures the current index. The button is disabled on
            // page 0, so this never targets page -1.
            val onPrevious: () -> Unit = remember(scope, pager, page) {
                { scope.launch { pager.animateScrollToPage(page - 1) } }
            }
            IconButton(onClick = onPrevious, enabled = page > 0) { Text("←") }
            Text("${page + 1} of ${WrappedArtwork.CARD_COUNT} · Swipe to explore", color = Muted, fontSize = 12.sp)
            val onNext: () -> Unit = remember(scope, pager, page) {
                { scope.launch { pager.animateScrollToPage(page + 1) } }
            }
            // The next button stops at the last card.
            IconButton(onClick = onNext, enabled = page < WrappedArtwork.CARD_COUNT - 1) { Text("→") }
        }
        // Shares only the card currently shown. Sharing all cards passes null instead.
        val onShare: () -> Unit = remember(share, page) { { share(page) } }
        Button(onClick = onShare, Modifier.fillMaxWidth().height(52.dp), enabled = !sharing, shape = RoundedCornerShape(16.dp)) {
            Icon(Icons.Outlined.IosShare, null)
            Spacer(Modifier.width(8.dp))
            Text(if (sharing) "Preparing your graphics…" else "Share this card")
        }
        val onShareAll: () -> Unit = remember(share) { { share(null) } }
        OutlinedButton(
            onClick = onShareAll,
            modifier = Modifier.fillMaxWidth(),
            enabled = !sharing, shape = RoundedCornerShape(16.dp),
        ) { Text("Share all four cards") }
        Text(
            "A snapshot of your finished history. Reopen Wrapped to refresh. Only stats and graphics are shared; your photos and filenames stay private.",
            color = Muted, fontSize = 11.sp, lineHeight = 17.sp,
        )
        // Only error messages appear here. Dismissing one goes through the model's dismissMessage.
        model.message?.takeIf { model.messageIsError }?.let { message ->
            PhotoNotice(message, true, remember(model) { model::dismissMessage })
        }
    }
}

@Composable
fun WrappedCardPager(stats: WrappedStats, pager: PagerState, modifier: Modifier = Modifier) {
    HorizontalPager(
        state = pager,
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Ink)
            .testTag("wrapped_artwork"),
    ) { cardIndex ->
        val artwork by produceState<Bitmap?>(null, stats, cardIndex) {
            // produceState starts at null and restarts whenever stats or the card index changes.
            // Rendering runs on the Default dispatcher so the bitmap work stays off the main
            // thread.
            value = withContext(Dispatchers.Default) { WrappedArtwork.render(stats, cardIndex, 540) }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Until the bitmap is ready, nothing is drawn and the page shows only the pager's Ink
            // background.
            artwork?.let { readyArtwork ->
                Image(
                    bitmap = readyArtwork.asImageBitmap(),
                    contentDescription = WrappedArtwork.description(stats, cardIndex),
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
