/*
 * Turns a channel error's code, message and details into a PigeonFlutterAndroidError and hands the
 * reply callback a failed Result carrying it.
 */
package pigeon

import webview.PigeonFlutterAndroidError

object PigeonReplies {
  fun reportError(error: Throwable, apiName: String, callback: (Result<Unit>) -> Unit) {
    callback(Result.failure(error))
  }

  fun reportChannelError(code: String, message: String, details: Any?, apiName: String, callback: (Result<Unit>) -> Unit) {
    reportError(PigeonFlutterAndroidError(code, message, details), apiName, callback)
  }
}
