/*
 * Provides a shared future already completed with null, and a helper that copies one future's
 * outcome into a completer. The copy runs on the given executor once the input finishes;
 * cancellation of the completer's future can be sent back to the input.
 */
package futures

import androidx.concurrent.futures.ResolvableFuture
import concurrent.FutureCompleter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import listenable.PendingResult
import util.ExecutorsCompat

fun interface FutureFunction {
  fun apply(input: Any?): PendingResult
}

object CompletedFuture {
  /**
   * Completed with null at creation, so each use sees the same finished future.
   */
  val NULL: PendingResult = ResolvableFuture.create<Any?>().apply { set(null) }
}

object FutureUtils {
  fun propagate(propagateCancellation: Boolean, input: PendingResult, completer: FutureCompleter, executor: Executor) {
    input.addListener({
      try {
        completer.set(input.get())
      } catch (e: ExecutionException) {
        // Fails the completer with the underlying cause rather than the wrapper, falling back to
        // the wrapper only when it has no cause.
        completer.setException(e.cause ?: e)
      } catch (e: CancellationException) {
        completer.setCancelled()
      }
    }, executor)
    // Cancellation flows back to the input only when asked; otherwise cancelling the output leaves
    // the input running.
    if (propagateCancellation) {
      completer.addCancellationListener({ input.cancel(true) }, ExecutorsCompat.directExecutor())
    }
  }
}
