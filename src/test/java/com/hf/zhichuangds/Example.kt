/*
 * The example: runs the app under Robolectric, the Android host, and plays the Dart side, the user
 * and the device from the lines of the file that -Dinput names (see README). It prints what
 * happens as it happens.
 */
package com.hf.zhichuangds

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.Vibrator
import com.iflytek.cloud.SpeechRecognizer
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Example {

    private lateinit var dart: DartSide
    /**
     * The last permission request already printed. report compares by identity, so it prints a
     * request once, but prints a new request object even if it asks for the same permissions.
     */
    private var lastRequest: ShadowActivity.PermissionsRequest? = null

    @Test
    fun run() {
        ShadowLog.stream = System.out
        RecordingAdvertiser.listener = { println(it) }
        dart = DartSide()
        // Replaces DartSide's recording listener, so platform calls to Dart are printed as they
        // arrive instead of being kept in received.
        dart.messenger.dartListener = { _, method, arguments -> println("Dart received $method $arguments") }
        // System.getProperty gives null when -Dinput is not set, and File then throws, so a run
        // needs that property.
        for (line in File(System.getProperty("input")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // The first word picks the action and the rest after the first space is its argument.
            // A line with no space, such as "doPermissions", gives an empty rest.
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            // grant adds the android.permission. prefix unless the name has a dot: "grant
            // RECORD_AUDIO" grants android.permission.RECORD_AUDIO.
            when (word) {
                "say" -> SpeechRecognizer.heard = rest
                "grant" -> shadowOf(dart.activity.application)
                    .grantPermissions(if ('.' in rest) rest else "android.permission.$rest")
                "bluetooth" -> shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(rest == "on")
                "wait" -> repeat((rest.toLong() / 100).toInt()) {
                    // "wait 250" gives 250 / 100 = 2 steps, so a remainder under 100 ms is
                    // dropped. Each step sleeps in real time so the app's own threads can run,
                    // then moves the main looper's clock on by the same 100 ms.
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    report()
                }
                "destroy" -> dart.controller.destroy()
                else -> {
                    // Any other word is a PlatformBle method. A JSON argument becomes plain maps
                    // and lists first, because the in-process messenger has no codec.
                    val reply = dart.call(word, if (rest.isEmpty()) null else plain(JSONObject(rest)))
                    // NO_REPLY means the handler did not answer while the looper ran. A null reply
                    // is still printed.
                    if (reply != DartSide.NO_REPLY) println("reply: $reply")
                }
            }
            report()
        }
        // The listener is static, so clearing it stops later tests in the same JVM from printing
        // through this one.
        RecordingAdvertiser.listener = null
    }

    /** Prints the vibrations, permission requests and started activities since the last report. */
    private fun report() {
        val app = dart.activity.application
        val vibrator = app.getSystemService(Vibrator::class.java)!!
        if (shadowOf(vibrator).isVibrating) {
            println("vibrate ${shadowOf(vibrator).milliseconds} ms")
            // Cancelling ends the shadow's vibration so the next report does not print the same
            // one again.
            vibrator.cancel()
        }
        val request = shadowOf(dart.activity).lastRequestedPermission
        if (request != null && request !== lastRequest) {
            println("permission request ${request.requestCode}: ${request.requestedPermissions.joinToString()}")
            lastRequest = request
        }
        // nextStartedActivity removes each activity it returns, so this drains the queue, and
        // break leaves the loop at the first null.
        while (true) println("started activity: " + (shadowOf(app).nextStartedActivity ?: break).action)
    }

    /**
     * Recursively turns org.json objects and arrays into Kotlin maps and lists, keeping the keys'
     * iteration order. For example, {"type":1,"data":[1,2]} becomes type → 1 and data → [1, 2].
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
        else -> value
    }
}
