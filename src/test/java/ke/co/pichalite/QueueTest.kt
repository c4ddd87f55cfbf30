package ke.co.pichalite

import android.graphics.Bitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class QueueTest {
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun addedPhotosAreCompressedToLighterJpegs() {
        StandInPhone()
        // A PNG input goes through the same path and must also come out lighter.
        rule.addPhotos(document("a.jpg"), document("b.jpg"), document("c.png", Bitmap.CompressFormat.PNG))
        rule.onNodeWithText("3 photos imported.").assertExists()
        assertEquals(3, rule.model.state.completed)
        // One "% lighter" label for each finished photo.
        rule.onAllNodesWithText("% lighter", substring = true).assertCountEquals(3)
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("3 photos imported.").assertDoesNotExist()
    }

    @Test
    fun anUnreadablePhotoFailsAndItsRetryProcessesItAgain() {
        StandInPhone()
        val notes = document("notes.jpg").also { documentFile("notes.jpg").writeText("not a picture") }
        rule.addPhotos(notes)
        rule.onNodeWithText("Could not process · tap retry").assertExists()
        rule.onNodeWithText("This file is not a readable image.").assertExists()
        // The queued copy is made readable, so the retry can finish it.
        document("fixed.jpg")
        // The failed photo keeps its inbox copy, so overwriting that file is what lets the retry
        // succeed.
        documentFile("fixed.jpg").copyTo(File(rule.model.state.photos.single().input), overwrite = true)
        rule.onNodeWithContentDescription("Retry notes.jpg").performClick()
        rule.waitFor { rule.model.state.completed == 1 }
    }

    @Test
    fun aPausedQueueWaitsOnItsPagesUntilResumed() {
        StandInPhone()
        rule.addPhotos(document("first.jpg"))
        // The pause comes after first.jpg has finished, so only the later 24 wait.
        rule.onNodeWithText("Pause queue").performScrollTo().performClick()
        rule.waitFor { rule.model.state.paused }
        rule.onNodeWithText("Add photos").performScrollTo().performClick()
        rule.choose((2..25).map { document("p$it.jpg") })
        // Both conditions are needed: the import must have ended and all 25 rows must exist.
        rule.waitFor { !rule.model.importing && rule.model.state.photos.size == 25 }
        assertEquals(24, rule.model.state.pending)
        // The Ready tab counts the finished photo out of every photo in the queue.
        rule.onNodeWithText("Ready").performClick()
        rule.scrollTo("1 of 25 photos ready")
        rule.onNodeWithText("Studio").performClick()
        rule.scrollTo("Page 1 of 3")
        // 25 photos span 3 pages. Page 1 shows 9 paused rows.
        rule.onAllNodesWithText("Paused · safely in your queue").assertCountEquals(9)
        rule.onNodeWithText("Next page").performScrollTo().performClick()
        rule.scrollTo("Page 2 of 3")
        rule.onNodeWithText("Next page").performScrollTo().performClick()
        rule.scrollTo("Page 3 of 3")
        // Next page is disabled on the last page.
        rule.onNodeWithText("Next page").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Previous page").performClick()
        rule.scrollTo("Page 2 of 3")
        rule.onNodeWithText("Resume queue").performScrollTo().performClick()
        rule.waitFor { rule.model.state.completed == 25 }
    }
}
