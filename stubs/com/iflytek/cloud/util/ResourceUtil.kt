/*
 * Stand-in for the cloud speech SDK's resource paths.
 */
package com.iflytek.cloud.util

import android.content.Context

object ResourceUtil {
    enum class RESOURCE_TYPE { assets }

    fun generateResourcePath(context: Context, type: RESOURCE_TYPE, path: String): String =
        "file:///android_asset/$path"
}
