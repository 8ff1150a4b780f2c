/*
 * Exercises CallbackAdapter under Robolectric, where the integer kind together with the target's
 * type selects what each callback does. Each test builds an adapter around a plain holder from the
 * main sources and checks that holder's state, the frames' closed flags or the logs afterwards.
 * Futures are made by passing the adapter to FutureAdapter.getFuture, so they complete only
 * through the completer the adapter sets or stores. Logged output is read back through ShadowLog
 * by tag.
 */
package bridge

import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.concurrent.futures.ResolvableFuture
import camera.AeState
import camera.AfState
import camera.AwbState
import camera.Camera
import camera.CameraRepository
import camera.DefaultCameraControls
import camera.ImageReaderListener
import camera.ImageReaderProxy
import camerapipe.CameraCaptureHolder
import camerapipe.CaptureNode
import camerapipe.FetchHolder
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import common.LambdaAdapter
import futures.CompletedFuture
import handlers.KeyHandler
import io.flutter.view.TextureRegistry
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import lifecycle.VoidFunctionTarget
import metadata.CaptureResult
import metadata.CaptureResultInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import processing.SettableFutureHolder
import processing.SurfaceOutput
import scanner.ErrorConsumer
import scanner.EventTarget
import scanner.ResultSink
import scanner.ScannerSession
import scanner.ZoomController
import util.ExecutorsCompat
import util.FutureAdapter
import webview.ApiCallbackHolder
import webview.PigeonFlutterAndroidError
import webview.ReferenceRemovalCallback

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
  private val context = RuntimeEnvironment.getApplication()

  /**
   * The adapter acts as the resolver here, so the future completes only through the completer it
   * sets or hands to the target.
   */
  private fun future(kind: Int, target: Any) = FutureAdapter.getFuture(CallbackAdapter(kind, target))

  /**
   * Frames default to converged exposure and white balance, so passing only an autofocus state
   * isolates that one check.
   */
  private fun frame(af: AfState, ae: AeState = AeState.CONVERGED, awb: AwbState = AwbState.CONVERGED) =
    ImageProxy(CaptureResultInfo(CaptureResult(af, ae, awb)))

  @Test
  fun surfaceRequestGetsTheSizedProducerSurface() {
    var size: Size? = null
    // Records the size the adapter asks for while still sizing the real texture via super.
    val producer = object : TextureRegistry.SurfaceProducer() {
      override fun setSize(width: Int, height: Int) {
        size = Size(width, height)
        super.setSize(width, height)
      }
    }
    val request = SurfaceRequest(Size(640, 480))
    // A 640x480 request must size the producer to match and provide a surface made from it.
    CallbackAdapter(ScannerSession(), producer).onSurfaceRequested(request)
    assertEquals(Size(640, 480), size)
    val surface = request.surface!!
    assertTrue(surface.isValid)
    // Invoking the result listener marks the consumer as done with the surface; the adapter's
    // listener releases it, so isValid turns false.
    request.resultListener!!.accept(null)
    assertFalse(surface.isValid)
  }

  @Test
  fun settledFramesAreQueuedNewestFirstAndOthersClosed() {
    val node = CaptureNode()
    val adapter = CallbackAdapter(0, CameraCaptureHolder(node))
    // Each fails the settled check in one way: no info, info of the wrong type, autofocus
    // scanning, exposure searching, or white balance searching.
    val unsettled = listOf(
      ImageProxy(null), ImageProxy("other"), frame(AfState.SCANNING),
      frame(AfState.LOCKED_FOCUSED, ae = AeState.SEARCHING), frame(AfState.PASSIVE_FOCUSED, awb = AwbState.SEARCHING),
    )
    // Each lambda is an ImageReaderProxy whose acquireLatestImage returns that frame.
    unsettled.forEach { image -> adapter.onImageAvailable { image } }
    // Rejected frames are closed at once and never queued.
    assertTrue(unsettled.all { it.isClosed })
    assertTrue(node.images.isEmpty())

    // Alternates PASSIVE_FOCUSED and LOCKED_FOCUSED; with converged exposure and white balance
    // both count as settled.
    val settled = List(5) { frame(if (it % 2 == 0) AfState.PASSIVE_FOCUSED else AfState.LOCKED_FOCUSED) }
    settled.take(4).forEach { image -> adapter.onImageAvailable { image } }
    // The queue keeps three frames: after frames 0 to 3 it reads [3, 2, 1], so adding frame 3
    // evicted and closed frame 0.
    assertEquals(settled.subList(1, 4).reversed(), node.images.toList())
    assertTrue(settled[0].isClosed)
    adapter.onImageAvailable { settled[4] }
    // Frame 4 evicts frame 1, leaving [4, 3, 2].
    assertEquals(settled.subList(2, 5).reversed(), node.images.toList())
    assertTrue(settled[1].isClosed)
    // Only evicted or rejected frames are closed; queued ones stay open.
    assertFalse(node.images.any { it.isClosed })

    // A throwing acquire is caught and logged once under the CXCP tag instead of escaping.
    adapter.onImageAvailable { throw IllegalStateException("closed") }
    assertEquals("Failed to acquire latest image", ShadowLog.getLogsForTag("CXCP").single().msg)
  }

  @Test
  fun countingAndStrayImageReaders() {
    val handed = mutableListOf<ImageReaderProxy>()
    // The listener records each reader handed to it, in order.
    val holder = CountingHolder(ImageReaderListener { handed += it })
    val reader = ImageReaderProxy { null }
    // Kind 2 increments the holder's count by one and forwards the same reader to its listener.
    CallbackAdapter(2, holder).onImageAvailable(reader)
    assertEquals(1, holder.count)
    assertEquals(listOf(reader), handed)

    // Kind 3 with a bare object target: a frame acquired off the main thread is left open, one
    // acquired on it is closed.
    val stray = CallbackAdapter(3, Any())
    val offMain = ImageProxy(null)
    // Joining before the assertion ensures the background call has finished.
    thread { stray.onImageAvailable { offMain } }.join()
    assertFalse(offMain.isClosed)
    val onMain = ImageProxy(null)
    // Robolectric runs the test body on the main looper's thread, so this call counts as on main.
    stray.onImageAvailable { onMain }
    assertTrue(onMain.isClosed)
  }

  @Test
  fun shutdownReleasesCamerasAndResetsState() {
    val repository = CameraRepository()
    repository.cameras["0"] = Camera()
    repository.cameras["1"] = Camera()
    // A camera from an earlier shutdown that has not reported back yet.
    val pending = Camera()
    // A camera from an earlier shutdown still releasing.
    repository.releasingCameras += pending
    val runtime = Executors.newSingleThreadExecutor()
    val state = lazy { StateHolder(context) }
    state.value.listeners += "listener"
    // The orientation callback writes rotation under the holder's lock.
    state.value.orientationListener.onOrientationChanged(90)
    assertEquals(90, state.value.rotation)

    // The stub Camera.release completes at once, so the two open cameras leave nothing behind and
    // only pending remains in releasingCameras.
    val shutdown = future(0, ShutdownTask(runtime, state, repository, ExecutorsCompat.directExecutor()))
    assertTrue(runtime.isShutdown)
    assertEquals(-1, state.value.rotation)
    assertTrue(state.value.listeners.isEmpty())
    assertTrue(repository.cameras.isEmpty())
    assertEquals(setOf(pending), repository.releasingCameras)
    // Shutdown waits while any camera is still releasing.
    assertFalse(shutdown.isDone)
    // Reporting the last releasing camera completes the deinit with null and clears both
    // repository fields.
    DispatchRunnable(9, repository, pending).run()
    assertNull(shutdown.get(5, SECONDS))
    assertNull(repository.deinitFuture)
    assertNull(repository.deinitCompleter)

    // With no cameras and nothing releasing, shutdown completes with null straight away.
    val idle = future(0, ShutdownTask(Executors.newSingleThreadExecutor(), lazy { StateHolder(context) }, CameraRepository(), ExecutorsCompat.directExecutor()))
    assertNull(idle.get(5, SECONDS))
  }

  @Test
  fun futuresCompleteThroughTheirCompleters() {
    val source = ResolvableFuture.create<Any?>()
    // Kind 5 passes the source future's value through once it is set.
    val passed = future(5, source)
    source.set("value")
    assertEquals("value", passed.get())
    val running = ResolvableFuture.create<Any?>()
    // Cancelling the derived future leaves the source running, so kind 5 does not send
    // cancellation back.
    future(5, running).cancel(true)
    assertFalse(running.isDone)

    val settable = SettableFutureHolder()
    // Kind 6 stores its completer on the holder; setting it resolves the future.
    val fromHolder = future(6, settable)
    settable.completer!!.set("settable")
    assertEquals("settable", fromHolder.get())
    val output = SurfaceOutput()
    // Kind 7 stores the close completer on the surface output in the same way.
    val closed = future(7, output)
    output.closeCompleter!!.set(null)
    assertTrue(closed.isDone)

    val ended = kotlinx.coroutines.Job()
    val cancelled = kotlinx.coroutines.Job()
    val failed = kotlinx.coroutines.Job()
    // Kind 20 hooks each job's completion: a normal end yields null, cancellation cancels the
    // future, and a failure fails it with the job's cause.
    val futures = listOf(ended, cancelled, failed).map { future(20, coroutines.Job(it)) }
    ended.complete()
    cancelled.cancel()
    failed.completeExceptionally(IOException("lost"))
    assertNull(futures[0].get())
    assertTrue(futures[1].isCancelled)
    // get wraps the failure in ExecutionException, whose cause keeps the "lost" message.
    assertEquals("lost", (runCatching { futures[2].get() }.exceptionOrNull() as ExecutionException).cause!!.message)

    val manager = context.getSystemService(CameraManager::class.java)!!
    // The shadow manager reports two camera IDs.
    shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
    // Kind 1 resolves with the manager's camera IDs in the order they were added; get uses a
    // timeout so a stalled fetch cannot hang the test.
    val ids = future(1, FetchHolder(CoroutineScope(Dispatchers.Default), manager))
    assertEquals(listOf("0", "1"), ids.get(5, SECONDS))
  }

  @Test
  fun keyEventReplyReportsHandled() {
    val handled = mutableListOf<Boolean>()
    // Kind 18 reads the handled field from a JSON reply and passes it through an inner kind 0
    // adapter to the key handler.
    val adapter = CallbackAdapter(18, CallbackAdapter(0, KeyHandler { handled += it }))
    adapter.onMessage(JSONObject("""{"handled":true}"""))
    adapter.onMessage(JSONObject("{}"))
    adapter.onMessage(null)
    // A missing field and a null message both count as not handled, giving true, false, false.
    assertEquals(listOf(true, false, false), handled)
  }

  @Test
  fun channelRepliesReportErrors() {
    // Kinds 25 to 29 behave alike: a three-element list fails with its own code, a non-list fails
    // with channel-error, and a list holding only null adds no result.
    for (kind in 25..29) {
      val results = mutableListOf<Result<Unit>>()
      val adapter = CallbackAdapter(kind, ApiCallbackHolder { results += it })
      adapter.onMessage(listOf("bad-arg", "Bad argument", null))
      adapter.onMessage("unreachable")
      adapter.onMessage(listOf(null))
      val codes = results.map { (it.exceptionOrNull() as PigeonFlutterAndroidError).code }
      // Two results from three messages shows the null-only reply was not reported.
      assertEquals(listOf("bad-arg", "channel-error"), codes)
    }

    // Kind 24 logs under the registrar tag instead of calling back.
    val removal = CallbackAdapter(24, ReferenceRemovalCallback(42))
    removal.onMessage(listOf("bad-arg", "Bad argument", "details"))
    removal.onMessage("unreachable")
    removal.onMessage(listOf(null))
    val logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")
    assertEquals(2, logs.size)
    // Both failures are logged, each ending with the identifier being removed.
    assertTrue(logs.all { it.msg.endsWith("identifier: 42") })
  }

  @Test
  fun scannerClosesAndReportsFailures() {
    // Registers the common, vision and barcode components so getClient can build a scanner in this
    // process.
    MlKitContext.initializeIfNeeded(context, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar()))
    val scanner = BarcodeScanning.getClient()
    // Completing the task closes the scanner, so a later process call fails with a message
    // mentioning closed.
    CallbackAdapter(0, scanner).onComplete(Tasks.forResult(null))
    val processed = scanner.process(InputImage.fromBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 0))
    // Idling the main looper lets the processing task settle before its exception is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(processed.exception!!.message!!.contains("closed"))

    val errors = mutableListOf<String>()
    val adapter = CallbackAdapter(0, ErrorConsumer { errors += it })
    // The consumer gets the exception's message, or its toString when the message is null, e.g.
    // java.io.IOException.
    adapter.onFailure(IOException("no camera"))
    adapter.onFailure(IOException())
    assertEquals(listOf("no camera", "java.io.IOException"), errors)
  }

  @Test
  fun zoomAppliesToTheSessionCamera() {
    val controls = DefaultCameraControls()
    val session = ScannerSession()
    val adapter = CallbackAdapter(0, ZoomController(session))
    // With no camera in the session, setZoom returns false and applies nothing.
    assertFalse(adapter.setZoom(2f))
    session.camera = Camera(controls)
    // With controls present the ratio is applied, so zoom reads 2.5.
    assertTrue(adapter.setZoom(2.5f))
    assertEquals(2.5f, controls.zoom)
    session.camera = Camera(null)
    // A camera without controls still returns true.
    assertTrue(adapter.setZoom(3f))
  }

  @Test
  fun forwardingReachesTargets() {
    val seen = mutableListOf<Any?>()
    CallbackAdapter(10, ResultSink { seen += it }).accept("result")
    // Kind 0 around a LambdaAdapter of kind 0 calls the wrapped lambda with the value.
    CallbackAdapter(0, LambdaAdapter(0, { value: Any? -> seen += value })).accept("lambda")
    val applied = CallbackAdapter(0, LambdaAdapter(0, { value: Any? -> seen += value; CompletedFuture.NULL })).apply("input")
    // apply returns the lambda's future itself, not a copy or wrapper.
    assertSame(CompletedFuture.NULL, applied)
    // transform returns the target function's result, null here.
    assertNull(CallbackAdapter(0, VoidFunctionTarget { seen += it; null }).transform("transform"))
    val event = CameraEvent()
    CallbackAdapter(0, EventTarget { seen += it }).onEvent(event)
    // The order shows each call reached its target synchronously, in call order.
    assertEquals(listOf("result", "lambda", "input", "transform", event), seen)
  }
}
