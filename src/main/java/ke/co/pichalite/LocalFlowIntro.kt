/*
 * Keeps one saved flag that records whether the user has seen the local-flow introduction, and
 * draws that introduction as a dialog. LocalFlowIntroStore reads the "completed" key from a
 * private preferences file, which is false until complete() stores true. LocalFlowIntro shows the
 * text and hands its button to done. Nothing in this code links the two: calling complete() when
 * done fires, and hiding the dialog, is up to the caller.
 */
package ke.co.pichalite

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** Remembers whether the user has been through the local-flow introduction. */
class LocalFlowIntroStore(context: Context) {
    private val prefs = context.getSharedPreferences("local_flow_intro", Context.MODE_PRIVATE)

    /**
     * Read from preferences on every access rather than cached, so it reflects a complete() call
     * made through any other store instance.
     */
    val completed: Boolean get() = prefs.getBoolean("completed", false)

    fun complete() {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so completed reads true right after this call.
        prefs.edit().putBoolean("completed", true).apply()
    }
}

/** The onboarding: how local compression and replacement work, and one button to go on. */
@Composable
fun LocalFlowIntro(done: () -> Unit) {
    // The dismiss handler is empty, so back presses and taps outside do not close the dialog; the
    // button's done is the only way out.
    Dialog(onDismissRequest = {}) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Paper)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("How PichaLite works", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text("Everything happens on your phone. Your photos are never uploaded.", color = Muted, fontSize = 14.sp)
            Text("Compress local photos: each one becomes a lighter JPEG, and its smaller copy is saved to Pictures/PichaLite in your Gallery.", color = Ink, fontSize = 14.sp)
            Text("Once the copy is saved and checked, the original is replaced. When Android asks first, you approve once for the whole batch; decline and the originals stay.", color = Ink, fontSize = 14.sp)
            Button(
                onClick = done,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Got it")
            }
        }
    }
}
