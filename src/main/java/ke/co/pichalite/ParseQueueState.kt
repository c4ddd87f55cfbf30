/*
 * Builds a loaded QueueState from a JSON object, mapping each jobs entry to a Photo in order.
 */
package ke.co.pichalite

import org.json.JSONObject

internal suspend fun parseQueueState(value: JSONObject): QueueState {
    val items = value.getJSONArray("jobs")
    // The get calls throw when a key is missing, while the opt fields fall back to zero or false.
    return QueueState(
        loaded = true,
        paused = value.getBoolean("paused"),
        pending = value.getInt("pending"),
        savedBytes = value.getLong("saved_bytes"),
        photos = buildList {
            repeat(items.length()) { add(Photo.fromJson(items.getJSONObject(it))) }
        },
        reclaimedBytes = value.optLong("reclaimed_bytes"),
        completed = value.optInt("completed"),
        total = value.optInt("total"),
        easySave = value.optBoolean("easy_save"),
    )
}
