package ke.co.pichalite

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A picture in the stand-in documents folder, returned as its document uri; a plain one stays tiny. */
fun document(name: String, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, plain: Boolean = false): Uri {
    val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    // Seeded from the name, so the same name gives the same pixels on every run.
    val random = Random(name.hashCode())
    // Noise, so a JPEG at full quality or a PNG shrinks on compression.
    if (plain) bitmap.eraseColor(Color.GRAY) else for (x in 0 until 240) for (y in 0 until 240) {
        bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
    }
    // Written at quality 100, so the app's compression has room to shrink it.
    documentFile(name).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(format, 100, it) }
    return DocumentsContract.buildDocumentUri(StandInPhone.DOCUMENTS, name)
}

/** Where TestDocumentsProvider keeps a document. */
fun documentFile(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, "test-documents/$name")

/** Runs the main looper (and its clock) until the condition holds. */
fun AndroidComposeTestRule<*, *>.waitFor(seconds: Long = 60, condition: () -> Boolean) {
    // waitUntil takes milliseconds; the default of 60 s is 60_000.
    waitUntil(seconds * 1_000) {
        // Each poll moves the paused main looper and its clock 200 ms ahead. Delayed main-thread
        // work only runs when the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }
    // After the condition holds, waits for the UI to settle before the caller asserts.
    waitForIdle()
}

/** Stops the photo queue and clears the app's files around a test, so each test starts anew. */
class RuntimeReset : ExternalResource() {
    override fun before() {
        // AndroidViewModelFactory, Coil and FileProvider keep what the first test's Application
        // gave them in statics; a phone has one Application.
        Coil.reset()
        // The field is a private static of the library, reached by reflection. If it is renamed,
        // this throws NoSuchFieldException.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>)
            .clear()
        // Clears any leftovers from an earlier test before this one starts, not only after it.
        after()
    }

    override fun after() {
        // The runtime is stopped before its folders are deleted, so nothing writes during the
        // deletion.
        runBlocking { RuntimeGateway.stop() }
        val app = RuntimeEnvironment.getApplication()
        app.filesDir.deleteRecursively()
        app.cacheDir.deleteRecursively()
    }
}

val AndroidComposeTestRule<*, MainActivity>.model: PhotoModel
    get() = ViewModelProvider(activity)[PhotoModel::class.java]

/** Scrolls the screen's list to the node with this text; fails when there is none. */
fun AndroidComposeTestRule<*, *>.scrollTo(text: String) =
    onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

/** Answers the chooser that the last tap opened. */
fun AndroidComposeTestRule<*, MainActivity>.answer(result: Intent) {
    val shadow = shadowOf(activity)
    // Takes the pending request off the shadow; each chooser can be answered once.
    val request = checkNotNull(shadow.nextStartedActivityForResult) { "Nothing was opened" }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, result)
}

/** Answers the photo picker or document chooser that the last tap opened with these uris. */
fun AndroidComposeTestRule<*, MainActivity>.choose(uris: List<Uri>, flags: Int = 0) {
    val result = Intent().addFlags(flags)
    // uris.first() throws on an empty list, so at least one uri is required.
    result.clipData = ClipData.newRawUri(null, uris.first()).also { clip ->
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    }
    answer(result)
}

/** The streams of the share sheet that the last tap opened; other started screens are passed over. */
fun AndroidComposeTestRule<*, MainActivity>.shared(): List<Uri> {
    var chooser: Intent? = null
    waitFor {
        // Drains started activities until a chooser appears; those passed over are consumed and
        // gone.
        chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        chooser != null
    }
    val send = checkNotNull(chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
    // ACTION_SEND carries a single stream. Any other action here is read as a list of streams.
    return if (send.action == Intent.ACTION_SEND) {
        listOf(checkNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))
    } else {
        checkNotNull(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}

fun bytes(uri: Uri): ByteArray =
    checkNotNull(RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)).use { it.readBytes() }

/** Adds pictures through "Add photos" and waits until the queue has nothing pending. */
fun AndroidComposeTestRule<*, MainActivity>.addPhotos(vararg uris: Uri) {
    onNodeWithText("Add photos").performScrollTo().performClick()
    choose(uris.toList())
    // Uses >= because the queue may already hold photos from earlier adds.
    waitFor { !model.importing && model.state.photos.size >= uris.size && model.state.pending == 0 }
}
