/*
 * Short names for the AndroidX callback-to-future resolver and completer, typed to Any?.
 */
package concurrent

import androidx.concurrent.futures.CallbackToFutureAdapter

typealias FutureResolver = CallbackToFutureAdapter.Resolver<Any?>
typealias FutureCompleter = CallbackToFutureAdapter.Completer<Any?>
