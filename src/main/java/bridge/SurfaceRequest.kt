/*
 * Carries a requested preview resolution until a consumer answers with a surface, the executor to
 * call back on, and a listener for the surface's result.
 */
package bridge

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import tasks.Consumer

class SurfaceRequest(val resolution: Size) {
  var surface: Surface? = null
    private set
  var executor: Executor? = null
    private set
  var resultListener: Consumer? = null
    private set

  /**
   * A later call overwrites all three fields; the earlier surface is not released here.
   */
  fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer) {
    this.surface = surface
    this.executor = executor
    this.resultListener = resultListener
  }
}

fun interface SurfaceProvider {
  fun onSurfaceRequested(request: SurfaceRequest)
}

class CameraEvent

fun interface CameraEventListener {
  fun onEvent(event: CameraEvent)
}
