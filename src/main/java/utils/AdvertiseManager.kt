/*
 * Fills the Bluetooth objects that BleMethodCallHandlerImpl keeps, and hands payloads to its
 * polling thread through taskBean, one after the thread has taken the one before.
 */
package utils

import android.bluetooth.BluetoothAdapter
import io.flutter.plugins.BleMethodCallHandlerImpl
import java.util.concurrent.Executors

class AdvertiseManager private constructor() {

    private val sender = Executors.newSingleThreadExecutor()

    fun initBLE() {
        if (BleMethodCallHandlerImpl.bluetoothAdapter == null) {
            BleMethodCallHandlerImpl.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        if (BleMethodCallHandlerImpl.bluetoothLeAdvertiser == null) {
            BleMethodCallHandlerImpl.bluetoothLeAdvertiser = BleMethodCallHandlerImpl.bluetoothAdapter?.bluetoothLeAdvertiser
        }
    }

    fun sendAdvertise(list: List<ByteArray>) {
        sender.execute {
            for (data in list) {
                while (BleMethodCallHandlerImpl.taskBean.isNewTask) Thread.sleep(20)
                BleMethodCallHandlerImpl.taskBean.dataS = data
                BleMethodCallHandlerImpl.taskBean.isNewTask = true
            }
        }
    }

    companion object {
        private val instance = AdvertiseManager()

        fun getInstance(): AdvertiseManager = instance
    }
}
