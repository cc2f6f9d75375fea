/*
 * Routes calls on the "wear_kit" method channel from Dart to the GarminManager singleton, and
 * pushes log text back to Dart over the same channel. onAttachedToEngine must run first: it builds
 * the channel, stores the application and hands that application to the manager. Later calls test
 * application for null to tell whether that attach succeeded. initSDK gives the channel to the
 * manager before starting the SDK, so the manager can call back into Dart.
 */
package com.example.wear_kit

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Flutter plugin bridging the "wear_kit" channel to the Garmin watch manager.
 */
class WearKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private val logTag = "WearKitPlugin"
    /**
     * Assigned only in onAttachedToEngine, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    /**
     * Stays null if attaching failed and is reset to null on detach, which gates initSDK and
     * checkWatchIsExist.
     */
    private var application: Application? = null

  private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * invokeMethod is issued from a Main-dispatcher coroutine because Flutter channel calls must
     * run on the platform thread, so callers on any thread can log.
     */
    private fun sendWearKitLog(msg:String) {
        CoroutineScope(Dispatchers.Main).launch {
            channel.invokeMethod("NotifyWearKitLog",msg);
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        try {
            channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wear_kit")
            channel.setMethodCallHandler(this)
            // If the context is not an Application, the cast throws and the empty catch swallows
            // it, leaving the channel set but application null.
            application  = flutterPluginBinding.applicationContext as Application
            GarminManager.getInstance().attachContext(application!!)
        } catch (_: Exception) {
        }
    }

    /**
     * Clearing application makes later initSDK and checkWatchIsExist calls skip GarminManager.
     */
    override  fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        application = null
        channel.setMethodCallHandler(null)
        mainHandler.removeCallbacksAndMessages(null)

    }

    override  fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(logTag, "onMethodCall11:method:\" + ${call.method} + \",arguments:\" + ${call.arguments}")
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "initSDK") {
            // When attach failed and application stayed null, initSDK does nothing but answer.
            if(application!=null){
               try {
                   GarminManager.getInstance().attachChannel(channel);
                    GarminManager.getInstance().initSdk()
               }catch (ex:Exception){
                sendWearKitLog("onMethodCall:initSDK:\" + ${ex.message}")
               }

            }
            result.success(null)
        } else if (call.method == "checkWatchIsExist"){
            if(application!=null){
                // When application is null this branch sends no reply; otherwise the reply comes
                // from a Main-dispatcher coroutine.
                CoroutineScope(Dispatchers.Main).launch {
                    GarminManager.getInstance().hasConnectedDevices().let { result.success(it) }
                }
            }
        } else if (call.method == "refreshCgmGlucoseInfo"){
           // Arguments are cast unchecked to a map; a non-map payload throws ClassCastException on
           // the platform thread. The send runs on IO and the result is answered at once.
           var mapArg = call.arguments as Map<String,Any>
           Log.d(logTag,"mapArg:mapArg:  " + mapArg)
           CoroutineScope(Dispatchers.IO).launch {
               GarminManager.getInstance().sendMessage(mapArg)
           }
           result.success(null)
       }else if (call.method == "sendMessage"){
            // Only logs the map and answers; nothing is sent.
            var mapArg = call.arguments as Map<String,Any>
            Log.d(logTag,"mapArg:mapArg:  " + mapArg)
            result.success(null)
        } else {
            // Any unmatched method name is answered as not implemented.
            result.notImplemented()
        }
    }

    //Activity Lifecycle
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        activityPluginBinding.activity
    }

    /**
     * These activity callbacks keep no state; the plugin depends only on the engine binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
