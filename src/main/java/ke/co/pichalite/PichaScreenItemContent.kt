/*
 * Lays out the intro item as one left-aligned column: stacked headline texts, a filled compress
 * button, an outlined add-photos button and a centered formats caption. Both buttons share one
 * enabled flag derived from the model's importing and working states. Their clicks go straight to
 * the caller's lambdas without touching the model here.
 */
package ke.co.pichalite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Intro item of the photo list: headline copy plus the compress and add-photos buttons.
@Composable
fun LazyItemScope.PichaScreenItemContent(model: PhotoModel, compressLocal: () -> Unit, addPhotos: () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("MAKE ROOM FOR MORE", color = Orange, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(12.dp))
        Text("Your photos.\nLighter.", fontSize = 48.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 49.sp, letterSpacing = (-2).sp)
        Spacer(Modifier.height(12.dp))
        Text("Less data to send. More space to keep.\nPrepare a whole batch, right on your phone.", color = Muted, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(21.dp))
        // Either flag blocks both buttons: importing=false with working=true still gives
        // enabled=false, so neither button can be pressed again until the model clears both flags.
        val enabled = !model.importing && !model.working
        Button(onClick = compressLocal, enabled = enabled, modifier = Modifier.fillMaxWidth().height(55.dp), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = Ink)) {
            Icon(Icons.Outlined.AddPhotoAlternate, null, Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
            // Only importing changes the label, so while just working is true the button is
            // disabled yet still reads "Compress local photos".
            Text(
                if (model.importing) "Importing your photos…" else "Compress local photos",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Uses the same enabled flag and corner shape as the compress button but is 50dp tall
        // against its 55dp.
        OutlinedButton(
            onClick = addPhotos,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text("Add photos")
        }
        Spacer(Modifier.height(10.dp))
        // align here is the ColumnScope modifier, so it centers only this caption while every
        // other child keeps the column's Alignment.Start.
        Text("JPEG, PNG & WebP", color = Muted, fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}
