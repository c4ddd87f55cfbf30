package ke.co.pichalite

import android.graphics.Bitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class QueueTest {
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun addedPhotosAreCompressedToLighterJpegs() {
        StandInPhone()
        rule.addPhotos(document("a.jpg"), document("b.jpg"), document("c.png", Bitmap.CompressFormat.PNG))
        rule.onNodeWithText("3 photos imported.").assertExists()
        assertEquals(3, rule.model.state.completed)
        rule.model.state.photos.forEach { println("PHOTO ${it.name} ${it.inputBytes} ${it.outputBytes}") }
        rule.onAllNodesWithText("% lighter", substring = true).assertCountEquals(3)
    }
}
