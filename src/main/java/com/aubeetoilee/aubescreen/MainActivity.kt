package com.aubeetoilee.aubescreen

import android.app.Activity
import android.os.Bundle
import bridge.CallbackAdapter
import channel.MethodCallHandler

class MainActivity : Activity() {
  var initialLink: String? = null

  // The handler that the engine registers on its channel.
  val methodCallHandler: MethodCallHandler = CallbackAdapter(0, this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // dataString is null when started without a link; the handler hands it out once.
    initialLink = intent.dataString
  }
}
