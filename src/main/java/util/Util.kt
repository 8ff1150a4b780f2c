/*
 * Small helpers: wrapping a resolver into a ListenableFuture, an executor that runs work inline, a
 * main-thread assertion, logging wrappers and a failed Result builder.
 */
package util

import android.os.Looper
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import concurrent.FutureResolver
import java.util.concurrent.Executor
import listenable.PendingResult

object FutureAdapter {
  fun getFuture(resolver: FutureResolver): PendingResult = CallbackToFutureAdapter.getFuture(resolver)
}

object ExecutorsCompat {
  /**
   * Runs each task on the calling thread before execute returns, so listeners added with it fire
   * on whichever thread completes the future.
   */
  fun directExecutor(): Executor = Executor { it.run() }
}

object ThreadChecks {
  fun checkMainThread() {
    // Throws IllegalStateException when called on any thread other than the main looper's.
    check(Looper.getMainLooper().thread == Thread.currentThread()) { "Not in application's main thread" }
  }
}

object Logger {
  fun debug(tag: String, msg: String) {
    Log.d(tag, msg)
  }

  fun warn(tag: String, msg: String) {
    Log.w(tag, msg)
  }

  /**
   * Checks only the ERROR level for the CXCP tag.
   */
  fun isErrorLoggable(): Boolean = Log.isLoggable("CXCP", Log.ERROR)
}

object ResultFailures {
  fun createFailure(exception: Throwable): Result<Any?> = Result.failure(exception)
}
