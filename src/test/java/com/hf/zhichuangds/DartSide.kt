/*
 * Plays the Dart side of the PlatformBle channel against MainActivity as Robolectric creates it.
 */
package com.hf.zhichuangds

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.BleMethodCallHandlerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DartSide {
    init {
        // The app's polling thread never ends: end those that earlier tests started.
        Thread.getAllStackTraces().forEach { (thread, stack) ->
            if (stack.any { it.className.startsWith(BleMethodCallHandlerImpl::class.java.name) }) {
                thread.setUncaughtExceptionHandler { _, _ -> }
                thread.interrupt()
            }
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine!!.binaryMessenger

    /** The platform side's calls that Dart received: method and arguments. */
    val received = ArrayList<Pair<String, Any?>>()

    init {
        messenger.dartListener = { _, method, arguments -> received.add(method to arguments) }
    }

    fun call(method: String, arguments: Any? = null): Any? = call(messenger, method, arguments)

    companion object {
        val NO_REPLY = Any()

        /** Calls [method] on PlatformBle, runs the main looper, and gives the reply, or NO_REPLY. */
        fun call(messenger: BinaryMessenger, method: String, arguments: Any? = null): Any? {
            var reply: Any? = NO_REPLY
            messenger.callFromDart("PlatformBle", method, arguments) { reply = it }
            shadowOf(Looper.getMainLooper()).idle()
            return reply
        }
    }
}
