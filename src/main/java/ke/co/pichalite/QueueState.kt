/*
 * Immutable queue snapshot of flags, counts, byte totals and photos; every field defaults to
 * false, zero or empty.
 */
package ke.co.pichalite

data class QueueState(
    val loaded: Boolean = false,
    val paused: Boolean = false,
    val pending: Int = 0,
    val savedBytes: Long = 0,
    val photos: List<Photo> = emptyList(),
    val reclaimedBytes: Long = 0,
    val completed: Int = 0,
    val total: Int = 0,
    val easySave: Boolean = false,
)
