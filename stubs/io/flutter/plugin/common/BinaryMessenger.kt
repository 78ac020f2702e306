/*
 * Stand-in for the Flutter embedding's messenger: in-process, with no codec. A call from the Dart
 * side reaches, on the main thread, the handler that the channel of that name set; the platform
 * side's invokeMethod reaches dartListener.
 */
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper

class BinaryMessenger {

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener for the platform side's calls: channel, method, arguments. */
    var dartListener: ((String, String, Any?) -> Unit)? = null

    /**
     * A call from the Dart side; the handler's reply, if it gives one, goes to [reply]: a
     * NotImplementedError for a method that the handler does not know.
     */
    fun callFromDart(channel: String, method: String, arguments: Any?, reply: (Any?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = reply(result)

                override fun notImplemented() = reply(NotImplementedError(method))
            })
        }
    }
}
