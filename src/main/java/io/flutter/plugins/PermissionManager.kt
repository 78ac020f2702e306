/*
 * Holds process-wide state for runtime permission requests, a cloud speech recognizer and a
 * Bluetooth enable prompt. init must run first to store the Activity and the Context. Without it
 * the request methods throw or return false, and initSpeed fails on its !! reads. initSpeed
 * creates and configures mAsr, and doAudioPermission does nothing until mAsr exists. isEnable
 * reads the Bluetooth adapter kept by BleMethodCallHandlerImpl and uses the stored Activity to
 * show the system enable prompt.
 */
package io.flutter.plugins

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.hf.zhichuangds.FunOnClickListener
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.util.ResourceUtil

object PermissionManager {

    /**
     * Null until initSpeed runs; it is public so that other code can drive the recognizer
     * configured there.
     */
    var mAsr: SpeechRecognizer? = null
    /**
     * The Activity is used for permission checks, permission requests, startActivity and the asset
     * resource path.
     */
    private var mContext: Activity? = null
    /**
     * This Context is used to create the recognizer and to resolve the external msc directory.
     */
    private var mSpeechContext: Context? = null
    private var mSharedPreferences: SharedPreferences? = null
    private var mLocalGrammar: String? = null
    private var mLocalLexicon: String? = null


    /**
     * Result format given to the recognizer as RESULT_TYPE.
     */
    private val mResultType = "json"

    private const val GRAMMAR_TYPE_BNF = "bnf"
    /**
     * Set by initSpeed to a test path under the app's external msc directory.
     */
    private var grmPath: String? = null

    fun init(context: Activity, speechContext: Context) {
        mContext = context
        mSpeechContext = speechContext
    }


    /**
     * Returns true only on API 23 or higher when RECORD_AUDIO is already granted. If it is
     * missing, the method starts a request with code 3 and returns false, so callers must check
     * again after the permission result. It also returns false below API 23, before init, or
     * before initSpeed.
     */
    fun doAudioPermission(): Boolean {
        if (mContext == null) return false
        if (mAsr == null) return false
        when {
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> {
                if (ContextCompat.checkSelfPermission(
                        mContext!!,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        mContext!!,
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO
                        ), 3
                    )
                    return false
                }
                return true
            }
        }
        return false
    }

    /**
     * Requests fine location and storage read and write together under code 2 when any one of them
     * is missing. It returns nothing, so the outcome arrives only through the Activity's
     * permission result callback.
     */
    fun doBluePermission() {
        if (mContext == null) {
            throw IllegalStateException("PermissionManager还未初始化")
        }
        when {
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> {
                if (ContextCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        mContext!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        mContext!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        mContext!!,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), 2
                    )
                }
            }
        }
    }


    /**
     * Same as doBluePermission with RECORD_AUDIO added, under request code 1. All four are
     * requested if any one is missing, and below API 23 nothing happens.
     */
    fun doPermission() {
        if (mContext == null) {
            throw IllegalStateException("PermissionManager还未初始化")
        }
        when {
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> {
                if (ContextCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        mContext!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        mContext!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                        mContext!!,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        mContext!!,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                        ), 1
                    )
                }
            }
        }
    }


    /**
     * Creates the recognizer from the stored Context and sets its parameters. When flag is true,
     * the listener fires right after configuration, without waiting for the init callback to
     * report success.
     */
    fun initSpeed( listener: FunOnClickListener, flag:Boolean= false) {
        // getExternalFilesDir can return null when external storage is unavailable, and then this
        // !! throws.
        grmPath = mSpeechContext!!.getExternalFilesDir("msc")!!.absolutePath + "/test"
        mAsr = SpeechRecognizer.createRecognizer(
            mSpeechContext!!
        ) { code ->
            if (code == ErrorCode.SUCCESS) {
                Log.e("DDD", "初始化成功")
            } else {
                Log.e("DDD", "初始化失败$code")
            }
        }

        if (mAsr == null) Log.e("DDD", "masr is null")

        // Clears any parameters set earlier, so the values below start from defaults.
        mAsr!!.setParameter(SpeechConstant.PARAMS, null)
        mAsr!!.setParameter(SpeechConstant.ENGINE_TYPE, "cloud")
        mAsr!!.setParameter(SpeechConstant.RESULT_TYPE, mResultType)
        mAsr!!.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
        mAsr!!.setParameter(SpeechConstant.ACCENT, "mandarin")
        // Timeouts in milliseconds: 4000 of silence before speech or 1000 after it ends the
        // session.
        mAsr!!.setParameter(SpeechConstant.VAD_BOS, "4000")
        mAsr!!.setParameter(SpeechConstant.VAD_EOS, "1000")
        // "0" asks for results without punctuation.
        mAsr!!.setParameter(SpeechConstant.ASR_PTT, "0")
        // The session audio is saved as WAV to iat.wav in the same external msc directory.
        mAsr!!.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        mAsr!!.setParameter(
            SpeechConstant.ASR_AUDIO_PATH,
            mSpeechContext!!.getExternalFilesDir("msc")!!.absolutePath + "/iat.wav"
        )
        if(flag) listener.onClick()
    }

    /**
     * Resolves the asr/common.jet asset to an engine path through ResourceUtil, using the Activity
     * set by init.
     */
    private fun getResourcePath(): String {
        val tempBuffer = StringBuffer()
        //识别通用资源
        tempBuffer.append(
            ResourceUtil.generateResourcePath(
                mContext!!,
                ResourceUtil.RESOURCE_TYPE.assets, "asr/common.jet"
            )
        )
        return tempBuffer.toString()
    }


    fun isEnable() {
        // Throws if BleMethodCallHandlerImpl has not yet set its adapter.
        val bluetoothAdapter: BluetoothAdapter = BleMethodCallHandlerImpl.bluetoothAdapter!!
        // Shows the system enable prompt only when Bluetooth is off. startActivity returns no
        // result, so the user's choice is not reported back here.
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBtIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            mContext!!.startActivity(enableBtIntent)
        }
    }


}
