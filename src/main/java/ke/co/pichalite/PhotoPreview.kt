/*
 * Shows one photo in a full-screen dialog with three parts: a header with close, name, position
 * and share, a pinch-zoomable image area, and a footer with previous and next buttons. Gestures on
 * the image box update zoom and offset state, and the image's graphics layer reads that state to
 * scale and move the picture. The box's measured size sets how far panning may go. The caller owns
 * navigation and sharing through callbacks and passes in index and total.
 */
package ke.co.pichalite

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

@Composable
fun PhotoPreviewDialog(
    photo: Photo,
    index: Int,
    total: Int,
    dismiss: () -> Unit,
    previous: () -> Unit,
    next: () -> Unit,
    share: () -> Unit,
) {
    // Keyed on photo.id, so moving to another photo starts unzoomed and centred.
    var zoom by remember(photo.id) { mutableFloatStateOf(1f) }
    var offset by remember(photo.id) { mutableStateOf(Offset.Zero) }
    // Not keyed, so the last measured box size carries over between photos until onSizeChanged
    // reports again.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on both id and preview, so a new model clears an earlier load error before its own
    // request reports back.
    var unavailable by remember(photo.id, photo.preview) { mutableStateOf(false) }
    // Rotation is ignored. Each gesture multiplies zoom by its scale change, held between 1 and 5.
    val transform = rememberTransformableState { change, pan, _ ->
        zoom = (zoom * change).coerceIn(1f, 5f)
        // Keep the zoomed image from being panned past the viewport edges.
        val limitX = viewport.width * (zoom - 1f) / 2f
        // The limits use the already-updated zoom. For a 1000-pixel-wide box at zoom 3, the image
        // draws 3000 wide and overhangs 1000 on each side, so offset.x stays within ±1000. At zoom
        // 1 both limits are 0 and panning is locked.
        val limitY = viewport.height * (zoom - 1f) / 2f
        offset = Offset(
            (offset.x + pan.x).coerceIn(-limitX, limitX),
            (offset.y + pan.y).coerceIn(-limitY, limitY),
        )
    }

    // Turning off the platform default width lets the dialog fill the screen. Back presses and
    // outside taps call dismiss.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF11181C))
                .safeDrawingPadding()
                .testTag("photo_preview"),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = dismiss) { CloseIcon() }
                Column(modifier = Modifier.weight(1f)) {
                    Text(photo.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // index is zero-based, so the first of 12 photos reads "1 of 12".
                    Text("${index + 1} of $total", color = Color.LightGray, fontSize = 12.sp)
                }
                // The share button appears only when status is exactly "ready".
                if (photo.status == "ready") IconButton(onClick = share) { ShareIcon() }
            }

            // onSizeChanged sits before transformable, so the measured viewport is the same box
            // that receives the gestures and clips the zoomed image.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { viewport = it }
                    .clipToBounds()
                    .transformable(transform),
                contentAlignment = Alignment.Center,
            ) {
                // graphicsLayer changes only drawing, not layout. Scaling happens around the
                // centre by default, which matches the symmetric pan limits.
                AsyncImage(
                    model = photo.preview,
                    contentDescription = "Full photo: ${photo.name}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = zoom
                            scaleY = zoom
                            translationX = offset.x
                            translationY = offset.y
                        },
                    onSuccess = { unavailable = false },
                    onError = { unavailable = true },
                )
                // The notice is drawn over the image area, centred by the box. It disappears once
                // a later load succeeds.
                if (unavailable) {
                    Text(
                        "This photo is no longer available.\nIt may have been moved or deleted.",
                        color = Color.LightGray,
                        modifier = Modifier.padding(24.dp),
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Disabled on the first photo. PreviousIcon gets the same index, so its grey tint
                // matches the disabled state.
                IconButton(onClick = previous, enabled = index > 0) { PreviousIcon(index) }
                Text("Pinch to zoom", color = Color.LightGray, fontSize = 12.sp)
                // Enabled only while another photo follows. When total is 0 or index is the last
                // position, it stays disabled.
                IconButton(onClick = next, enabled = index + 1 < total) { NextIcon(index, total) }
            }
        }
    }
}

/**
 * A white close icon, labelled for accessibility.
 */
@Composable
fun CloseIcon() {
    Icon(Icons.Outlined.Close, contentDescription = "Close preview", tint = Color.White)
}

/**
 * A white share icon, labelled for accessibility.
 */
@Composable
fun ShareIcon() {
    Icon(Icons.Outlined.IosShare, contentDescription = "Share photo", tint = Color.White)
}

// The arrows dim at the ends of the list, where their buttons are disabled.
@Composable
fun PreviousIcon(index: Int) {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Previous photo",
        tint = if (index > 0) Color.White else Color.Gray,
    )
}

/**
 * Greys out under the same index + 1 < total test that disables the next button.
 */
@Composable
fun NextIcon(index: Int, total: Int) {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowForward,
        contentDescription = "Next photo",
        tint = if (index + 1 < total) Color.White else Color.Gray,
    )
}
