/*
 * Short names for Play services Task types typed to Any?, and an untyped consumer.
 */
package tasks

typealias Task = com.google.android.gms.tasks.Task<Any?>
typealias OnCompleteListener = com.google.android.gms.tasks.OnCompleteListener<Any?>
typealias OnFailureListener = com.google.android.gms.tasks.OnFailureListener

fun interface Consumer {
  fun accept(value: Any?)
}
