/*
 * Builds a summary of a QueueState: photo counts, byte totals, the largest single reduction and
 * the best per-photo percent. The LocalPhotoFiles overload counts replaced and retained photos,
 * then delegates to the second overload, which computes everything else from photos that have an
 * output size.
 */
package ke.co.pichalite

data class WrappedStats(
    val imported: Int,
    val finished: Int,
    val smaller: Int,
    val retained: Int,
    val replaced: Int,
    val pending: Int,
    val failed: Int,
    val sourceBytes: Long,
    val outputBytes: Long,
    val reducedBytes: Long,
    val reclaimedBytes: Long,
    val smallerSourceBytes: Long,
    val largestReduction: Long,
    val bestReductionPercent: Int
) {
    /**
     * Divides the saved bytes by the input bytes of the photos that shrank, clamped to 0..100, so
     * 300 saved of 1000 gives 30; it is 0 when nothing shrank, which avoids dividing by zero.
     */
    val averageReductionPercent: Int
        get() = if (smallerSourceBytes == 0L) {
            0
        } else {
            (reducedBytes.toDouble() / smallerSourceBytes * 100).toInt().coerceIn(0, 100)
        }

    companion object {
        /**
         * A photo counts as retained when its replacementState is "not_smaller" or "kept".
         */
        fun from(state: QueueState, files: LocalPhotoFiles): WrappedStats {
            return from(
                state = state,
                replaced = state.photos.count { files.wasDeleted(it) },
                retained = state.photos.count { files.replacementState(it) == "not_smaller" || files.replacementState(it) == "kept" }
            )
        }

        fun from(state: QueueState, replaced: Int = 0, retained: Int = 0): WrappedStats {
            // Only photos with a non-null output size count as finished, which makes the later !!
            // uses safe.
            val completed = state.photos.filter { it.outputBytes != null }
            // The comparison is strict, so an output of equal size counts as finished but not
            // smaller.
            val smaller = completed.filter { it.outputBytes!! < it.inputBytes }
            return WrappedStats(
                imported = state.total,
                finished = completed.size,
                smaller = smaller.size,
                retained = retained,
                replaced = replaced,
                pending = state.pending,
                failed = state.photos.count { it.status == "failed" },
                sourceBytes = completed.sumOf { it.inputBytes },
                outputBytes = completed.sumOf { it.outputBytes!! },
                reducedBytes = state.savedBytes,
                reclaimedBytes = state.reclaimedBytes,
                smallerSourceBytes = smaller.sumOf { it.inputBytes },
                largestReduction = smaller.maxOfOrNull { it.inputBytes - it.outputBytes!! } ?: 0L,
                bestReductionPercent = smaller.maxOfOrNull { photo ->
                    ((photo.inputBytes - photo.outputBytes!!).toDouble() / photo.inputBytes * 100).toInt().coerceIn(0, 100)
                } ?: 0
            )
        }
    }
}
