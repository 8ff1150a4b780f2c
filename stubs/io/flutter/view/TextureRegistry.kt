// Stand-in for the Flutter engine's texture registry: only what CallbackAdapter calls, over a real SurfaceTexture.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
  open class SurfaceProducer {
    private val texture = SurfaceTexture(false)
    /**
     * Never called here, unlike Flutter.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
      this.callback = callback
    }

    open fun setSize(width: Int, height: Int) {
      texture.setDefaultBufferSize(width, height)
    }

    fun getSurface() = Surface(texture)

    interface Callback
  }
}
