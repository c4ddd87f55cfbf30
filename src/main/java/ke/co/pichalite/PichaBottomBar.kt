/*
 * Draws a three-tab bottom navigation bar and leaves the selection to the caller. Each tab
 * compares its list index with selected to choose its colours. A tap only calls onSelect with that
 * index and changes nothing itself. The ready count affects nothing but the middle tab's badge.
 */
package ke.co.pichalite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selected is matched against indices 0 to 2, so any other value leaves every tab unhighlighted.
 */
@Composable
fun PichaBottomBar(selected: Int, ready: Int, onSelect: (Int) -> Unit) {
    // The outer box pads the bar clear of the system navigation bar before the rounded strip is
    // laid out inside it.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Paper)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
    ) {
        // Clip comes before background so the Ink fill takes the 20dp rounded shape; the 4dp
        // padding keeps tab highlights inset from its edge.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Ink)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // List order fixes the indices passed to onSelect (Studio 0, Ready 1, Wrapped 2), so
            // reordering it changes what callers receive and which tab carries the badge.
            listOf("Studio" to Icons.Outlined.PhotoLibrary, "Ready" to Icons.Outlined.CheckCircle, "Wrapped" to Icons.Outlined.AutoAwesome).forEachIndexed { index, (label, icon) ->
                val active = selected == index
                // weight(1f) splits the width equally among the three tabs; Role.Tab reports each
                // tab's selected state to accessibility, and heightIn keeps a 48dp minimum touch
                // height.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (active) Orange else Color.Transparent)
                        .selectable(selected = active, role = Role.Tab, onClick = { onSelect(index) })
                        .heightIn(min = 48.dp)
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                ) {
                    BadgedBox(badge = {
                        // Only the "Ready" tab shows a count of finished photos
                        if (index == 1 && ready > 0) {
                            // The badge carries its own spoken text: ready = 3 is read as "3
                            // finished photos".
                            Badge(
                                modifier = Modifier.semantics { contentDescription = "$ready finished photos" },
                                containerColor = Paper,
                                contentColor = Ink,
                            ) {
                                // Semantics are cleared so the bare number is not read out on top
                                // of the badge's description.
                                Text(
                                    ready.toString(),
                                    Modifier.clearAndSetSemantics {}.padding(horizontal = 3.dp),
                                    maxLines = 1,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                    lineHeight = 10.sp,
                                )
                            }
                        }
                    }) {
                        // The icon has no description because the label below names the tab; icon
                        // and label both turn white when active and light grey otherwise.
                        Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = if (active) Color.White else Color(0xFFD4D9D4))
                    }
                    Text(
                        label,
                        color = if (active) Color.White else Color(0xFFD4D9D4),
                        fontSize = 11.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        lineHeight = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
