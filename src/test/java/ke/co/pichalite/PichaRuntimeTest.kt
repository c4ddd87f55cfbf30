/*
 * Drives the photo queue through RuntimeGateway under Robolectric. Each request is a JSON object
 * with an action name and fields, sent under runBlocking, and the reply is a JSON object. Refused
 * requests surface as an IllegalStateException whose message starts with the action name. Helpers
 * put a file into the root's inbox folder and import it, read one job out of the snapshot's jobs
 * array by id, and poll until a job reaches a status. RuntimeReset stops the gateway and wipes the
 * files around each test, so no queue state carries over.
 */
package ke.co.pichalite

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PichaRuntimeTest {
    @get:Rule
    val runtime = RuntimeReset()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fields go into the request in the order given; a repeated key replaces the earlier one, as
     * JSONObject.put does.
     */
    private fun call(action: String, vararg values: Pair<String, Any>): JSONObject = runBlocking {
        val request = JSONObject().put("action", action)
        values.forEach { (key, value) -> request.put(key, value) }
        RuntimeGateway.call(app, request)
    }

    /** Puts a picture (or any text) into the inbox and queues it. */
    private fun import(name: String, text: String? = null, local: Boolean = false): String {
        val input = File(RuntimeGateway.root(app), "inbox/$name").apply { parentFile?.mkdirs() }
        // With no text, document() makes a fresh noise picture and its file is copied in; copyTo
        // refuses an existing target, so each name can be imported only once per test.
        if (text == null) documentFile(name).also { document(name) }.copyTo(input) else input.writeText(text)
        return call("import", "input" to input.path, "name" to name, "local" to local).getString("id")
    }

    private fun job(id: String): JSONObject {
        val jobs = call("snapshot").getJSONArray("jobs")
        // single throws when no job, or more than one job, has the id.
        return List(jobs.length()) { jobs.getJSONObject(it) }.single { it.getString("id") == id }
    }

    private fun waitFor(id: String, status: String): JSONObject {
        // Polls the snapshot every 50 ms for up to 30 s; after the deadline, check throws an
        // IllegalStateException naming the job and the status.
        val until = System.currentTimeMillis() + 30_000
        while (job(id).getString("status") != status) {
            check(System.currentTimeMillis() < until) { "$id never became $status" }
            Thread.sleep(50)
        }
        return job(id)
    }

    @Test
    fun aPausedQueueTakesNoWorkUntilResumed() {
        call("pause", "paused" to true)
        val id = import("a.jpg")
        // Half a second gives a running queue time to pick the job up, so a job still queued
        // afterwards shows that the pause holds.
        Thread.sleep(500)
        assertEquals("queued", job(id).getString("status"))
        assertEquals(1, call("snapshot").getInt("pending"))
        call("pause", "paused" to false)
        val ready = waitFor(id, "ready")
        assertEquals(File(ready.getString("output")).length(), ready.getLong("output_bytes"))
        val snapshot = call("snapshot")
        // saved_bytes is input minus output of the one finished job, e.g. 50 000 bytes compressed
        // to 20 000 gives 30 000.
        assertEquals(ready.getLong("input_bytes") - ready.getLong("output_bytes"), snapshot.getLong("saved_bytes"))
        assertEquals(1, snapshot.getInt("completed"))
        // The import was not local, so easy_save is expected to be false.
        assertFalse(snapshot.getBoolean("easy_save"))
    }

    @Test
    fun anUnreadableInputFailsAndOnlyAFailedJobIsRetried() {
        val id = import("notes.jpg", text = "not a picture")
        assertEquals("This file is not a readable image.", waitFor(id, "failed").getString("error"))
        val ready = import("a.jpg")
        waitFor(ready, "ready")
        // A job that is already ready cannot be retried.
        assertThrows(IllegalStateException::class.java) { call("retry", "id" to ready) }
        // Pausing first stops the retried job from being taken before its status and error are
        // read.
        call("pause", "paused" to true)
        call("retry", "id" to id)
        assertTrue(job(id).isNull("error"))
        assertEquals("queued", job(id).getString("status"))
    }

    @Test
    fun finishingALocalExportFreesTheOutputOnce() {
        val id = import("a.jpg", local = true)
        val ready = waitFor(id, "ready")
        assertTrue(call("snapshot").getBoolean("easy_save"))
        call("finish_local_export", "id" to id, "destination" to "content://media/external/images/media/7")
        // The same finish is sent a second time, and its reply is the one checked: output stays
        // freed, and reclaimed_bytes still equals input minus output.
        val reply = call("finish_local_export", "id" to id, "destination" to "content://media/external/images/media/7")
        val finished = job(id)
        assertTrue(finished.isNull("output"))
        assertFalse(File(ready.getString("output")).exists())
        // output_bytes stays recorded after the output file is gone.
        assertEquals(ready.getLong("output_bytes"), finished.getLong("output_bytes"))
        assertEquals("content://media/external/images/media/7", finished.getString("saved_uri"))
        assertEquals(ready.getLong("input_bytes") - ready.getLong("output_bytes"), reply.getLong("reclaimed_bytes"))
    }

    @Test
    fun theQueueSurvivesARestartAndInterruptedWorkIsQueuedAgain() {
        call("pause", "paused" to true)
        val id = import("a.jpg")
        // After stop, queue.json on disk holds the job, and the next call below loads the queue
        // from it.
        runBlocking { RuntimeGateway.stop() }
        // As if the process had died while the photo was being compressed.
        val saved = File(RuntimeGateway.root(app), "queue.json")
        // Every "queued" in the saved JSON becomes "processing", so the reload must turn the
        // interrupted job back into a queued one.
        saved.writeText(saved.readText().replace("\"queued\"", "\"processing\""))
        val snapshot = call("snapshot")
        // The paused flag is also read back from the saved queue.
        assertTrue(snapshot.getBoolean("paused"))
        assertEquals("queued", job(id).getString("status"))
        assertEquals(1, snapshot.getInt("total"))
    }

    @Test
    fun badRequestsAreRefusedWithTheirReason() {
        // The file lies in filesDir but outside the inbox, so import must refuse it.
        val outside = File(app.filesDir, "elsewhere.jpg").apply { writeText("x") }
        // Each pair is a request and the exact message it must fail with: the action name, a
        // colon, then the reason.
        val failures = listOf(
            { call("dance") } to "dance: Unknown action dance",
            { call("retry", "id" to "nobody") } to "retry: Unknown photo nobody",
            { call("import", "input" to outside.path, "name" to "x") } to "import: The input must be a file in the inbox",
        )
        failures.forEach { (request, reason) ->
            assertEquals(reason, assertThrows(IllegalStateException::class.java) { request() }.message)
        }
    }
}
