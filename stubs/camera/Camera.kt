// Stand-in for the camera device: its controls, and a release that completes at once.
package camera

import futures.CompletedFuture
import listenable.PendingResult

class Camera(val control: DefaultCameraControls? = DefaultCameraControls()) {
  fun cameraControl() = control

  fun release(): PendingResult = CompletedFuture.NULL
}
