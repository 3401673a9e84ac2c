// Stand-in for the Flutter engine (not rebuilt): no Dart VM and no renderer; its messenger plays
// the Dart side's part.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    fun destroy() = dartExecutor.handlers.clear()

    class DartExecutor : BinaryMessenger {
        val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
        val binaryMessenger: BinaryMessenger get() = this

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
            // Exceptions escape here; Flutter would answer them as errors.
            handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
        }
    }
}
