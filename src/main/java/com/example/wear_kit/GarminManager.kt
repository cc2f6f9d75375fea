/*
 * Keeps one shared wireless Connect IQ connection to push maps to watch apps, and mirrors its
 * status lines to Dart as NotifyWearKitLog calls. attachContext must run before anything reaches
 * initSdk, while attachChannel only turns on the log mirroring. The SDK counts as usable only
 * after onSdkReady sets sdkReady; until then hasConnectedDevices and sendMessage just start
 * initialization and return. sendMessage relies on the device list cached by the last
 * hasConnectedDevices, so that call must come first.
 */
package com.example.wear_kit

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GarminManager {
    val tag: String = "GarminManager"

    /**
     * If initSdk reads this before attachContext, the resulting
     * UninitializedPropertyAccessException is caught there and only logged.
     */
    private lateinit var context: Context
    private var channel: MethodChannel? = null

    private var connectIQ: ConnectIQ? = null
    /**
     * Refreshed only by hasConnectedDevices; sendMessage reads it as is.
     */
    private var devices: List<IQDevice>? = null
    /**
     * Set to true only by onSdkReady; nothing here sets it back to false, not even onSdkShutDown.
     */
    private var sdkReady = false

    suspend fun hasConnectedDevices(): Boolean {
        try {
            // Before the SDK is ready, every call starts initialization again and returns false,
            // so callers must retry after onSdkReady.
            if (connectIQ == null || !sdkReady) {
                initSdk()
                return false
            }
            // A null device list becomes empty, so the !! below never sees null.
            devices = connectIQ?.getConnectedDevices() ?: emptyList()
            sendWearKitLog("hasConnectStatus: devices-" + devices)
            return devices!!.isNotEmpty()
        } catch (e: Exception) {
            return false
        }
    }

    private val sdkListener: ConnectIQ.ConnectIQListener = object : ConnectIQ.ConnectIQListener {
        override fun onSdkReady() {
            sdkReady = true
            sendWearKitLog("onSdkReady: devices")
        }

        override fun onSdkShutDown() {
            Log.d(tag, "onSdkShutDown: onSdkShutDown")
            sendWearKitLog("onSdkShutDown")
        }

        override fun onInitializeError(errStatus: ConnectIQ.IQSdkErrorStatus) {
            Log.d(tag, "onInitializeError: $errStatus")
            sendWearKitLog("onInitializeError: $errStatus")
        }
    }

    fun initSdk() {
        try {
            connectIQ = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS)
            connectIQ?.initialize(context, false , sdkListener)
        } catch (e: Exception) {
            sendWearKitLog("GarminManager: init error:$e")
        }
    }

    fun sendMessage(mapArg: Map<String,Any?>) {
        // A message sent before the SDK is ready is dropped rather than queued.
        if (connectIQ == null || !sdkReady) {
            initSdk()
            return
        }
        if (devices == null || devices!!.isEmpty()) {
            return
        }
        // A missing or non-String JM_WatchId throws here, and nothing in this method catches it.
        val watchId = mapArg["JM_WatchId"] as String
        if (TextUtils.isEmpty(watchId)) {
            sendWearKitLog("watchId is null")
            return
        }
        val mApp = IQApp(watchId)
        // The same IQApp and the full map go to every cached device, and each device's status is
        // logged separately.
        for (device in devices!!) {
            sendWearKitLog("sendMessageToWatch: $device")
            connectIQ?.sendMessage(device, mApp, mapArg) {
                    device, app, status ->
                Log.d(tag, "sendMessageToWatch: ${status.name}")
                sendWearKitLog("sendMessageToWatch: ${status.name}")
            }
        }
    }

    /**
     * This does nothing until attachChannel has run. Posting through Dispatchers.Main keeps
     * invokeMethod on the platform thread.
     */
    fun sendWearKitLog(msg: String) {
        if (channel != null) {
            CoroutineScope(Dispatchers.Main).launch {
                channel!!.invokeMethod("NotifyWearKitLog", msg)
            }
        }
    }

    fun attachContext(ctx: Context) {
        context = ctx
    }

    fun attachChannel(channel: MethodChannel) {
        this.channel = channel
    }

    companion object {
        @Volatile private var instance: GarminManager? = null
        fun getInstance(): GarminManager {
            // Double-checked locking: @Volatile makes the assigned instance visible to other
            // threads, and the inner null check stops two threads from each creating one.
            return instance ?: synchronized(this) {
                if (instance == null) {
                    instance = GarminManager()
                }
                instance!!
            }
        }
    }
}
