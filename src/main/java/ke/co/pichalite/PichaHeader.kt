/*
 * Draws the header row of a lazy list: on the left, an orange rounded badge with an icon and a
 * two-tone "picha"/"lite" wordmark; on the right, a green on-device label and a help button. The
 * header reads no state and only calls back into the model when help is tapped.
 */
package ke.co.pichalite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.FilterHdr
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As an extension on LazyItemScope, this can only be called inside a lazy list's item content.
 */
@Composable
internal fun LazyItemScope.PichaHeader(model: PhotoModel) {
    // SpaceBetween with full width pushes the two inner groups to opposite edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The clip comes before the background so the orange fill takes the rounded shape;
            // reversed, the fill would stay square.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Orange),
                contentAlignment = Alignment.Center,
            ) {
                // The null description marks this icon as decorative. A 23dp icon centred in the
                // 36dp badge leaves 6.5dp on each side.
                Icon(
                    imageVector = Icons.Outlined.FilterHdr,
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = Color.White
                )
            }
            Spacer(Modifier.width(9.dp))
            Text(
                text = "picha",
                fontSize = 25.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1).sp,
            )
            // With no spacer between the two texts and -1sp tracking, they read as one word, with
            // only "lite" tinted.
            Text(
                text = "lite",
                color = Orange,
                fontSize = 25.sp,
                letterSpacing = (-1).sp,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "●  ON-DEVICE",
                color = Green,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // The help button replays the onboarding on the model.
            IconButton(onClick = model::replayOnboarding, modifier = Modifier.size(40.dp)) {
                // Unlike the badge icon, this one has a description so screen readers can announce
                // the button.
                Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = "Help", tint = Muted)
            }
        }
    }
}
