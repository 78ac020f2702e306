/*
 * Checks that the PlatformBle channel opens and closes with whatever hosts it, and which
 * permissions PermissionManager requests. doAutoPermissions serves as a probe: a false reply shows
 * that a handler answers on that messenger, and NO_REPLY shows that none is set. Each test builds
 * its own activity through DartSide.
 */
package com.hf.zhichuangds

import android.Manifest
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.BluetoothLeAdvPlugin
import io.flutter.plugins.PermissionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformBleTest {

    @Test
    fun startOpensPlatformBleOnTheEngine() {
        assertEquals(false, DartSide().call("doAutoPermissions"))
    }

    @Test
    fun destroyTearsTheChannelDown() {
        val dart = DartSide()
        // A second activity gets its own engine and messenger. Destroying the first must leave the
        // second's channel answering until it is destroyed too.
        val second = DartSide()
        dart.controller.destroy()
        assertEquals(DartSide.NO_REPLY, dart.call("doAutoPermissions"))
        assertEquals(false, second.call("doAutoPermissions"))
        second.controller.destroy()
        assertEquals(DartSide.NO_REPLY, second.call("doAutoPermissions"))
    }

    @Test
    fun registerWithOpensTheChannelOnTheRegistrarsMessenger() {
        val app = RuntimeEnvironment.getApplication()
        // This messenger belongs to no engine, so only registerWith can put a handler on it.
        val messenger = BinaryMessenger()
        BluetoothLeAdvPlugin().registerWith(object : PluginRegistry.Registrar {
            override fun messenger() = messenger
            override fun context(): Context = app
        })
        assertEquals(false, DartSide.call(messenger, "doAutoPermissions"))
    }

    @Test
    fun doPermissionAsksForAllFourUnderCode1WhileAnyIsMissing() {
        val activity = DartSide().activity
        val all = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        )
        shadowOf(activity.application).grantPermissions(*all)
        PermissionManager.doPermission()
        assertNull(shadowOf(activity).lastRequestedPermission)

        // With all four permissions granted, no request is made. Denying just one then brings a
        // request for the whole set, not only the missing one.
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        PermissionManager.doPermission()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(all, request.requestedPermissions)
        assertEquals(1, request.requestCode)
    }
}
