package ke.co.pichalite

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A picture in the stand-in documents folder, returned as its document uri; a plain one stays tiny. */
fun document(name: String, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, plain: Boolean = false): Uri {
    val folder = File(RuntimeEnvironment.getApplication().cacheDir, "test-documents").apply { mkdirs() }
    val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    val random = Random(name.hashCode())
    // Noise, so a JPEG at full quality or a PNG shrinks on compression.
    if (plain) bitmap.eraseColor(Color.GRAY) else for (x in 0 until 240) for (y in 0 until 240) {
        bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
    }
    File(folder, name).outputStream().use { bitmap.compress(format, 100, it) }
    return DocumentsContract.buildDocumentUri(StandInPhone.DOCUMENTS, name)
}

/** Runs the main looper (and its clock) until the condition holds. */
fun AndroidComposeTestRule<*, *>.waitFor(seconds: Long = 30, condition: () -> Boolean) {
    waitUntil(seconds * 1_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }
    waitForIdle()
}

/** Stops the photo queue after a test, so the next test starts it on its own files. */
class RuntimeReset : ExternalResource() {
    override fun after() {
        runBlocking { RuntimeGateway.stop() }
    }
}

val AndroidComposeTestRule<*, MainActivity>.model: PhotoModel
    get() = ViewModelProvider(activity)[PhotoModel::class.java]

/** Answers the photo picker or document chooser that the last tap opened with these uris. */
fun AndroidComposeTestRule<*, MainActivity>.choose(uris: List<Uri>, flags: Int = 0) {
    val shadow = shadowOf(activity)
    val request = checkNotNull(shadow.nextStartedActivityForResult) { "Nothing was opened" }
    val result = Intent().addFlags(flags)
    result.clipData = ClipData.newRawUri(null, uris.first()).also { clip ->
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, result)
}

/** Adds pictures through "Add photos" and waits until the queue has nothing pending. */
fun AndroidComposeTestRule<*, MainActivity>.addPhotos(vararg uris: Uri) {
    onNodeWithText("Add photos").performScrollTo().performClick()
    choose(uris.toList())
    waitFor { println("WAIT importing=${model.importing} n=${model.state.photos.size} pending=${model.state.pending} msg=${model.message}"); !model.importing && model.state.photos.size >= uris.size && model.state.pending == 0 }
}
