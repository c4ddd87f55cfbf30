/*
 * Returns the result of LocalQueueUi.read for these photos and this model's localFiles.
 */
package ke.co.pichalite

internal suspend fun PhotoModel.refreshLocalUi(photos: List<Photo>) =
    LocalQueueUi.read(photos, localFiles)
