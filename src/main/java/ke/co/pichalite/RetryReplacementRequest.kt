/*
 * Passes the photo to localFiles.replaceWhenReady with both boolean flags set to true.
 */
package ke.co.pichalite

internal suspend fun PhotoModel.retryReplacementRequest(photo: Photo) =
    localFiles.replaceWhenReady(photo, true, true)
