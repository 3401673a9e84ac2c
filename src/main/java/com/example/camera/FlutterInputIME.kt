package com.example.camera

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The keyboard: its own Flutter engine answers the same channel as [MainActivity], and that
 * engine's view is the input view.
 */
class FlutterInputIME : InputMethodService() {
    lateinit var flutterEngine: FlutterEngine
    lateinit var flutterView: FlutterView

    override fun onCreate() {
        super.onCreate()
        flutterEngine = FlutterEngine(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Same handler class as MainActivity, but given this service as context, so keyboard-only
        // calls such as imeSetup or closeKeyboard work here and answer false from the app.
        MethodChannel(messenger, MainActivity.CHANNEL).setMethodCallHandler(MyMethodCallHandler(this, messenger))
        flutterView = FlutterView(this)
        flutterView.attachToFlutterEngine(flutterEngine)
    }

    /**
     * Always the view built in onCreate; a repeated call from the system builds nothing new.
     */
    override fun onCreateInputView(): View = flutterView

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Kept in the shared field so the handler can answer the editor's imeOptions; null again
        // once input finishes.
        mInputEditorInfo = attribute
    }

    override fun onFinishInput() {
        super.onFinishInput()
        mInputEditorInfo = null
    }

    override fun onDestroy() {
        flutterEngine.destroy()
        super.onDestroy()
    }

    companion object {
        /** The editor being typed into, or null when no input is started. */
        var mInputEditorInfo: EditorInfo? = null
    }
}
