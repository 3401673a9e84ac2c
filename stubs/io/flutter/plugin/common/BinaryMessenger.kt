// Stand-in for the Flutter engine's messenger (the engine is not rebuilt): calls go by channel
// name to the handler set for it, without a codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Plays the Dart side: sends [call] on [channel]; its answer reaches [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}
