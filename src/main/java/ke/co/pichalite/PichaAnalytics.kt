package ke.co.pichalite

import android.util.Log

/**
 * Stand-in for the analytics service: no service is wired into this build, so each event is only
 * written to the log.
 */
object PichaAnalytics {
    fun capture(event: String, properties: Map<String, Any> = emptyMap()) {
        // Each event becomes one info line: the name, then the properties map.
        Log.i("PichaAnalytics", "$event $properties")
    }
}
