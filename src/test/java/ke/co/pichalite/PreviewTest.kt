/*
 * Checks the full-screen preview opened from the photo list. It steps through photos with a
 * position label, shares the output that is shown, and closes. It also checks what the preview
 * shows for a photo that failed and for one whose output was deleted. RuntimeReset (order 0) runs
 * before the compose rule (order 1), so files are cleared before MainActivity starts. inPreview
 * matches text only inside the node tagged photo_preview, so list rows with the same name do not
 * count.
 */
package ke.co.pichalite

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun inPreview(text: String) =
        rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("photo_preview")))

    @Test
    fun previewWalksTheListSharesAndCloses() {
        StandInPhone()
        rule.addPhotos(document("a.jpg"), document("b.jpg"), document("c.jpg"))
        // The second photo in the model's order is the one opened, so its label must read 2 of 3.
        val second = rule.model.state.photos[1]
        rule.onNodeWithText("Ready").performClick()
        rule.scrollTo(second.name)
        // The name can appear in more than one node; the first match is clicked.
        rule.onAllNodesWithText(second.name).onFirst().performClick()
        inPreview(second.name).assertExists()
        inPreview("2 of 3").assertExists()
        rule.onNodeWithContentDescription("Share photo").performClick()
        // The shared stream must carry exactly the bytes of the compressed output file.
        assertArrayEquals(File(second.output!!).readBytes(), bytes(rule.shared().single()))
        rule.onNodeWithContentDescription("Next photo").performClick()
        inPreview("3 of 3").assertExists()
        // At the last photo, Next is disabled rather than wrapping round to the first.
        rule.onNodeWithContentDescription("Next photo").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Previous photo").performClick()
        rule.onNodeWithContentDescription("Previous photo").performClick()
        inPreview("1 of 3").assertExists()
        rule.onNodeWithContentDescription("Previous photo").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Next photo").assertIsEnabled()
        rule.onNodeWithContentDescription("Close preview").performClick()
        rule.onNodeWithTag("photo_preview").assertDoesNotExist()
    }

    @Test
    fun onlyAReadyPhotoSharesAndAMissingOneSaysSo() {
        StandInPhone()
        // The uri is made first, and then its file is overwritten with text, so this import cannot
        // be decoded and fails.
        val notes = document("notes.jpg").also { documentFile("notes.jpg").writeText("not a picture") }
        rule.addPhotos(document("gone.jpg"), notes)
        // Deleting gone.jpg's output after compression leaves a finished photo whose file is
        // missing.
        File(rule.model.state.photos.first { it.name == "gone.jpg" }.output!!).delete()
        rule.scrollTo("notes.jpg")
        rule.onNodeWithText("notes.jpg").performClick()
        // The preview of a failed photo offers no share button.
        rule.onNodeWithContentDescription("Share photo").assertDoesNotExist()
        rule.onNodeWithContentDescription("Close preview").performClick()
        rule.scrollTo("gone.jpg")
        rule.onNodeWithText("gone.jpg").performClick()
        // The missing-file message may show up only after the preview loads, so the main looper is
        // run until it appears.
        rule.waitFor {
            rule.onAllNodesWithText("This photo is no longer available.", substring = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
