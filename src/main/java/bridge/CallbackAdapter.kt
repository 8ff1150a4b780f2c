/*
 * A single adapter class implements many unrelated callback interfaces, and `kind` together with
 * `target` decides what each callback does. Each override casts `target` to the type that callback
 * expects and forwards to it; several overrides also switch on `kind` to choose among branches.
 * The adapter keeps no mutable state of its own. Any shared state lives in the targets and is
 * guarded by the targets' own locks. Callers must pair each `kind` with a matching `target` type,
 * because a mismatch only appears as a ClassCastException when the callback fires.
 */
package bridge

import android.util.Log

import arch.ValueFunction
import camera.AeState
import camera.AfState
import camera.AwbState
import camera.CameraRepository
import camera.ImageReaderListener
import camera.ImageReaderProxy
import camerapipe.CameraCaptureHolder
import camerapipe.FetchHolder
import camerapipe.FetchTask
import channel.MessageHandler
import channel.MethodCallHandler
import com.aubeetoilee.aubescreen.MainActivity
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import common.LambdaAdapter
import concurrent.FutureCompleter
import concurrent.FutureResolver
import coroutines.Builders
import coroutines.Job
import futures.CompletedFuture
import futures.FutureFunction
import futures.FutureUtils
import handlers.KeyHandler
import handlers.SurfaceResultCallback
import io.flutter.view.TextureRegistry
import lifecycle.VoidFunctionTarget
import listenable.PendingResult
import metadata.CaptureResultInfo
import pigeon.PigeonReplies
import plugin.MethodInvocation
import plugin.MethodResult
import preview.SurfaceCallbackAdapter
import processing.SettableFutureHolder
import processing.SurfaceOutput
import scanner.ErrorConsumer
import scanner.EventTarget
import scanner.ResultSink
import scanner.ScannerSession
import scanner.ZoomController
import scanner.ZoomUnavailableException
import tasks.Consumer
import tasks.OnCompleteListener
import tasks.OnFailureListener
import tasks.Task
import util.ExecutorsCompat
import util.FutureAdapter
import util.Logger
import util.ResultFailures
import util.ThreadChecks
import webview.ApiCallbackHolder
import webview.PigeonFlutterAndroidError
import webview.ReferenceRemovalCallback

import org.json.JSONException
import org.json.JSONObject

// One adapter class for many callback interfaces; `kind` selects the behaviour.
class CallbackAdapter(
  val kind: Int,
  val target: Any,
) : FutureResolver,
  SurfaceProvider,
  ImageReaderListener,
  MethodCallHandler,
  CameraEventListener,
  OnCompleteListener,
  OnFailureListener,
  Consumer,
  ZoomSuggestionOptions.ZoomCallback,
  FutureFunction,
  ValueFunction,
  MessageHandler {

  /**
   * This constructor fixes `kind` at 9 and stores only the producer as `target`; the `session`
   * argument is not kept.
   */
  constructor(session: ScannerSession, producer: TextureRegistry.SurfaceProducer) : this(9, producer)

  /**
   * The producer gets a surface callback bound to this request and is resized to the requested
   * resolution (for example 1280x720) before `getSurface` is called, so the surface handed to the
   * request comes after the resize.
   */
  override fun onSurfaceRequested(request: SurfaceRequest) {
    val producer = target as TextureRegistry.SurfaceProducer
    producer.setCallback(SurfaceCallbackAdapter(1, request))
    val resolution = request.resolution
    producer.setSize(resolution.width, resolution.height)
    val surface = producer.getSurface()
    // The result callback runs on the direct executor, so no thread is left behind per request,
    // and the same surface is passed to that callback.
    request.provideSurface(surface, ExecutorsCompat.directExecutor(), SurfaceResultCallback(3, surface))
  }

  /**
   * The lambda's return value is cast to PendingResult, so a lambda that returns anything else
   * makes this throw ClassCastException.
   */
  override fun apply(input: Any?): PendingResult = (target as LambdaAdapter).invoke(input) as PendingResult

  /**
   * Kind 10 delivers the value to a ResultSink, and every other kind passes it to a LambdaAdapter.
   */
  override fun accept(value: Any?) {
    when (kind) {
      10 -> (target as ResultSink).deliver(value)
      else -> (target as LambdaAdapter).invoke(value)
    }
  }

  override fun onEvent(event: CameraEvent) {
    (target as EventTarget).onEvent(event)
  }

  /**
   * There are three image policies. Kind 2 counts and delegates, kind 3 discards stray images, and
   * any other kind keeps a small queue of well-converged frames.
   */
  override fun onImageAvailable(reader: ImageReaderProxy) {
    when (kind) {
      2 -> {
        // The counter is incremented under the holder's lock before delegating, so the image is
        // counted even if the delegate throws.
        val holder = target as CountingHolder
        synchronized(holder.lock) {
          holder.count++
        }
        holder.onImageAvailable(reader)
      }
      3 -> {
        try {
          // This is the no-request path, so any image acquired here is closed at once to free its
          // buffer. An IllegalStateException from acquiring is swallowed silently.
          val image = reader.acquireLatestImage()
          Logger.debug("CaptureNode", "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (image == null))
          if (image != null) {
            ThreadChecks.checkMainThread()
            Logger.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
            image.close()
          }
        } catch (e: IllegalStateException) {
        }
      }
      else -> {
        // This branch keeps at most three qualifying frames in the capture node's queue.
        val holder = target as CameraCaptureHolder
        try {
          val imageProxy = reader.acquireLatestImage()
          if (imageProxy != null) {
            val captureNode = holder.captureNode
            val info = imageProxy.imageInfo()
            var stalePhoto: ImageProxy? = null
            // If the image info is not a CaptureResultInfo there is no capture result, and the
            // frame takes the discard path below.
            val captureResult = if (info is CaptureResultInfo) info.captureResult else null
            // Only frames with AF locked or passively focused and AE/AWB converged are kept.
            if (captureResult == null ||
              (captureResult.afState() != AfState.LOCKED_FOCUSED && captureResult.afState() != AfState.PASSIVE_FOCUSED ||
                (captureResult.aeState() != AeState.CONVERGED || captureResult.awbState() != AwbState.CONVERGED))
            ) {
              // A discarded frame must be closed here because nothing else holds it. For example,
              // AF LOCKED_FOCUSED with AE CONVERGED but AWB not converged lands here.
              imageProxy.close()
            } else {
              synchronized(captureNode.lock) {
                // When three frames are already queued, one is dequeued before the new frame is
                // added at the front. The queue therefore stays at three: for example, three
                // queued plus one new gives three after the add.
                if (captureNode.images.size >= 3) {
                  stalePhoto = captureNode.dequeue()
                }
                captureNode.images.addFirst(imageProxy)
              }
              // The evicted frame is taken out of the queue under the lock but closed outside it,
              // so the reader's buffer is returned.
              if (stalePhoto != null) {
                stalePhoto.close()
              }
            }
          }
        } catch (e: IllegalStateException) {
          // Acquisition failed, so there is no image to close. The error is logged only when error
          // logging is enabled.
          if (Logger.isErrorLoggable()) Log.e("CXCP", "Failed to acquire latest image")
        }
      }
    }
  }

  /**
   * Each branch wires the completer so that something else completes it later. The returned string
   * is only a descriptive tag for the future.
   */
  override fun attachCompleter(completer: FutureCompleter): Any = when (kind) {
    0 -> {
      // Shutdown first stops the runtime. If the state holder was initialized, it disables the
      // orientation listener, drops listeners and resets rotation to -1 under the state lock.
      val shutdown = target as ShutdownTask
      shutdown.runtime.shutdown()
      if (shutdown.stateHolder.isInitialized()) {
        val state = shutdown.stateHolder.value as StateHolder
        synchronized(state.lock) {
          state.orientationListener.disable()
          state.listeners.clear()
          state.rotation = -1
        }
      }
      val repository = shutdown.repository
      val deinitFuture: PendingResult = synchronized(repository.lock) {
        // With no cameras open, the existing deinit future is reused, or the already-completed
        // NULL future is used when none exists, so the completer can fire at once.
        if (repository.cameras.isEmpty()) {
          repository.deinitFuture ?: CompletedFuture.NULL
        } else {
          var future = repository.deinitFuture
          // The first deinit with cameras creates the future through a kind-4 adapter, which
          // stores its completer in the repository. Repeated shutdowns reuse that same future.
          if (future == null) {
            future = FutureAdapter.getFuture(CallbackAdapter(4, repository))
            repository.deinitFuture = future
          }
          // The cameras are recorded as releasing before their release listeners are attached, and
          // the map is cleared afterwards. Each release completion runs a kind-9 DispatchRunnable
          // with the repository and that camera on the direct executor.
          repository.releasingCameras.addAll(repository.cameras.values)
          for (camera in repository.cameras.values) {
            camera.release().addListener(DispatchRunnable(9, repository, camera), ExecutorsCompat.directExecutor())
          }
          repository.cameras.clear()
          future
        }
      }
      // The shutdown completer is finished by a kind-1 DispatchRunnable on the shutdown executor
      // only after the deinit future completes.
      deinitFuture.addListener(DispatchRunnable(1, shutdown, completer), shutdown.executor)
      "CameraX shutdownInternal"
    }
    4 -> {
      val repository = target as CameraRepository
      synchronized(repository.lock) {
        // Kind 4 only records the completer under the repository lock; completing it is left to
        // whoever holds the repository.
        repository.deinitCompleter = completer
      }
      "CameraRepository-deinit"
    }
    5 -> {
      val future = target as PendingResult
      // Kind 5 forwards the wrapped future's outcome into the completer on the direct executor.
      // The tag embeds the future's string form.
      FutureUtils.propagate(false, future, completer, ExecutorsCompat.directExecutor())
      "nonCancellationPropagating[$future]"
    }
    6 -> {
      val future = target as SettableFutureHolder
      // The holder keeps the completer, and the tag identifies the holder by its hash code.
      future.completer = completer
      "SettableFuture hashCode: " + future.hashCode()
    }
    7 -> {
      (target as SurfaceOutput).closeCompleter = completer
      "SurfaceOutputImpl close future complete"
    }
    // Kind 20 completes the completer through a kind-6 LambdaAdapter when the job finishes.
    20 -> {
      (target as Job).invokeOnCompletion(LambdaAdapter(6, completer))
      "Job.asListenableFuture"
    }
    else -> {
      // Any other kind launches a FetchTask in the holder's scope, and that task owns the
      // completer.
      val fetchHolder = target as FetchHolder
      Builders.launch(fetchHolder.scope, null, FetchTask(fetchHolder, completer, null), 3)
      "FetchData for PipeCameraPresence0"
    }
  }

  override fun onMessage(message: Any?) {
    when (kind) {
      // The handled flag stays false when the message is null or its JSON cannot be read, and
      // KeyHandler is still notified. The handler is reached through the nested adapter's own
      // target.
      18 -> {
        var handled = false
        if (message != null) {
          try {
            handled = (message as JSONObject).getBoolean("handled")
          } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
          }
        }
        ((target as CallbackAdapter).target as KeyHandler).onHandled(handled)
      }
      24 -> {
        val identifier = (target as ReferenceRemovalCallback).identifier
        // A reply list with more than one element is treated as an error triple of code, message
        // and details. A shorter list is taken as success and nothing is done. A non-list reply
        // means the channel could not be reached.
        if (message is List<*>) {
          if (message.size > 1) {
            val code = message[0] as String
            val errorMessage = message[1] as String
            val details = message[2] as String?
            ResultFailures.createFailure(PigeonFlutterAndroidError(code, errorMessage, details))
            Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
          }
        } else {
          ResultFailures.createFailure(
            PigeonFlutterAndroidError(
              "channel-error",
              "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
              "",
            )
          )
          Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
        }
      }
      // Kinds 25 to 28 and the default branch follow the same reply pattern and differ only in the
      // API name reported: 25 AndroidMessage, 26 Certificate, 27 ClientCertRequest, 28
      // ConsoleMessage, and every other kind CookieManager.
      25 -> {
        val callback = (target as ApiCallbackHolder).callback
        if (message is List<*>) {
          if (message.size > 1) {
            val code = message[0] as String
            val errorMessage = message[1] as String
            val details = message[2] as String?
            PigeonReplies.reportError(PigeonFlutterAndroidError(code, errorMessage, details), "AndroidMessage", callback)
          }
        } else {
          PigeonReplies.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
            "", "AndroidMessage", callback,
          )
        }
      }
      26 -> {
        val callback = (target as ApiCallbackHolder).callback
        if (message is List<*>) {
          if (message.size > 1) {
            val code = message[0] as String
            val errorMessage = message[1] as String
            val details = message[2] as String?
            PigeonReplies.reportError(PigeonFlutterAndroidError(code, errorMessage, details), "Certificate", callback)
          }
        } else {
          PigeonReplies.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
            "", "Certificate", callback,
          )
        }
      }
      27 -> {
        val callback = (target as ApiCallbackHolder).callback
        if (message is List<*>) {
          if (message.size > 1) {
            val code = message[0] as String
            val errorMessage = message[1] as String
            val details = message[2] as String?
            PigeonReplies.reportError(PigeonFlutterAndroidError(code, errorMessage, details), "ClientCertRequest", callback)
          }
        } else {
          PigeonReplies.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
            "", "ClientCertRequest", callback,
          )
        }
      }
      28 -> {
        val callback = (target as ApiCallbackHolder).callback
        if (message is List<*>) {
          if (message.size > 1) {
            val code = message[0] as String
            val errorMessage = message[1] as String
            val details = message[2] as String?
            PigeonReplies.reportError(PigeonFlutterAndroidError(code, errorMessage, details), "ConsoleMessage", callback)
          }
        } else {
          PigeonReplies.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
            "", "ConsoleMessage", callback,
          )
        }
      }
      else -> {
        val callback = (target as ApiCallbackHolder).callback
        if (message is List<*>) {
          if (message.size > 1) {
            val code = message[0] as String
            val errorMessage = message[1] as String
            val details = message[2] as String?
            PigeonReplies.reportError(PigeonFlutterAndroidError(code, errorMessage, details), "CookieManager", callback)
          }
        } else {
          PigeonReplies.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
            "", "CookieManager", callback,
          )
        }
      }
    }
  }

  /**
   * The task is not inspected, so the scanner is closed whatever the task's outcome.
   */
  override fun onComplete(task: Task) {
    (target as BarcodeScanner).close()
  }

  /**
   * The localized message is used when present, otherwise the exception's string form.
   */
  override fun onFailure(e: Exception) {
    (target as ErrorConsumer).onError(e.localizedMessage ?: e.toString())
  }

  /**
   * "lienInitial" returns the stored link once and then clears it, so a second call receives null.
   * Every other method is answered as not implemented.
   */
  override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
    if (call.method == "lienInitial") {
      val activity = target as MainActivity
      result.success(activity.initialLink)
      activity.initialLink = null
      return
    }
    result.notImplemented()
  }

  /**
   * Returns false only when the session has no camera. It returns true whenever a camera exists,
   * even if its camera control is null and no zoom ratio was set.
   */
  override fun setZoom(ratio: Float): Boolean {
    val controller = target as ZoomController
    return try {
      val session = controller.session!!
      val camera = session.camera ?: throw ZoomUnavailableException()
      val controls = camera.cameraControl()
      if (controls != null) {
        controls.setZoomRatio(ratio)
      }
      true
    } catch (e: ZoomUnavailableException) {
      false
    }
  }

  /**
   * The cast to Void? means the result is always null when the call succeeds.
   */
  override fun transform(input: Any?): Any? = (target as VoidFunctionTarget).apply(input) as Void?
}
