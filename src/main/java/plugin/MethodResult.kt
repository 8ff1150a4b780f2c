package plugin

class MethodInvocation(val method: String)

// The engine's reply to Dart.
interface MethodResult {
  /**
   * A null result is still a success, as the second reply shows.
   */
  fun success(result: Any?)
  fun notImplemented()
}
