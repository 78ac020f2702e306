/*
 * Flutter host activity that hands itself to PermissionManager when created and adds the BLE
 * channel plugin to its engine.
 */
package com.hf.zhichuangds

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.BluetoothLeAdvPlugin
import io.flutter.plugins.PermissionManager

class MainActivity : FlutterActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate so that later permission requests and startActivity calls have
        // an Activity; the activity is passed as both arguments.
        PermissionManager.init(this, this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(BluetoothLeAdvPlugin())
    }
}
