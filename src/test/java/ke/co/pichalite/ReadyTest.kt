package ke.co.pichalite

import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ReadyTest {
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var phone: StandInPhone

    private fun readyTab(vararg names: String) {
        phone = StandInPhone()
        rule.addPhotos(*names.map { document(it) }.toTypedArray())
        rule.onNodeWithText("Ready").performClick()
    }

    /**
     * single throws unless exactly one photo has the name; output!! assumes that the photo has
     * finished.
     */
    private fun output(name: String) = File(rule.model.state.photos.single { it.name == name }.output!!)

    private fun selectFirst(count: Int) {
        // Clicks the first count toggleable nodes in tree order, scrolling each into view, then
        // checks the selected-count label.
        repeat(count) { index -> rule.onAllNodes(isToggleable())[index].performScrollTo().performClick() }
        rule.onNodeWithText("$count selected").assertExists()
    }

    @Test
    fun readyPhotosShareOneSelectedOrAll() {
        readyTab("a.jpg", "b.jpg", "c.jpg")
        // Each finished row shows a size change containing "KB →", so three matches mean three
        // finished photos.
        rule.onAllNodesWithText("KB →", substring = true).assertCountEquals(3)
        rule.scrollTo("a.jpg")
        rule.onNodeWithContentDescription("Share a.jpg").performClick()
        assertArrayEquals(output("a.jpg").readBytes(), bytes(rule.shared().single()))
        selectFirst(2)
        rule.onNodeWithText("Share").performScrollTo().performClick()
        // The selected photos are read from the model, because which two were toggled depends on
        // list order; comparing sets ignores the order of the shares.
        val chosen = rule.model.selectedPhotos.map { it.output!! }.toSet()
        assertEquals(chosen.map { File(it).readBytes().toList() }.toSet(), rule.shared().map { bytes(it).toList() }.toSet())
        rule.onNodeWithText("Select all").performScrollTo().performClick()
        rule.onNodeWithText("3 selected").assertExists()
        // Clear empties the selection; with nothing selected, the button reads Share all and
        // shares every ready photo.
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("0 selected").assertExists()
        rule.onNodeWithText("Share all").performScrollTo().performClick()
        assertEquals(3, rule.shared().size)
    }

    @Test
    fun theSelectionSavesToAChosenFolderAndToTheGallery() {
        readyTab("a.jpg", "b.jpg", "c.jpg")
        selectFirst(2)
        // Names already in the documents folder, the imported sources among them, are set aside so
        // that only newly saved files are compared.
        val before = documentFile("").list()!!.toSet()
        rule.onNodeWithText("Save selected…").performScrollTo().performClick()
        rule.onNodeWithText("App folder").performClick()
        rule.answer(Intent().setData(DocumentsContract.buildTreeDocumentUri(StandInPhone.DOCUMENTS, "root")))
        // Saving runs in the background; its summary message marks the end.
        rule.waitFor { rule.model.message == "2 of 2 saved." }
        val saved = documentFile("").listFiles()!!.filter { it.name !in before }
        val outputs = rule.model.selectedPhotos.map { File(it.output!!).readBytes().toList() }.toSet()
        assertEquals(outputs, saved.map { it.readBytes().toList() }.toSet())
        rule.onNodeWithText("Gallery").performClick()
        rule.waitFor { rule.model.message == "2 of 2 saved to Gallery." }
        assertEquals(outputs, phone.media.published().map { it.readBytes().toList() }.toSet())
    }

    @Test
    fun aFailingSaveNamesThePhotoAndWhy() {
        readyTab("a.jpg", "b.jpg")
        selectFirst(2)
        // Deleting a.jpg's output makes its save fail while b.jpg still saves.
        output("a.jpg").delete()
        rule.onNodeWithText("Save selected…").performScrollTo().performClick()
        rule.onNodeWithText("App folder").performClick()
        rule.answer(Intent().setData(DocumentsContract.buildTreeDocumentUri(StandInPhone.DOCUMENTS, "root")))
        // Waits for any message containing "saved", then checks the exact text: the count saved,
        // then each failed name with its reason.
        rule.waitFor { rule.model.message?.contains("saved") == true }
        assertEquals("1 of 2 saved. a.jpg: The finished copy is missing or changed", rule.model.message)
        assertTrue(rule.model.messageIsError)
    }

    @Test
    fun anEmptyReadyTabWaitsAndBackLeavesNothingSelected() {
        StandInPhone()
        rule.onNodeWithText("Ready").performClick()
        rule.onNodeWithText("Share completed photos here.").assertExists()
        rule.onNodeWithText("Studio").performClick()
        rule.addPhotos(document("a.jpg"))
        rule.onNodeWithText("Ready").performClick()
        selectFirst(1)
        rule.onNodeWithText("Back to Studio").performClick()
        rule.onNodeWithText("Studio").assertIsSelected()
        // Leaving through Back to Studio clears the selection and the earlier import message.
        assertTrue(rule.model.selectedPhotos.isEmpty())
        rule.onNodeWithText("1 photo imported.").assertDoesNotExist()
    }
}
