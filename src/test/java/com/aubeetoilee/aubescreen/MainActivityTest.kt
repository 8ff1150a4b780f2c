/*
 * Launches the activity with a view intent and drives its method-call handler through a recording
 * reply. The launch link is handed out on the first request only, and any other method name is
 * reported as not implemented.
 */
package com.aubeetoilee.aubescreen

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import plugin.MethodInvocation
import plugin.MethodResult

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Records each success value in order and flags any notImplemented call.
   */
  private class Reply : MethodResult {
    val values = mutableListOf<Any?>()
    var notImplemented = false

    override fun success(result: Any?) {
      values += result
    }

    override fun notImplemented() {
      notImplemented = true
    }
  }

  @Test
  fun initialLinkIsHandedOutOnce() {
    val link = "https://example.com/screen/42"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val reply = Reply()

    activity.methodCallHandler.onMethodCall(MethodInvocation("lienInitial"), reply)
    activity.methodCallHandler.onMethodCall(MethodInvocation("lienInitial"), reply)
    // The second request gets null, because the first consumes the link.
    assertEquals(listOf(link, null), reply.values)

    activity.methodCallHandler.onMethodCall(MethodInvocation("autre"), reply)
    assertTrue(reply.notImplemented)
    // Handing out the link also clears the activity's field.
    assertNull(activity.initialLink)
  }
}
