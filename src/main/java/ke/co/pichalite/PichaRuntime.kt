/*
 * Holds the whole photo queue in memory and processes it on one worker thread. nativeStart loads
 * queue.json from the root and starts the worker. NativeJobs.nativeCall answers JSON requests
 * under the same lock, saves the queue and wakes the worker. The worker takes the first queued
 * job, marks it processing, compresses it outside the lock, then marks it ready or failed. A job's
 * status moves queued → processing → ready or failed. retry moves a failed job back to queued, and
 * load moves an interrupted processing job back to queued. Every change is followed by save().
 */
package ke.co.pichalite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The photo queue engine: one worker thread compresses queued images to JPEGs under the root,
 * and the queue is saved as JSON after every change so it survives a restart.
 */
object PichaRuntime {
    /**
     * JPEG quality on the 0–100 scale passed to Bitmap.compress.
     */
    private const val QUALITY = 80

    // Guards everything below; the worker waits on it for new work.
    internal val lock = Object()
    /**
     * Kept in insertion order. The worker always takes the first queued job, so photos are
     * processed oldest first.
     */
    internal val jobs = mutableListOf<JSONObject>()
    internal var paused = false
    /**
     * A running total that only finish_local_export increases. It is saved with the queue, so it
     * survives restarts.
     */
    internal var reclaimedBytes = 0L
    /**
     * Set only by nativeStart; calling save() or newJob before the first start throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var root: File
    private var running = false
    private var worker: Thread? = null
    private var lastError = ""

    /**
     * 2 means running and 0 means stopped; NativeJobs refuses every request unless this returns 2.
     */
    fun nativeStatus(): Int = synchronized(lock) { if (running) 2 else 0 }

    fun nativeLastError(): String = synchronized(lock) { lastError }

    /**
     * Returns 1 if already running, 3 if setup failed (the reason is kept in lastError), and 0
     * once the worker has started. For example, ["--root", "/data/q"] gives at = 0 and root
     * /data/q.
     */
    fun nativeStart(args: Array<String>): Int = synchronized(lock) {
        if (running) return 1
        try {
            val at = args.indexOf("--root")
            // A trailing "--root" with no value after it fails here too, because at + 1 equals
            // args.size.
            require(at >= 0 && at + 1 < args.size) { "--root is required" }
            root = File(args[at + 1])
            File(root, "inbox").mkdirs()
            check(File(root, "output").apply { mkdirs() }.isDirectory) { "Could not create ${root.path}" }
            // Inside the try, so a corrupt or partial queue.json yields code 3 instead of a crash.
            load()
        } catch (error: Exception) {
            lastError = error.message ?: error.toString()
            return 3
        }
        running = true
        // The thread starts before worker is assigned. Its first step is to take the lock, which
        // this synchronized block still holds, so by the time it runs, worker is set and active()
        // is true.
        worker = Thread(::work, "picha-runtime").apply { start() }
        0
    }

    /**
     * Returns 0 when stopped or already stopped, and 1 when the worker outlived the timeout. In
     * that case worker stays set and no save happens.
     */
    fun nativeStop(timeoutMs: Int): Int {
        val thread = synchronized(lock) {
            if (!running) return 0
            running = false
            // Wakes a worker blocked in lock.wait() so that it sees it is no longer active and
            // returns.
            lock.notifyAll()
            worker
        }
        // Joins outside the lock, because the worker needs the lock to finish its current step and
        // exit.
        thread?.join(timeoutMs.toLong())
        synchronized(lock) {
            if (thread?.isAlive == true) {
                lastError = "The worker did not stop in time"
                return 1
            }
            worker = null
            // Saves only after the worker has ended, so the final statuses are on disk.
            save()
        }
        return 0
    }

    private fun load() {
        // Resets every field first, so a root without queue.json starts with an empty, unpaused
        // queue.
        jobs.clear()
        paused = false
        reclaimedBytes = 0
        val file = File(root, "queue.json")
        if (!file.isFile) return
        val saved = JSONObject(file.readText())
        paused = saved.optBoolean("paused")
        reclaimedBytes = saved.optLong("reclaimed_bytes")
        // A file without a "jobs" array throws here, which nativeStart turns into code 3.
        val items = saved.getJSONArray("jobs")
        repeat(items.length()) { index ->
            val job = items.getJSONObject(index)
            // Work cut off by a stop is done again.
            if (job.getString("status") == "processing") job.put("status", "queued")
            jobs += job
        }
    }

    // Written to a side file first, so a crash mid-write never leaves a broken queue.
    internal fun save() {
        val saved = JSONObject()
            .put("paused", paused)
            .put("reclaimed_bytes", reclaimedBytes)
            .put("jobs", JSONArray(jobs))
        // If queue.json.tmp is a directory, writeText throws and the save fails. A failed rename
        // throws through check. Callers inside NativeJobs turn either case into an ok:false reply.
        val next = File(root, "queue.json.tmp")
        next.writeText(saved.toString())
        check(next.renameTo(File(root, "queue.json"))) { "Could not save the photo queue" }
    }

    /**
     * True only for the thread registered as the current worker. A thread left over from a
     * timed-out stop, followed by a restart, fails this check and exits at its next pass.
     */
    private fun active() = running && worker === Thread.currentThread()

    private fun work() {
        while (true) {
            val job = synchronized(lock) {
                var next = jobs.firstOrNull { it.getString("status") == "queued" }
                // A worker left over from a stop that timed out ends here too.
                while (active() && (paused || next == null)) {
                    // wait() releases the lock until notifyAll is called by a request in
                    // NativeJobs or by nativeStop; the queue is then searched again.
                    lock.wait()
                    next = jobs.firstOrNull { it.getString("status") == "queued" }
                }
                if (!active()) return
                // The wait loop ends only when the worker is not active (handled by the return
                // above) or when it is unpaused and next is non-null, so the !! cannot throw here.
                next!!.put("status", "processing")
                // Saved before compressing, so a crash mid-compression leaves "processing" on
                // disk, which load turns back into "queued".
                save()
                next
            }
            val output = File(root, "output/${job.getString("id")}.jpg")
            // Runs without the lock, so requests and snapshots are answered while a photo is being
            // compressed.
            val error = compress(File(job.getString("input")), output)
            synchronized(lock) {
                if (error == null) {
                    job.put("status", "ready").put("output", output.absolutePath).put("output_bytes", output.length())
                } else {
                    // Removes any partial JPEG, so a failed job leaves no output file behind.
                    output.delete()
                    job.put("status", "failed").put("error", error)
                }
                save()
            }
        }
    }

    /** Writes the input as a JPEG; returns why it could not, or null when done. */
    private fun compress(input: File, output: File): String? {
        // A file that BitmapFactory cannot decode, such as a text file, yields "This file is not a
        // readable image." and nothing is written.
        val bitmap = BitmapFactory.decodeFile(input.absolutePath)
            ?: return "This file is not a readable image."
        return try {
            output.outputStream().use { stream ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) null else "The photo could not be compressed."
            }
        } catch (error: Exception) {
            error.message ?: "The photo could not be written."
        } finally {
            // Frees the pixel memory in every case: success, failed compression or a write
            // exception.
            bitmap.recycle()
        }
    }

    /**
     * The output fields, the error and saved_uri start as JSON null. The worker fills the output
     * fields, and finish_local_export sets saved_uri. local marks jobs from the local flow and
     * feeds easy_save in the snapshot.
     */
    internal fun newJob(input: File, name: String, local: Boolean): JSONObject = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("name", name)
        .put("input", input.absolutePath)
        .put("input_bytes", input.length())
        .put("output", JSONObject.NULL)
        .put("output_bytes", JSONObject.NULL)
        .put("status", "queued")
        .put("error", JSONObject.NULL)
        .put("saved_uri", JSONObject.NULL)
        .put("local", local)
}

/** The runtime's message interface: one JSON request in, one JSON reply out. */
object NativeJobs {
    /**
     * The whole request runs under the runtime lock, so it never sees a job half-updated by the
     * worker. Any exception becomes a reply such as {"ok":false,"error":"The photo queue is not
     * running"}.
     */
    fun nativeCall(request: String): String = try {
        synchronized(PichaRuntime.lock) { answer(JSONObject(request)).put("ok", true).toString() }
    } catch (error: Exception) {
        JSONObject().put("ok", false).put("error", error.message ?: error.toString()).toString()
    }

    private fun answer(request: JSONObject): JSONObject {
        // nativeStatus takes the lock again; this works because Java monitors are reentrant.
        check(PichaRuntime.nativeStatus() == 2) { "The photo queue is not running" }
        val reply = JSONObject()
        val action = request.optString("action")
        when (action) {
            "snapshot" -> {}
            "import" -> {
                // canonicalFile resolves ".." and symbolic links. A path such as
                // inbox/../queue.json resolves to a file whose parent is the root, not the inbox,
                // so it is refused.
                val input = File(request.getString("input")).canonicalFile
                require(input.parentFile == File(PichaRuntime.root, "inbox").canonicalFile && input.isFile) {
                    "The input must be a file in the inbox"
                }
                // When the request gives no name, the input file's own name is used.
                val job = PichaRuntime.newJob(input, request.optString("name", input.name), request.optBoolean("local"))
                PichaRuntime.jobs += job
                reply.put("id", job.getString("id"))
            }
            "pause" -> PichaRuntime.paused = request.getBoolean("paused")
            "retry" -> {
                val job = job(request)
                // A queued, processing or ready job cannot be retried; only failed jobs go back to
                // the queue.
                require(job.getString("status") == "failed") { "Only a failed photo can be retried" }
                job.put("status", "queued").put("error", JSONObject.NULL)
            }
            "finish_local_export" -> {
                val job = job(request)
                require(job.getString("status") == "ready") { "The photo is not finished" }
                // A repeated call frees nothing twice: the output is already gone.
                if (!job.isNull("output")) {
                    File(job.getString("output")).delete()
                    job.put("output", JSONObject.NULL)
                    // For example, input_bytes 500 and output_bytes 100 add 400. output_bytes is
                    // kept after the output file is deleted, so the reduction can still be worked
                    // out.
                    PichaRuntime.reclaimedBytes += job.reduction()
                }
                // destination is required, and it is stored again on a repeated call.
                job.put("saved_uri", request.getString("destination"))
            }
            else -> throw IllegalArgumentException("Unknown action $action")
        }
        // A snapshot changes nothing, so it neither saves nor wakes the worker.
        if (action != "snapshot") {
            PichaRuntime.save()
            // Wakes the worker so that an import, a retry or an unpause is picked up at once.
            PichaRuntime.lock.notifyAll()
        }
        return snapshot(reply)
    }

    // What a finished job saves: the bytes it took off its input, none when it grew.
    private fun JSONObject.reduction() = (getLong("input_bytes") - getLong("output_bytes")).coerceAtLeast(0)

    /**
     * An id that matches no job throws, and nativeCall reports the message as ok:false.
     */
    private fun job(request: JSONObject): JSONObject {
        val id = request.getString("id")
        return PichaRuntime.jobs.firstOrNull { it.getString("id") == id }
            ?: throw IllegalArgumentException("Unknown photo $id")
    }

    /**
     * For example, with one ready job (500 → 100), one failed and one queued: pending is 1,
     * completed is 1, total is 3 and saved_bytes is 400. jobs holds the live objects, serialized
     * into the reply.
     */
    private fun snapshot(reply: JSONObject): JSONObject {
        val jobs = PichaRuntime.jobs
        val ready = jobs.filter { it.getString("status") == "ready" }
        return reply
            .put("paused", PichaRuntime.paused)
            .put("pending", jobs.count { it.getString("status") in setOf("queued", "processing") })
            .put("saved_bytes", ready.sumOf { it.reduction() })
            .put("reclaimed_bytes", PichaRuntime.reclaimedBytes)
            .put("completed", ready.size)
            .put("total", jobs.size)
            .put("easy_save", jobs.any { it.optBoolean("local") })
            .put("jobs", JSONArray(jobs))
    }
}
