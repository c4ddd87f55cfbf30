/*
 * Checks the first screen: the header texts, the three tabs with Studio selected, and the
 * onboarding. Onboarding shows on the first start, is stored as done after Got it, and comes back
 * through Help. RuntimeReset clears the files first, so each test is a first start.
 */
package ke.co.pichalite

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StartTest {
    @get:Rule(order = 0)
    val runtime = RuntimeReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheStudioTab() {
        rule.onNodeWithText("picha").assertExists()
        rule.onNodeWithText("●  ON-DEVICE").assertExists()
        rule.onNodeWithText("Compress local photos").assertExists()
        rule.onNodeWithText("Add photos").assertExists()
        rule.onNodeWithText("Studio").assertIsSelected()
        rule.onNodeWithText("Ready").assertExists()
        rule.onNodeWithText("Wrapped").assertExists()
    }

    @Test
    fun onboardingShowsOnFirstStartUntilDoneAndOnHelp() {
        rule.onNodeWithText("Got it").assertExists().performClick()
        rule.onNodeWithText("Got it").assertDoesNotExist()
        // A new start reads the stored answer.
        assertFalse(PhotoModel(rule.activity.application).showOnboarding)
        rule.onNodeWithContentDescription("Help").performClick()
        rule.onNodeWithText("Got it").assertExists()
    }
}
