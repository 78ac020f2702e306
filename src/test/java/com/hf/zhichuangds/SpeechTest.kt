/*
 * Checks the speech calls on PlatformBle. doPermissions sets up PermissionManager.mAsr and asks to
 * enable Bluetooth; initSpeed configures a recognizer; doAutoPermissions requests the microphone;
 * startListen sends what was heard to Dart. The recognizer is the stub, whose microphone is
 * SpeechRecognizer.heard. mAsr is static, so each test resets it before building its activity.
 */
package com.hf.zhichuangds

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechRecognizer
import io.flutter.plugins.PermissionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeechTest {

    private lateinit var dart: DartSide

    @Before
    fun start() {
        PermissionManager.mAsr = null
        dart = DartSide()
    }

    @Test
    fun doPermissionsCreatesTheRecognizerAndAsksToEnableBluetooth() {
        dart.call("doPermissions")
        assertEquals("zh_cn", PermissionManager.mAsr!!.getParameter(SpeechConstant.LANGUAGE))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(dart.activity).nextStartedActivity.action)
    }

    @Test
    fun initSpeedCreatesAndConfiguresTheRecognizer() {
        dart.call("doPermissions")
        // Clearing mAsr shows that initSpeed builds a recognizer of its own rather than relying on
        // the one doPermissions made.
        PermissionManager.mAsr = null
        dart.call("initSpeed")
        val asr = PermissionManager.mAsr!!
        assertEquals("cloud", asr.getParameter(SpeechConstant.ENGINE_TYPE))
        assertEquals("json", asr.getParameter(SpeechConstant.RESULT_TYPE))
        assertEquals("1000", asr.getParameter(SpeechConstant.VAD_EOS))
        assertNotNull(asr.getParameter(SpeechConstant.ASR_AUDIO_PATH))
    }

    @Test
    fun doAutoPermissionsAsksForTheMicrophoneUntilGranted() {
        // Before doPermissions, the reply is false and no request is made. After it, the request
        // is for RECORD_AUDIO alone under code 3, and once that is granted the reply is true.
        assertEquals(false, dart.call("doAutoPermissions"))
        assertNull(shadowOf(dart.activity).lastRequestedPermission)
        dart.call("doPermissions")
        assertEquals(false, dart.call("doAutoPermissions"))
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        assertEquals(3, request.requestCode)
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, dart.call("doAutoPermissions"))
    }

    @Test
    fun startListenSendsTheWordsHeardThenNullFun() {
        dart.call("doPermissions")
        // Without RECORD_AUDIO the stub fails before reading heard, so Dart gets only nullFun and
        // heard is kept for the next call.
        SpeechRecognizer.heard = "开 灯"
        dart.call("startListen")
        assertEquals(listOf("nullFun" to ""), dart.received)

        dart.received.clear()
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dart.call("startListen")
        // The two heard words come back joined without their space, as "开灯".
        assertEquals(listOf("messageFun" to mapOf("content" to "开灯"), "nullFun" to ""), dart.received)

        dart.received.clear()
        // The successful listen cleared heard, so the stub reports no speech and again only
        // nullFun arrives.
        dart.call("startListen")
        assertEquals(listOf("nullFun" to ""), dart.received)
    }
}
