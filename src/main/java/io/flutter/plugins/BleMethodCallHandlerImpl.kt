/*
 * Bridges a Flutter method channel to BLE advertising and speech recognition on Android.
 * onMethodCall dispatches each channel method. "sendData" packs the caller's integer list into a
 * message through MsgManager and hands it to AdvertiseManager. "startListen" starts recognition
 * whose text returns to Dart as "messageFun", while its end, an error or a failed start returns
 * "nullFun" through BluetoothLeAdvPlugin.channel. Advertising state lives in the companion object,
 * shared by every instance; the constructor fills it and starts a thread that polls taskBean every
 * 200 ms, starts advertising its payload through startADV and stops advertising 4 s later.
 */
package io.flutter.plugins

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.hf.liblight.MsgManager
import com.hf.zhichuangds.FunOnClickListener
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechUtility

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.concurrent.thread

import org.json.JSONObject

import utils.AdvertiseManager
import utils.CommonUtil
import utils.LogUtil
import utils.VibrateHelp

/**
 * Handles BLE advertising and speech recognition calls from the Flutter channel.
 */
class BleMethodCallHandlerImpl(context: Context) :
    MethodChannel.MethodCallHandler {

    /**
     * Assigned in init and used for the Bluetooth service lookup, the enable-Bluetooth activity,
     * speech utility setup and vibration.
     */
    var context: Context

    /**
     * Every branch answers the result at once, before any advertising or recognition outcome is
     * known; "startListen" output arrives later as channel calls, and an unknown method name gets
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "sendData" -> {
                PermissionManager.doBluePermission()
                // sendBleData throws if "data" has fewer than eight elements or "type" is missing,
                // so result.success is reached only for well-formed input; the exception
                // propagates out of onMethodCall.
                sendBleData(call)
                result.success(null)
            }
            "initSpeed" -> {
                // initSpeed gets an empty listener here, so nothing runs after its initialization.
                PermissionManager.initSpeed(object : FunOnClickListener {
                    override fun onClick() {

                    }
                })
                result.success(null)
            }

            "doPermissions" -> {
                doPermission()
                result.success(null)
            }
            "doAutoPermissions" -> {
                // The value from doAudioPermission is returned to Dart unchanged as this call's
                // result.
                val open = PermissionManager.doAudioPermission()
                result.success(open)
            }

            "startListen" -> {
                // Unlike the other initSpeed calls, this one passes true and a listener that does
                // the work; listening starts only when onClick runs, and mAsr is asserted non-null
                // at that point.
                PermissionManager.initSpeed(object : FunOnClickListener {
                    override fun onClick() {
                        val ret = PermissionManager.mAsr!!.startListening(object : RecognizerListener {
                            override fun onVolumeChanged(p0: Int, p1: ByteArray?) {
                                LogUtil.e("android-onVolumeChanged")
                            }

                            override fun onBeginOfSpeech() {
                                LogUtil.e("android-onBeginOfSpeech")
                            }

                            override fun onEndOfSpeech() {
                                LogUtil.e("android-onEndOfSpeech")
                                // "nullFun" with an empty argument is sent both at end of speech
                                // and on error, so Dart can receive it more than once per session.
                                BluetoothLeAdvPlugin.channel!!.invokeMethod("nullFun", "")
                            }

                            override fun onResult(recognizerResult: RecognizerResult?, isLast: Boolean) {
                                LogUtil.e("android-onResult" + recognizerResult?.resultString)
                                // Every result, partial or last, is forwarded; isLast is not
                                // checked, so Dart gets one "messageFun" per result.
                                processResultStr(recognizerResult)
                            }

                            override fun onError(error: SpeechError?) {
                                // error is asserted non-null before its fields are read.
                                LogUtil.e("android-onError" + error!!.errorDescription + error.errorCode)
                                BluetoothLeAdvPlugin.channel!!.invokeMethod("nullFun", "")
                            }

                            override fun onEvent(p0: Int, p1: Int, p2: Int, p3: Bundle?) {
                                LogUtil.e("android-onEvent")
                            }
                        })
                        // A non-success code means listening never started and no recognizer
                        // callback will follow, so "nullFun" is sent here.
                        if (ret != ErrorCode.SUCCESS) {
                            LogUtil.e("android-识别失败,错误码: $ret,请点击网址https://www.xfyun.cn/document/error-code查询解决方案")
                            BluetoothLeAdvPlugin.channel!!.invokeMethod("nullFun", "")
                        }
                    }
                }, true)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs BLE setup through AdvertiseManager, then registers the speech utility with context,
     * then initSpeed with an empty listener, then isEnable, whose return value is discarded.
     */
    private fun doPermission() {
        AdvertiseManager.getInstance().initBLE()
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID")
        PermissionManager.initSpeed(object : FunOnClickListener {
            override fun onClick() {

            }
        })
        PermissionManager.isEnable()
    }

    /**
     * Walks every segment in "ws" and every candidate in its "cw", appending each "w", and sends
     * the text as {"content": text}; e.g. ws [{cw:[{w:"he"}]},{cw:[{w:"llo"}]}] gives "hello". All
     * candidates are appended, not only the first. An empty "ws" sends "", and missing keys or
     * malformed JSON throw JSONException.
     */
    fun processResultStr(recognizerResult: RecognizerResult?) {
        // A null result still sends "nullFun" so Dart sees recognition end.
        if (recognizerResult == null) {
            BluetoothLeAdvPlugin.channel!!.invokeMethod("nullFun", "")
            return
        }
        val resultStr = recognizerResult.resultString
        val jsonArr = JSONObject(resultStr).getJSONArray("ws")
        val len = jsonArr.length()
        var content = ""
        for (i in 0 until len) {
            val segment = jsonArr.getJSONObject(i)
            val cwArr = segment.getJSONArray("cw")
            for (j in 0 until cwArr.length()) {
                val candidate = cwArr.getJSONObject(j)
                content += candidate.getString("w")
            }
        }
        BluetoothLeAdvPlugin.channel!!.invokeMethod("messageFun", mapOf("content" to content))
    }

    /**
     * Converts argument "data" to bytes and splits it for msgPacker: bytes 0–4 as one block, bytes
     * 5, 6 and 7 singly, and the last three as another block. At least eight elements are needed
     * or indexing throws; with exactly eight, the last block repeats bytes 5–7. "type" is asserted
     * non-null.
     */
    private fun sendBleData(call: MethodCall) {
        val dataInt = call.argument<Any>("data") as ArrayList<Int>
        Log.e("length", dataInt.size.toString())
        val type = call.argument<Int>("type")
        val data_size = dataInt.size
        val data_content = ByteArray(data_size)
        for (j in 0 until data_size) {
            // Each number keeps only its low 8 bits: 200 becomes -56 and 300 becomes 44; casting
            // through Number accepts Integer or Long elements from the channel codec.
            data_content[j] = (dataInt[j] as Number).toInt().toByte()
        }

        for (i in 0 until data_size) {
            Log.e("!!", data_content[i].toString())
        }

        LogUtil.e(CommonUtil.bytesToHexString(data_content.copyOfRange(0, 5)))
        LogUtil.e(data_content.get(5).toString())
        LogUtil.e(data_content.get(6).toString())
        LogUtil.e(data_content.get(7).toString())
        LogUtil.e(CommonUtil.bytesToHexString(data_content.takeLast(3).toByteArray()))
        val listData = MsgManager.getInstance().msgPacker(
            type!!, data_content.copyOfRange(0, 5),
            data_content.get(5), data_content.get(6), data_content.get(7),
            data_content.takeLast(3).toByteArray()
        )

        LogUtil.e("listData" + listData)
        VibrateHelp.vSimple(context, 100)
        AdvertiseManager.getInstance().sendAdvertise(listData)
    }


    /**
     * Shared by all instances and by the polling thread; each constructor call overwrites the
     * Bluetooth handles and advertiseCallback.
     */
    companion object {
        /**
         * One pending payload: isNewTask marks dataS as not yet advertised, and the polling thread
         * clears the flag after handling it, even when dataS is null.
         */
        data class TaskBean(var isNewTask: Boolean, var dataS: ByteArray?)

        var advertiseCallback: AdvertiseCallback? = null
        var blueManager: BluetoothManager? = null
        var bluetoothAdapter: BluetoothAdapter? = null
        var bluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
        /**
         * Time the last payload started advertising; at 0 the polling thread's stop branch runs
         * from its first pass.
         */
        var startTaskTime = 0L
        /**
         * Timeout 0 means no time limit on Android; startAdvertising maps these settings onto
         * advertising-set parameters.
         */
        val advertiseSettings: AdvertiseSettings = AdvertiseSettings.Builder()
            .setConnectable(true)
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setTimeout(0)
            .build()
        @JvmStatic
        var taskBean = TaskBean(false, null)

        /**
         * Callback of the current advertising set on API 26 and newer; it is the handle passed to
         * stopAdvertisingSet and stays null until the first set starts.
         */
        var wrapped: AdvertisingSetCallback? = null
    }

    /**
     * Replaces any running advertisement with data as manufacturer data under ID 78, without the
     * device name. If Bluetooth is off it asks the user to enable it and returns; the polling
     * thread still clears the task and records the start time, so that payload is not retried.
     */
    private fun startADV(data: ByteArray) {

        if(!bluetoothAdapter!!.isEnabled){
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return
        }
        // All three handles are resolved again if any one is null.
        if (blueManager == null || bluetoothAdapter == null || bluetoothLeAdvertiser == null) {
            blueManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = blueManager!!.adapter
            bluetoothLeAdvertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
        }
        Log.e("SUCCESS", "OKKKKKKKKKKKKK")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The previous set is stopped before wrapped is replaced by the new start, so its
            // handle is not lost.
            if (wrapped != null) {
                bluetoothLeAdvertiser!!.stopAdvertisingSet(wrapped)
            }
            startAdvertising(
                advertiseSettings,
                AdvertiseData.Builder().addManufacturerData(78, data).setIncludeDeviceName(false)
                    .build(), null, advertiseCallback
            )
        } else {
            bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)
            bluetoothLeAdvertiser!!.startAdvertising(
                advertiseSettings,
                AdvertiseData.Builder().addManufacturerData(78, data).setIncludeDeviceName(false)
                    .build(),
                null,
                advertiseCallback
            )
        }
    }


    /**
     * Starts an advertising set with legacy, connectable, scannable parameters, mapping the
     * settings' mode to an interval and its power level to a set power level; an unmatched mode or
     * level leaves the builder default. Throws IllegalArgumentException for a null callback.
     */
    fun startAdvertising(
        settings: AdvertiseSettings,
        advertiseData: AdvertiseData,
        scanResponse: AdvertiseData?,
        callback: AdvertiseCallback?
    ) {
        if (callback == null) {
            throw IllegalArgumentException("callback cannot be null")
        }
        val builder = AdvertisingSetParameters.Builder()
        builder.setLegacyMode(true)
        builder.setConnectable(true)
        builder.setScannable(true)
        if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) {
            builder.setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
        } else if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_BALANCED) {
            builder.setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
        } else if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) {
            builder.setInterval(AdvertisingSetParameters.INTERVAL_LOW)
        }
        if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW) {
            builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_ULTRA_LOW)
        } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_LOW) {
            builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_LOW)
        } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM) {
            builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
        } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) {
            builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
        }
        // Timeout in ms becomes a duration in 10 ms units, rounded down with a minimum of 1: 5 ms
        // gives 1, 3000 ms gives 300, and 0 stays 0 for no limit; the shared settings give 0.
        val timeoutMillis = settings.timeout
        val duration = if (timeoutMillis > 0) {
            if (timeoutMillis < 10) 1 else timeoutMillis / 10
        } else {
            0
        }
        // wrapped is stored before the start so a later startADV or the polling thread can stop
        // this set.
        wrapped = wrapOldCallback(callback, settings)
        bluetoothLeAdvertiser!!.startAdvertisingSet(
            builder.build(),
            advertiseData,
            null,
            null,
            null,
            duration,
            0,
            wrapped
        )
    }

    /**
     * Logs set start and enable events; a set that fails to start hands its status to the given
     * AdvertiseCallback's failure logging.
     */
    fun wrapOldCallback(
        callback: AdvertiseCallback,
        settings: AdvertiseSettings
    ): AdvertisingSetCallback? {
        return object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(
                advertisingSet: AdvertisingSet,
                txPower: Int,
                status: Int
            ) {
                if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    callback.onStartFailure(status)
                } else {
                    Log.e("succ", "succ")
                }
            }

            /**
             * Logs both enabling and disabling along with the status.
             */
            override fun onAdvertisingEnabled(
                advertisingSet: AdvertisingSet,
                enable: Boolean,
                status: Int
            ) {
                Log.e("succ", "enable $enable $status")
            }
        }
    }

    /**
     * Resolves the Bluetooth handles from context, builds the legacy callback and starts the
     * polling thread; the manager and adapter are asserted non-null.
     */
    init {
        this.context = context
        blueManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = blueManager!!.adapter
        bluetoothLeAdvertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
        // Logs success, or a message for each known failure code; it also receives set start
        // failure statuses passed on by wrapOldCallback.
        advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                super.onStartSuccess(settingsInEffect)
                Log.e("SUCCESS", "adv success")
            }

            override fun onStartFailure(errorCode: Int) {
                super.onStartFailure(errorCode)
                Log.e("Tag", "Advertise start failed: $errorCode")
                if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                    Log.e(
                        ContentValues.TAG,
                        "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes."
                    )
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    Log.e(
                        ContentValues.TAG,
                        "Failed to start advertising because no advertising instance is available."
                    )
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    Log.e(
                        ContentValues.TAG,
                        "Failed to start advertising as the advertising is already started"
                    )
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                    Log.e(ContentValues.TAG, "Operation failed due to an internal error")
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    Log.e(ContentValues.TAG, "This feature is not supported on this platform")
                }
            }
        }
        // Starts pending advertising tasks and stops advertising 4 s after the last one started.
        thread {
            // The loop has no exit condition, so polling continues for as long as the thread runs.
            while (true) {
                if (taskBean.isNewTask) {
                    if (taskBean.dataS != null) {
                        startADV(taskBean.dataS!!)
                        startTaskTime = System.currentTimeMillis()
                    }
                    taskBean.isNewTask = false
                } else {
                    // Once 4000 ms have passed since the last start, a stop is issued on every 200
                    // ms pass, not once; a start at t=0 is first stopped on the pass at or after
                    // t=4000.
                    if (System.currentTimeMillis() - startTaskTime >= 4000) {
                        if (bluetoothLeAdvertiser != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (wrapped != null) {
                                    bluetoothLeAdvertiser!!.stopAdvertisingSet(wrapped)
                                }
                            } else {
                                bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)

                            }
                        }
                    }
                }
                // The 200 ms sleep bounds the delay between a task being set in taskBean and its
                // advertising starting.
                Thread.sleep(200)
            }
        }
    }
}
