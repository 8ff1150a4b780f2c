/*
 * Carries a channel error's code, message and details as a Throwable, plus small holders for a
 * removed reference's identifier and a reply callback.
 */
package webview

class PigeonFlutterAndroidError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

class ReferenceRemovalCallback(val identifier: Long)

class ApiCallbackHolder(val callback: (Result<Unit>) -> Unit)
