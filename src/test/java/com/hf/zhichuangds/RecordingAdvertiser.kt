/*
 * Test shadow of the LE advertiser: records what goes on air through the advertising-set calls
 * that the app makes, then calls through to Android.
 */
package com.hf.zhichuangds

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Extends Robolectric's own advertiser shadow, so advertiser calls not overridden here keep that
 * shadow's behaviour.
 */
@Implements(BluetoothLeAdvertiser::class)
class RecordingAdvertiser : ShadowBluetoothLeAdvertiser() {

    @RealObject
    private lateinit var real: BluetoothLeAdvertiser
    /**
     * The callback of the set started last. A stop records an event only for this callback.
     */
    private var running: AdvertisingSetCallback? = null

    @Implementation
    protected fun startAdvertisingSet(
        parameters: AdvertisingSetParameters?, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
        periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
        duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback?
    ) {
        // advertiseData must not be null, or !! throws. Each manufacturer id gives one event with
        // its bytes as lowercase hex pairs: id 78 with bytes 1 and 200 gives "on air: id 78, 01
        // c8".
        val data = advertiseData!!.manufacturerSpecificData
        for (i in 0 until data.size()) {
            record("on air: id ${data.keyAt(i)}, " + data.valueAt(i).joinToString(" ") { "%02x".format(it) })
        }
        running = callback
        // Calls Android's real method, skipping this shadow, so recording adds to the normal
        // behaviour rather than replacing it.
        reflector(Real::class.java, real).startAdvertisingSet(
            parameters, advertiseData, scanResponse, periodicParameters, periodicData,
            duration, maxExtendedAdvertisingEvents, callback
        )
    }

    @Implementation
    protected fun stopAdvertisingSet(callback: AdvertisingSetCallback?) {
        // A null callback, another set's callback, or a second stop of the same set records
        // nothing, because running is cleared on the first stop.
        if (callback != null && callback == running) {
            running = null
            record("advertising stopped")
        }
        reflector(Real::class.java, real).stopAdvertisingSet(callback)
    }

    @ForType(BluetoothLeAdvertiser::class)
    interface Real {
        @Direct
        fun startAdvertisingSet(
            parameters: AdvertisingSetParameters?, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
            periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
            duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback?
        )

        @Direct
        fun stopAdvertisingSet(callback: AdvertisingSetCallback?)
    }

    /**
     * Both fields are static and outlive a test, so SendDataTest clears events before each test.
     * CopyOnWriteArrayList lets the test thread read events while another thread adds them.
     */
    companion object {
        /** What went on air and when it stopped, in order. */
        val events = CopyOnWriteArrayList<String>()
        /**
         * Example sets this listener to print each event live and resets it to null at the end.
         */
        var listener: ((String) -> Unit)? = null

        private fun record(event: String) {
            events.add(event)
            listener?.invoke(event)
        }
    }
}
