package ke.co.pichalite

import android.net.Uri
import java.io.File
import org.json.JSONObject

/** A photo and the local state of its copies. */
data class Photo(
    val id: String,
    val name: String,
    val input: String,
    val inputBytes: Long,
    val output: String?,
    val outputBytes: Long?,
    val status: String,
    val error: String?,
    val savedUri: String? = null,
) {
    /** The saved copy if there is one, otherwise the output file, otherwise the original input. */
    val preview: Any
        get() = savedUri?.let(Uri::parse) ?: File(output ?: input)

    /**
     * Absent keys and explicit JSON nulls both become null for the optional fields; the required
     * fields throw a JSONException when missing.
     */
    companion object {
        // The snake_case JSON keys map to the camelCase properties, for example "input_bytes" to
        // inputBytes.
        fun fromJson(p: JSONObject) = Photo(
            id = p.getString("id"),
            name = p.getString("name"),
            input = p.getString("input"),
            inputBytes = p.getLong("input_bytes"),
            output = if (p.isNull("output")) null else p.getString("output"),
            outputBytes = if (p.isNull("output_bytes")) null else p.getLong("output_bytes"),
            status = p.getString("status"),
            error = if (p.isNull("error")) null else p.getString("error"),
            savedUri = if (p.isNull("saved_uri")) null else p.getString("saved_uri"),
        )
    }
}
