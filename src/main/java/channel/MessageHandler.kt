/*
 * Two callback shapes: a raw channel message, and a method call with its reply.
 */
package channel

import plugin.MethodInvocation
import plugin.MethodResult

fun interface MessageHandler {
  fun onMessage(message: Any?)
}

fun interface MethodCallHandler {
  fun onMethodCall(call: MethodInvocation, result: MethodResult)
}
