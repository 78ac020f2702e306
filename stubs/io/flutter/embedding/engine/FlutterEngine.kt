/*
 * Stand-in for the Flutter embedding's engine: it owns the in-process messenger to the Dart side;
 * plugins.add attaches a plugin, and destroy detaches every attached plugin.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {

    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger)
    private val attached = ArrayList<FlutterPlugin>()

    inner class Plugins {
        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
        }
    }

    fun destroy() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}
