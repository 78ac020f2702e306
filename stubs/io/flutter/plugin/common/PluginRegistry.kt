/*
 * Stand-in for the Flutter embedding's older registration path.
 */
package io.flutter.plugin.common

import android.content.Context

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger

        fun context(): Context
    }
}
