/*
 * Pairs three queue phases, each with a raw animation resource and its caption text.
 */
package ke.co.pichalite

import androidx.annotation.RawRes

enum class QueueAnimation(
    @param:RawRes val resource: Int,
    val label: String,
) {
    IMPORT(R.raw.photo_upload, "Bringing your photos in"),
    COMPRESSION(R.raw.photo_compression, "Making room for more"),
    PROCESSING(R.raw.photo_processing, "Importing & compressing"),
}
