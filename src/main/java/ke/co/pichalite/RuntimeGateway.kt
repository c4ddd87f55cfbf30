/*
 * Sends JSON requests to the native photo runtime on the IO dispatcher and starts the runtime on
 * demand. One mutex guards start, call and stop, so a request never overlaps a stop.
 */
package ke.co.pichalite

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

object RuntimeGateway {
    private val lifecycle = Mutex()

    /**
     * Working directory passed to start as --root. Only the path is built here; nothing is created
     * on disk.
     */
    fun root(context: Context): File = File(context.filesDir, "pichalite")

    suspend fun call(context: Context, request: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            lifecycle.withLock {
                // Any status other than 2 triggers a start. Start results 0 and 1 both count as
                // success; any other code throws with the native error text.
                if (PichaRuntime.nativeStatus() != 2) {
                    val start = PichaRuntime.nativeStart(
                        arrayOf("--root", root(context).absolutePath)
                    )
                    check(start == 0 || start == 1) {
                        "Could not open the photo queue: ${PichaRuntime.nativeLastError()}"
                    }
                }
                val response = JSONObject(NativeJobs.nativeCall(request.toString()))
                // A reply without a true "ok" throws, with the request's action as a prefix to the
                // runtime's error.
                check(response.optBoolean("ok")) {
                    "${request.optString("action")}: ${
                        response.optString("error", "Photo queue unavailable")
                    }"
                }
                response
            }
        }

    suspend fun stop(): Int = withContext(Dispatchers.IO) {
        // Waits up to 10 seconds for the runtime to stop and returns its result code.
        lifecycle.withLock { PichaRuntime.nativeStop(10_000) }
    }
}
