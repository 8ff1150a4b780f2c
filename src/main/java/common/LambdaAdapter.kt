package common

import concurrent.FutureCompleter
import java.util.concurrent.CancellationException

/**
 * kind picks the behaviour: 6 treats target as a completer, others as a one-argument function.
 */
class LambdaAdapter(val kind: Int, val target: Any) {
  @Suppress("UNCHECKED_CAST")
  fun invoke(input: Any?): Any? = when (kind) {
    // A job's end cause: none completes, a cancellation cancels, any other fails.
    6 -> {
      val completer = target as FutureCompleter
      when (input) {
        null -> completer.set(null)
        is CancellationException -> completer.setCancelled()
        else -> completer.setException(input as Throwable)
      }
    }
    else -> (target as (Any?) -> Any?)(input)
  }
}
