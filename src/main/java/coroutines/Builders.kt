package coroutines

import camerapipe.FetchTask
import common.LambdaAdapter
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps a kotlinx job so its end cause reaches a LambdaAdapter; the cause is null on normal
 * completion.
 */
class Job(val job: kotlinx.coroutines.Job) {
  fun invokeOnCompletion(handler: LambdaAdapter) {
    job.invokeOnCompletion { handler.invoke(it) }
  }
}

object Builders {
  // flags is the default-argument mask of a launch call; 3 leaves context and start at their defaults.
  fun launch(scope: CoroutineScope, context: CoroutineContext?, block: FetchTask, flags: Int): Job =
    Job(scope.launch(context ?: EmptyCoroutineContext) { block.run() })
}
