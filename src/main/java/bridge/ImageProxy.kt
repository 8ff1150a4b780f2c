/*
 * Pairs a frame's untyped info with a closed flag that only close can set, so callers can check
 * whether a frame was closed. Beside it, a reader listener is held with its own lock and counter.
 */
package bridge

import camera.ImageReaderListener
import camera.ImageReaderProxy

class ImageProxy(private val info: Any?) {
  var isClosed = false
    private set

  fun imageInfo() = info

  /**
   * Only sets the flag, so calling it twice has the same effect as once.
   */
  fun close() {
    isClosed = true
  }
}

class CountingHolder(val listener: ImageReaderListener) {
  val lock = Any()
  var count = 0

  fun onImageAvailable(reader: ImageReaderProxy) = listener.onImageAvailable(reader)
}
