/*
 * Follows one photo through PhotoBackupStore's stages: NOT_SENT until recordHandoff gives SENT,
 * confirmBackup before any handoff throws with a message, and a confirmation followed by another
 * handoff stays USER_VERIFIED.
 */
package ke.co.pichalite

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoBackupStoreTest {
    @Test
    fun theReviewFollowsTheExactCopyThatWasSent() {
        val app = RuntimeEnvironment.getApplication()
        val output = File(app.filesDir, "a.jpg").apply { writeBytes(ByteArray(100) { 1 }) }
        val photo = Photo("a", "a.jpg", "/in/a.jpg", 500, output.path, 100, "ready", null)
        val store = PhotoBackupStore(app)
        assertEquals(BackupStage.NOT_SENT, store.stage(photo))
        // Confirming before any handoff is rejected with a message that tells the user what to do
        // first.
        val early = assertThrows(IllegalStateException::class.java) { store.confirmBackup(photo) }
        assertEquals("Send the lighter copy to Google Photos first", early.message)
        store.recordHandoff(photo)
        assertEquals(BackupStage.SENT, store.stage(photo))
        store.confirmBackup(photo)
        // A handoff after confirmation does not demote the photo; it stays USER_VERIFIED.
        store.recordHandoff(photo)
        assertEquals(BackupStage.USER_VERIFIED, store.stage(photo))
        // Rewriting the output with different content and size resets the stage to NOT_SENT,
        // because the stage follows the exact copy that was handed off.
        output.writeBytes(ByteArray(90) { 2 })
        assertEquals(BackupStage.NOT_SENT, store.stage(photo.copy(outputBytes = 90)))
    }
}
