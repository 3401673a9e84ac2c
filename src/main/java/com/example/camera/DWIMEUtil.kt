package com.example.camera

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout

/**
 * The keyboard's input helper.
 */
object DWIMEUtil {

    /** Starts a keyboard session: the keyboard view goes back to its default size. */
    fun init(context: Context) {
        // Both zeros give full width and wrap-content height, undoing any earlier setup call.
        setup(context, 9, 0, 0)
    }

    /** Sizes the keyboard view to [width] x [height] pixels; 0 leaves a side at its default. */
    fun setup(context: Context, type: Int, width: Int, height: Int) {
        // Only the keyboard service has a view to size; from any other context this returns
        // without change.
        val view = (context as? FlutterInputIME)?.flutterView ?: return
        view.layoutParams = FrameLayout.LayoutParams(
            if (width == 0) ViewGroup.LayoutParams.MATCH_PARENT else width,
            if (height == 0) ViewGroup.LayoutParams.WRAP_CONTENT else height
        )
    }

    /** Sends the key that [command] names ("KEYCODE_DEL", or its number); false when it can't. */
    fun keyInput(command: String, inputConnection: InputConnection?): Boolean {
        // Takes a KEYCODE_ name or a decimal number; anything else gives KEYCODE_UNKNOWN and no
        // key is sent.
        val keyCode = KeyEvent.keyCodeFromString(command)
        if (inputConnection == null || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return false
        }
        // A down then an up event make one full key press; KEYCODE_DEL deletes one character
        // before the cursor.
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        return true
    }
}
