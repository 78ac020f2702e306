/*
 * Follows sendData from the Dart call to the recording advertiser shadow. With Bluetooth on, it
 * checks the vibration, a permission request under code 2, and one advertisement that stops after
 * about four seconds. With Bluetooth off, it checks that enabling Bluetooth is asked for and that
 * nothing goes on air. The waits poll in real time because the payload reaches the advertiser on
 * threads outside the main looper.
 */
package com.hf.zhichuangds

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SendDataTest {

    private lateinit var dart: DartSide
    /**
     * Type 1 and ten data values. The expected air bytes are 01, then 01 to 08, then 08 c8 0a,
     * with 200 showing as c8.
     */
    private val command = mapOf("type" to 1, "data" to arrayListOf(1, 2, 3, 4, 5, 6, 7, 8, 200, 10))

    @Before
    fun start() {
        RecordingAdvertiser.events.clear()
        dart = DartSide()
    }

    /**
     * Every 20 ms this runs the main looper and checks again, until done() holds or millis pass.
     * The final done() call decides, so a condition met on the last step still counts.
     */
    private fun waitFor(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        return done()
    }

    @Test
    fun sendDataVibratesAsksForPermissionsAndAdvertisesThePackedPayloadFor4s() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        dart.call("sendData", command)

        val vibrator = dart.activity.application.getSystemService(Vibrator::class.java)
        assertEquals(100L, shadowOf(vibrator).milliseconds)
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertArrayEquals(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), request.requestedPermissions
        )
        assertEquals(2, request.requestCode)

        assertTrue(waitFor(1000) { RecordingAdvertiser.events.isNotEmpty() })
        // Timing starts only once the first event is seen. The bound of 3700 ms, not 4000, leaves
        // slack for that delay and the polling steps.
        val started = System.currentTimeMillis()
        assertEquals("on air: id 78, 01 01 02 03 04 05 06 07 08 08 c8 0a", RecordingAdvertiser.events[0])
        assertTrue(waitFor(5000) { RecordingAdvertiser.events.size == 2 })
        assertTrue(System.currentTimeMillis() - started >= 3700)
        assertEquals("advertising stopped", RecordingAdvertiser.events[1])
    }

    @Test
    fun sendDataWithBluetoothOffAsksToEnableItAndPutsNothingOnAir() {
        dart.call("sendData", command)
        val app = shadowOf(dart.activity.application)
        val started = ArrayList<String?>()
        assertTrue(waitFor(1000) {
            app.nextStartedActivity?.let { started.add(it.action) }
            BluetoothAdapter.ACTION_REQUEST_ENABLE in started
        })
        // Gives the app's threads time to act before checking that nothing at all went on air.
        Thread.sleep(300)
        assertEquals(emptyList<String>(), RecordingAdvertiser.events)
    }
}
