/*
 * Keeps captured frames in a lock-guarded queue with a focus tracker slot. A fetch task reads the
 * camera ID list from the camera manager and completes its completer with it, or fails the
 * completer with whatever exception the read throws.
 */
package camerapipe

import android.hardware.camera2.CameraManager
import bridge.ImageProxy
import concurrent.FutureCompleter
import java.util.ArrayDeque
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class CaptureNode {
  val lock = Any()

  // Newest first.
  val images = ArrayDeque<ImageProxy>()
  var focusTracker: Any? = null

  /**
   * With the newest frame at the head, pollLast removes the oldest; it returns null when the queue
   * is empty.
   */
  fun dequeue(): ImageProxy? = images.pollLast()
}

class CameraCaptureHolder(val captureNode: CaptureNode)

class FetchHolder(val scope: CoroutineScope, val cameraManager: CameraManager)

class FetchTask(val holder: FetchHolder, val completer: FutureCompleter, continuation: Continuation<*>?) {
  fun run() {
    try {
      // Copies the IDs into a list, e.g. cameras "0" and "1" give ["0", "1"].
      completer.set(holder.cameraManager.cameraIdList.toList())
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
