/*
 * Holds the scanner's current camera, which may be null, for zoom control, plus callback shapes
 * for camera events, delivered results and error messages.
 */
package scanner

import bridge.CameraEvent
import camera.Camera

class ScannerSession {
  var camera: Camera? = null
}

class ZoomController(val session: ScannerSession?)

class ZoomUnavailableException : Exception()

fun interface EventTarget {
  fun onEvent(event: CameraEvent)
}

fun interface ResultSink {
  fun deliver(value: Any?)
}

fun interface ErrorConsumer {
  fun onError(message: String)
}
