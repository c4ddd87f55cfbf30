/*
 * Unit tests for WrappedStats.from on hand-built QueueState values, with no Android runner.
 */
package ke.co.pichalite

import org.junit.Assert.assertEquals
import org.junit.Test

class WrappedStatsTest {
    /**
     * The status defaults to queued when there is no output and to ready when there is one; the id
     * joins input, output and status so that each photo differs.
     */
    private fun photo(input: Long, output: Long?, status: String = if (output == null) "queued" else "ready") =
        Photo("$input-$output-$status", "p.jpg", "/p.jpg", input, null, output, status, null)

    @Test
    fun onlyStrictlySmallerPhotosCountTowardsTheReductions() {
        val state = QueueState(
            loaded = true,
            pending = 1,
            savedBytes = 600,
            total = 5,
            photos = listOf(
                photo(1_000, 400),
                photo(1_000, 1_000),
                photo(500, 600),
                photo(800, null),
                photo(300, null, "failed"),
            ),
        )
        // Finished counts the three photos that have output, and sourceBytes 1000+1000+500 = 2500
        // and outputBytes 400+1000+600 = 2000 cover only those. Only 1000 → 400 is strictly
        // smaller, a drop of 600 bytes or 60%, so best and average are both 60.
        val stats = WrappedStats.from(state, replaced = 1, retained = 2)
        assertEquals(3, stats.finished)
        assertEquals(1, stats.smaller)
        assertEquals(1, stats.failed)
        assertEquals(2_500L, stats.sourceBytes)
        assertEquals(2_000L, stats.outputBytes)
        assertEquals(600L, stats.largestReduction)
        assertEquals(60, stats.bestReductionPercent)
        assertEquals(60, stats.averageReductionPercent)
    }

    @Test
    fun withNoSmallerPhotoThePercentsStayAtZero() {
        // One photo that grew from 500 to 700 counts as finished but gives no reduction.
        val stats = WrappedStats.from(QueueState(loaded = true, photos = listOf(photo(500, 700))))
        assertEquals(1, stats.finished)
        assertEquals(0, stats.bestReductionPercent)
        assertEquals(0, stats.averageReductionPercent)
        assertEquals(0L, stats.largestReduction)
    }
}
