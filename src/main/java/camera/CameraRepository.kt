/*
 * Declares the autofocus, exposure and white-balance states read from capture results, a zoom
 * holder, and the camera repository. The repository guards its open cameras, the cameras still
 * being released and the pending deinit future and completer with one lock.
 */
package camera

import bridge.ImageProxy
import concurrent.FutureCompleter
import listenable.PendingResult

enum class AfState { SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED }

enum class AeState { SEARCHING, CONVERGED }

enum class AwbState { SEARCHING, CONVERGED }

class DefaultCameraControls {
  var zoom = 1f
    private set

  fun setZoomRatio(ratio: Float) {
    zoom = ratio
  }
}

class CameraRepository {
  val lock = Any()
  val cameras = mutableMapOf<String, Camera>()
  /**
   * Cameras whose release is still outstanding; the deinit completer is set once this set empties.
   */
  val releasingCameras = mutableSetOf<Camera>()
  var deinitFuture: PendingResult? = null
  var deinitCompleter: FutureCompleter? = null
}

fun interface ImageReaderListener {
  fun onImageAvailable(reader: ImageReaderProxy)
}

// The camera hands the reader in.
fun interface ImageReaderProxy {
  fun acquireLatestImage(): ImageProxy?
}
