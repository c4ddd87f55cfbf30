/*
 * Checks the Wrapped tab. With nothing finished it shows a waiting message. With finished photos
 * it shows four cards, browsed with arrows, the last of which gives the best reduction. One card
 * or all four can be shared as images, and a card file that cannot be written gives an error
 * message. exists runs the main looper until a text appears, or a content description matched by
 * substring.
 */
package ke.co.pichalite

import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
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
@Config(qualifiers = "w400dp-h1400dp")
class WrappedTest {
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun exists(text: String, description: Boolean = false) = rule.waitFor {
        (if (description) rule.onAllNodesWithContentDescription(text, substring = true) else rule.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun share(button: String): List<android.net.Uri> {
        rule.onNodeWithText(button).performScrollTo().performClick()
        return rule.shared()
    }

    @Test
    fun withNothingFinishedWrappedWaitsForTheFirstWin() {
        rule.onNodeWithText("Wrapped").performClick()
        exists("Your first little win is waiting.")
    }

    @Test
    fun finishedPhotosMakeFourCardsToBrowseAndShare() {
        StandInPhone()
        rule.addPhotos(document("a.jpg"), document("b.jpg"), document("c.jpg"))
        rule.onNodeWithText("Wrapped").performClick()
        exists("3 photos finished", description = true)
        rule.onNodeWithText("→").performClick()
        exists("2 of 4 · Swipe to explore")
        // The expected percent comes from the model's live state through the same WrappedStats
        // code, so the check holds whatever the noise pictures compress to.
        val best = WrappedStats.from(rule.model.state).bestReductionPercent
        rule.onNodeWithText("←").performClick()
        exists("1 of 4 · Swipe to explore")
        // Three steps forward from card 1 reach card 4, the best-reduction card.
        repeat(3) { rule.onNodeWithText("→").performClick() }
        exists("Best single-photo reduction $best%", description = true)
        val card = bytes(share("Share this card").single())
        val image = BitmapFactory.decodeByteArray(card, 0, card.size)
        // A shared card must decode to a 1080 by 1920 bitmap.
        assertEquals(1080 to 1920, image.width to image.height)
        assertEquals(4, share("Share all four cards").size)
    }

    @Test
    fun aShareThatCannotBeWrittenSaysSo() {
        StandInPhone()
        rule.addPhotos(document("a.jpg"))
        // A plain file is put at cacheDir/wrapped, and the test expects it to stop the card from
        // being written.
        File(rule.activity.cacheDir, "wrapped").writeText("in the way")
        rule.onNodeWithText("Wrapped").performClick()
        rule.onNodeWithText("Share this card").performScrollTo().performClick()
        rule.waitFor { rule.model.messageIsError }
        // The error text held by the model must also be on screen.
        exists(rule.model.message!!)
    }
}
