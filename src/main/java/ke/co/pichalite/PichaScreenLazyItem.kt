/*
 * Draws one card in a lazy list for acting on the photos the user has selected: a header with the
 * selection count and select-all and clear actions, a share button, and a section of export
 * targets that can be shown or hidden. The selected list, the model, the share callback, the
 * toggle state and the folder launcher all come from the caller. Every button is disabled while
 * model.working is true, and a progress bar appears under the same condition.
 */
package ke.co.pichalite

import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The count and whether the share and export controls appear are taken from selected, not read
 * back from the model.
 */
class PichaScreenLazyItem(
    private val selected: List<Photo>,
    private val model: PhotoModel,
    private val onBatchShare: (List<Photo>) -> Unit,
    private val showExports: MutableState<Boolean>,
    private val folder: ManagedActivityResultLauncher<Uri?, Uri?>,
) {

    /**
     * Declared on LazyItemScope, so it can only be called inside a lazy list item's content
     * lambda.
     */
    @Composable
    fun LazyItemScope.Content() {

        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF1EAD9)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${selected.size} selected",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )

                TextButton(
                    { model.selectAll() },
                    enabled = !model.working,
                ) { Text("Select all") }

                TextButton(
                    onClick = { model.clearSelection() },
                    enabled = !model.working,
                ) { Text("Clear") }
            }

            // With zero photos selected, only the header row is drawn, because this row and the
            // block at 83 are both skipped.
            if (selected.isNotEmpty()) Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    {
                        // Hands over the same list whose size is shown in the header.
                        onBatchShare(selected)
                    },
                    Modifier.weight(1f),
                    enabled = !model.working,
                ) { Text("Share") }
            }

            if (selected.isNotEmpty()) {
                TextButton(
                    { showExports.value = !showExports.value },
                    enabled = !model.working,
                ) {
                    ExportsToggleLabel(showExports)
                }

                if (showExports.value)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Below API 29 the Gallery button is left out, so this button, the only
                        // weighted child, fills the whole row.
                        OutlinedButton(
                            { folder.launch(null) },
                            Modifier.weight(1f),
                            enabled = !model.working,
                        ) { Text("App folder") }
                        // Saving to the gallery is offered only on API 29+.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            OutlinedButton(
                                { model.saveToGallery() },
                                Modifier.weight(1f),
                                enabled = !model.working,
                            ) { Text("Gallery") }
                    }

                // This sits inside the non-empty branch, so a busy model with nothing selected
                // shows no progress bar, though the header buttons stay disabled.
                if (model.working) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Working on selected photos…", fontSize = 12.sp)
                }
            }
        }
    }
}
