/*
 * Bundles what a shutdown needs: a runtime executor, a lazily built orientation state, the camera
 * repository and a callback executor. The state holder keeps the latest device orientation,
 * writing it under its own lock. A dispatch runnable either completes a plain completer with null,
 * or removes one released camera from the repository and finishes the pending deinit once none
 * remain.
 */
package bridge

import android.content.Context
import android.view.OrientationEventListener
import camera.Camera
import camera.CameraRepository
import concurrent.FutureCompleter
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class ShutdownTask(
  val runtime: ExecutorService,
  val stateHolder: Lazy<StateHolder>,
  val repository: CameraRepository,
  val executor: Executor,
)

class StateHolder(context: Context) {
  val lock = Any()
  val listeners = mutableListOf<Any>()
  /**
   * Starts at -1, before any orientation callback has written a value.
   */
  var rotation = -1
  val orientationListener = object : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
      synchronized(lock) {
        rotation = orientation
      }
    }
  }
}

/**
 * Kind 9 reads first as the repository and second as the released camera; any other kind reads
 * second as a completer.
 */
class DispatchRunnable(val kind: Int, val first: Any, val second: Any) : Runnable {
  override fun run() {
    when (kind) {
      9 -> {
        val repository = first as CameraRepository
        // Holding the repository lock makes the removal and the emptiness check one step with
        // respect to other releases.
        synchronized(repository.lock) {
          repository.releasingCameras.remove(second as Camera)
          // The last camera to report back ends the deinit.
          if (repository.releasingCameras.isEmpty()) {
            // The ?. call does nothing when no deinit is waiting; otherwise the deinit future
            // resolves with null before both fields are cleared.
            repository.deinitCompleter?.set(null)
            repository.deinitCompleter = null
            repository.deinitFuture = null
          }
        }
      }
      else -> (second as FutureCompleter).set(null)
    }
  }
}
