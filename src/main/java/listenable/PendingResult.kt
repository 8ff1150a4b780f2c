/*
 * Short name for Guava's ListenableFuture with any result type.
 */
package listenable

import com.google.common.util.concurrent.ListenableFuture

typealias PendingResult = ListenableFuture<*>
