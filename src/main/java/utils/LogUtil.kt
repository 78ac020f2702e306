/*
 * Sends error messages to the Android log under one fixed tag.
 */
package utils

import android.util.Log

object LogUtil {
    private const val TAG = "PlatformBle"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
