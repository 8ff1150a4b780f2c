/*
 * Holds one frame's autofocus, auto-exposure and auto-white-balance states, wrapped so a frame can
 * carry them as its info.
 */
package metadata

import camera.AeState
import camera.AfState
import camera.AwbState

class CaptureResultInfo(val captureResult: CaptureResult)

class CaptureResult(private val af: AfState, private val ae: AeState, private val awb: AwbState) {
  fun afState() = af

  fun aeState() = ae

  fun awbState() = awb
}
