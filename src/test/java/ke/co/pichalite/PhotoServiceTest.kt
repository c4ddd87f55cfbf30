/*
 * Checks that PhotoService stays in the foreground while an import is marked active, stops itself
 * within a few polls once it is not, and clears running when it is destroyed.
 */
package ke.co.pichalite

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoServiceTest {
    @get:Rule
    val runtime = RuntimeReset()

    /**
     * Each step moves the main looper's clock on 100 ms, so ten steps cover one poll delay. The
     * short real sleep gives work on other threads time to run.
     */
    private fun idle(seconds: Long) = repeat(seconds.toInt() * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    @Test
    fun theServiceStaysInTheForegroundWhileAnImportRunsThenStopsItself() {
        // Set before create, so the first snapshot of an empty queue does not end the poll loop.
        PhotoService.setImportActive(true)
        val controller = Robolectric.buildService(PhotoService::class.java).create()
        val service = shadowOf(controller.get())
        assertTrue(PhotoService.running)
        assertNotNull(service.lastForegroundNotification)
        idle(3)
        // Three seconds of polling with the import still active must not stop the service.
        assertFalse(service.isStoppedBySelf)
        PhotoService.setImportActive(false)
        idle(3)
        // Once the flag is cleared, the next poll sees nothing pending and calls stopSelf.
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        assertFalse(PhotoService.running)
    }
}
