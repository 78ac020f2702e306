/*
 * Runs one vibration of the given number of milliseconds at the default strength, using the system
 * vibrator service.
 */
package utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object VibrateHelp {
    /** One vibration of [millis] milliseconds. */
    fun vSimple(context: Context, millis: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
