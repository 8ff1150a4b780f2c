/*
 * Reports whether a key event was handled; the consumer releases its target surface for kind 3 and
 * does nothing otherwise.
 */
package handlers

import android.view.Surface
import tasks.Consumer

fun interface KeyHandler {
  fun onHandled(handled: Boolean)
}

class SurfaceResultCallback(val kind: Int, val target: Any) : Consumer {
  override fun accept(value: Any?) {
    if (kind == 3) (target as Surface).release()
  }
}
