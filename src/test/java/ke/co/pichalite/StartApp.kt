package ke.co.pichalite

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start, not a test (surefire's default names leave it out): MainActivity under Robolectric
 * with the stand-ins from stubs/ registered. Prints the texts on the screen and writes a
 * screenshot of the activity's window.
 * Run: mvn -q test -Dtest=StartApp [-Dshot=target/screenshots/start.png]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StandInPhone()
        // Waits for the loaded state, so the printed texts and the screenshot show it.
        rule.waitFor { rule.model.state.loaded }
        // The unmerged tree prints texts inside merged nodes, such as buttons, on their own lines.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> println("screen: " + node.config[SemanticsProperties.Text].joinToString(" ")) }
        // Without -Dshot, the screenshot goes to the default path.
        val shot = File(System.getProperty("shot") ?: "target/screenshots/start.png").apply { parentFile?.mkdirs() }
        // Android's Bitmap.compress ignores the quality argument for PNG, which is lossless.
        shot.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${shot.absolutePath}")
    }
}
