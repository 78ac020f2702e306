/*
 * Opens a method channel named PlatformBle when the plugin is attached to a Flutter engine, and
 * sends its calls to a BleMethodCallHandlerImpl built from the app context. Detaching removes this
 * instance's handler, and clears the channel if it is still this instance's. The channel lives in
 * the companion object, so one reference is shared by all instances, and a second setup replaces
 * the first.
 */
package io.flutter.plugins

import android.content.Context
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class BluetoothLeAdvPlugin : FlutterPlugin {


    private val CHANNEL_NAME: String = "PlatformBle"
    private var ownChannel: MethodChannel? = null

    /**
     * Older registration path: it builds a new plugin and sets up the channel from the registrar's
     * messenger and context.
     */
    fun registerWith(registrar: PluginRegistry.Registrar) {
        val plugin = BluetoothLeAdvPlugin()
        plugin.setupChannel(registrar.messenger(), registrar.context())
    }

    private fun setupChannel(messenger: BinaryMessenger, context: Context) {
        channel = MethodChannel(messenger, CHANNEL_NAME)
        ownChannel = channel
        channel!!.setMethodCallHandler(BleMethodCallHandlerImpl(context))
    }

    /**
     * Needs a channel from an earlier setupChannel, because ownChannel!! throws on null.
     */
    private fun teardownChannel() {
        ownChannel!!.setMethodCallHandler(null)
        if (channel === ownChannel) channel = null
    }

    companion object {

        var channel: MethodChannel? = null

    }

    override fun onAttachedToEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        setupChannel(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }
}
