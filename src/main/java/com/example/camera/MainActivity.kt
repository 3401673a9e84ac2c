/*
 * Registers the channel handler on the activity's engine; FlutterInputIME registers the same
 * handler class on its own engine. showInputMethodPicker answers a call once the system picker has
 * been asked for.
 */
package com.example.camera

import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's Flutter screen; its channel is answered by [MyMethodCallHandler].
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The handler is built with this activity, while the keyboard builds it with itself, so
        // calls such as closeKeyboard answer differently per engine.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(MyMethodCallHandler(this, messenger))
    }

    fun showInputMethodPicker(result: MethodChannel.Result) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        // Answers true as soon as the picker is requested; the user's choice is neither awaited
        // nor reported.
        result.success(true)
    }

    companion object {
        const val CHANNEL = "com.example.camera/native"
    }
}
