/*
 * Drives the local compress-and-replace flow end to end through MainActivity under Robolectric.
 * The rules reset the runtime first and then launch the activity. compressLocal taps the button,
 * checks that a document chooser was started, returns the given uris with read, write and
 * persistable grants, and waits until every photo is imported and processed. Tests shadowed by
 * NoWriteGrantContext expect an Android approval prompt, which prompt captures and answer replies
 * to. failQueueSaves blocks queue saves to check that a release that could not be saved is
 * finished later.
 */
package ke.co.pichalite

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/**
 * A tall screen gives the panels room; steps still scroll to their target before clicking.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LocalFlowTest {
    /**
     * The rule with order 0 wraps the others, so the runtime is reset before the activity starts
     * and after it is torn down.
     */
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var phone: StandInPhone

    private fun compressLocal(vararg uris: Uri) {
        // A fresh phone for each flow, so the published and requested media of one test never
        // carry into another.
        phone = StandInPhone()
        rule.onNodeWithText("Compress local photos").performScrollTo().performClick()
        // Peeks at the intent the chooser contract started, without consuming it.
        val chooser = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.action)
        rule.choose(
            uris.toList(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        )
        // All three must hold together: importing has ended, every uri has become a photo, and
        // nothing is pending.
        rule.waitFor { !rule.model.importing && rule.model.state.photos.size == uris.size && rule.model.state.pending == 0 }
    }

    private fun prompt(after: ShadowActivity.IntentSenderRequest? = null): ShadowActivity.IntentSenderRequest {
        // Waits for a request that differs by identity from after, so the prompt shown after a
        // retry is not mistaken for the one already declined.
        rule.waitFor { shadowOf(rule.activity).lastIntentSenderRequest.let { it != null && it !== after } }
        return shadowOf(rule.activity).lastIntentSenderRequest
    }

    private fun answer(prompt: ShadowActivity.IntentSenderRequest, allow: Boolean) {
        // The grant is put in place before the result is dispatched, so the flow that handles the
        // result finds the write allowed.
        if (allow) phone.media.allowRequested()
        rule.activity.activityResultRegistry.dispatchResult(
            prompt.requestCode,
            if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            null,
        )
    }

    /** Makes the queue's saves fail, as on a full disk, until the returned call lets them through. */
    private fun failQueueSaves(): () -> Unit {
        // A directory at queue.json.tmp makes the runtime's save fail on writeText. Deleting the
        // empty directory lets saves work again.
        val next = File(RuntimeGateway.root(rule.activity), "queue.json.tmp").apply { mkdirs() }
        return { next.delete() }
    }

    /** The release that could not be saved is reported; once saves work, a later pass finishes it. */
    private fun finishedOnceTheQueueSaves(allowSaves: () -> Unit) {
        // Waits for the model's message that names the failed finish_local_export action.
        rule.waitFor { rule.model.message?.startsWith("finish_local_export: ") == true }
        // The original is already gone even though the queue could not record the release.
        assertFalse(documentFile("one.jpg").exists())
        allowSaves()
        rule.waitFor { rule.model.localFiles.cacheReleased(rule.model.state.photos.single()) }
    }

    /**
     * Opens the Ready screen and the replacement details, then scrolls until the given status text
     * is on screen.
     */
    private fun details(status: String) {
        rule.onNodeWithText("Ready").performClick()
        rule.onNodeWithText("Replacement details").performClick()
        rule.scrollTo(status)
    }

    @Test
    fun easySavePutsSmallerCopiesInTheGalleryAndReplacesTheOriginals() {
        compressLocal(document("one.jpg"), document("two.jpg"))
        // With the write grant given at choose time, no prompt is needed and both photos are
        // replaced directly.
        rule.waitFor { rule.model.localUi.replaced == 2 && rule.model.state.photos.all { it.savedUri != null } }
        assertFalse(documentFile("one.jpg").exists() || documentFile("two.jpg").exists())
        assertEquals(2, phone.media.published().size)
        val photos = rule.model.state.photos
        // reclaimedBytes equals the sum of input minus output bytes, because each
        // finish_local_export adds that photo's reduction once.
        assertEquals(photos.sumOf { it.inputBytes - it.outputBytes!! }, rule.model.state.reclaimedBytes)
        assertTrue(photos.all { it.output == null && it.preview.toString().startsWith("content://media/") })
        details("2 replaced")
    }

    @Test
    @Config(shadows = [NoWriteGrantContext::class])
    fun androidAsksOnceForBothAndApprovalReplacesThem() {
        compressLocal(document("one.jpg"), document("two.jpg"))
        val request = prompt()
        // One prompt covers both photos: both uris are in the single request.
        assertEquals(2, phone.media.requested.size)
        // Before approval, the original is still in place.
        assertTrue(documentFile("one.jpg").exists())
        answer(request, allow = true)
        rule.waitFor { rule.model.localUi.replaced == 2 }
        assertFalse(documentFile("one.jpg").exists() || documentFile("two.jpg").exists())
    }

    @Test
    @Config(shadows = [NoWriteGrantContext::class])
    fun aDeclinedPromptKeepsTheOriginalUntilItsRetryIsAllowed() {
        compressLocal(document("one.jpg"))
        val declined = prompt()
        answer(declined, allow = false)
        // A declined prompt counts the photo as needing attention and keeps its original.
        rule.waitFor { rule.model.localUi.attention == 1 }
        assertTrue(documentFile("one.jpg").exists())
        details("Retained · replacement permission declined")
        // "Correct orientation again" is the label of the replacement retry action shown for this
        // photo.
        rule.onNodeWithText("Correct orientation again").performClick()
        answer(prompt(after = declined), allow = true)
        rule.waitFor { rule.model.localUi.replaced == 1 }
        assertFalse(documentFile("one.jpg").exists())
    }

    @Test
    @Config(shadows = [NoWriteGrantContext::class])
    fun anApprovalWhoseReleaseFailsIsFinishedOnALaterPass() {
        compressLocal(document("one.jpg"))
        val request = prompt()
        val allowSaves = failQueueSaves()
        answer(request, allow = true)
        finishedOnceTheQueueSaves(allowSaves)
    }

    @Test
    @Config(shadows = [NoWriteGrantContext::class])
    fun aRetryWhoseReleaseFailsIsFinishedOnALaterPass() {
        compressLocal(document("one.jpg"))
        answer(prompt(), allow = false)
        details("Retained · replacement permission declined")
        // Android has allowed the write since, so the retry replaces the original at once.
        phone.media.allowRequested()
        val allowSaves = failQueueSaves()
        rule.onNodeWithText("Correct orientation again").performClick()
        finishedOnceTheQueueSaves(allowSaves)
    }

    @Test
    fun aPhotoThatGrowsOnCompressionKeepsItsOriginal() {
        // A plain flat PNG compresses smaller than the same image as a JPEG, so the JPEG copy
        // would be larger; the original is kept and nothing is published.
        compressLocal(document("flat.png", Bitmap.CompressFormat.PNG, plain = true))
        rule.waitFor { rule.model.localUi.retained == 1 }
        assertTrue(documentFile("flat.png").exists())
        assertTrue(phone.media.published().isEmpty())
        details("Retained")
    }
}
