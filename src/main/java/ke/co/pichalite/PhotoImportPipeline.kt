/*
 * Items pass through a channel of capacity two to two worker coroutines, so at most two transfers
 * run at once and results are reported in completion order. coroutineScope returns after the
 * producer and both workers finish.
 */
package ke.co.pichalite

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Transfers items on two concurrent workers and reports each result; other failures than cancellation go to onFailure. */
suspend fun <T, R> importInParallel(
    items: List<T>,
    transfer: suspend (T) -> R,
    onImported: suspend (R) -> Unit,
    onFailure: (Exception) -> Unit,
) = coroutineScope {
    val pending = Channel<T>(2)
    launch {
        try {
            for (item in items) pending.send(item)
        } finally {
            // Closing in finally ends the workers' loops even if sending is cancelled.
            pending.close()
        }
    }
    repeat(2) {
        launch {
            for (item in pending) {
                try {
                    onImported(transfer(item))
                } catch (failure: Exception) {
                    // Rethrowing lets cancellation stop the scope; failures from onImported also
                    // reach onFailure.
                    if (failure is CancellationException) throw failure
                    onFailure(failure)
                }
            }
        }
    }
}
