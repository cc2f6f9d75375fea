/*
 * Bridges a Flutter method channel named "mi_oauth_kit" to an account sign-in flow and sends the
 * result back to Dart. Dart first calls miOauthInit to store the app id and redirect URI, then
 * miOauthStart. miOauthStart builds a request from those values and the stored activity, waits for
 * it on an IO coroutine, and reports the code, or an empty string, through onMiOauthAuthResult.
 * The activity field follows the ActivityAware callbacks, so a request uses whichever activity was
 * last attached, which may be null.
 */
package com.example.mi_oauth_kit

import android.accounts.OperationCanceledException
import android.app.Activity
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import com.xiaomi.account.openauth.XMAuthericationException
import com.xiaomi.account.openauth.e_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** MiOauthKitPlugin */
class MiOauthKitPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    val tag: String = "MiOauthKitPlugin"

    /**
     * Assigned in onAttachedToEngine; any earlier use throws UninitializedPropertyAccessException,
     * which sendCallbackTo would catch and log.
     */
    private lateinit var channel: MethodChannel

    private var activity: Activity? = null
    /**
     * Both stay null until miOauthInit runs, keep their values across calls, and are overwritten
     * by each later init.
     */
    private var appId: String? = null
    private var redirectUri: String? = null
    /**
     * Any exception from invokeMethod is logged and dropped, so a failed callback never reaches
     * the sign-in coroutine or the method handler.
     */
    private fun sendCallbackTo(method: String, arguments: Any) {
        try {
            channel.invokeMethod(method, arguments)
        } catch (e: Exception) {
            Log.d(tag, "sendCallback: error= $e")
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mi_oauth_kit")
        channel.setMethodCallHandler(this)

    }

    /**
     * The sign-in answers through onMiOauthAuthResult on the channel, with an empty string
     * meaning failure or no setup; the calls themselves are answered with null.
     */
    @RequiresApi(Build.VERSION_CODES.ECLAIR)
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(tag, "onMethodCall: call.method==" + call.method + "---- call.arguments=" + call.arguments)
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "miOauthInit" -> {
                // A missing or non-string appId or redirectUrl throws a cast exception here.
                val params = call.arguments as Map<String, Any>
                appId = params["appId"] as String
                redirectUri = params["redirectUrl"] as String

                Log.d(tag, "onMethodCall: appId=$appId,redirectUri=$redirectUri")
                result.success(null)
            }
            "miOauthStart" -> {

                // TextUtils.isEmpty treats null and "" alike, so starting before init, or after an
                // init with empty strings, reports "" at once and builds no request.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(redirectUri)) {
                    sendCallbackTo("onMiOauthAuthResult", "")
                } else {
                    // appId!!.toLong() throws NumberFormatException for a non-numeric id such as
                    // "abc", on the calling thread and outside the try below, so it leaves
                    // onMethodCall before result.success.
                    val future = e_2()
                        .c(appId!!.toLong())
                        .e(redirectUri)
                        // requested scope ids
                        .f(intArrayOf(1, 3))
                        .d(CustomizedAuthorizedActivity::class.java)
                        .g(activity)
                    // future.a() blocks, so it runs on the Dispatchers.IO dispatcher rather than
                    // the platform thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val authResult = future.a()
                            // When authResult is null, no onMiOauthAuthResult is sent at all, so
                            // Dart receives neither a code nor an empty string.
                            if (authResult != null) {
                                val code = authResult.d()
                                Log.d(tag, "onMethodCall: code received")
                                // The code goes back through Dispatchers.Main before invokeMethod,
                                // because channel calls belong on the platform thread.
                                CoroutineScope(Dispatchers.Main).launch {
                                    sendCallbackTo("onMiOauthAuthResult", code)
                                }
                            }
                        } catch (e: IOException) {
                            // The catch blocks also send through Dispatchers.Main. Only these
                            // three exception types are caught.
                            Log.d(tag, "IOException: e=$e")
                            CoroutineScope(Dispatchers.Main).launch { sendCallbackTo("onMiOauthAuthResult", "") }
                        } catch (e: OperationCanceledException) {
                            Log.d(tag, "OperationCanceledException: e=$e")
                            CoroutineScope(Dispatchers.Main).launch { sendCallbackTo("onMiOauthAuthResult", "") }
                        } catch (e: XMAuthericationException) {
                            Log.d(tag, "XMAuthericationException: e=$e")
                            CoroutineScope(Dispatchers.Main).launch { sendCallbackTo("onMiOauthAuthResult", "") }
                        }
                    }
                }
                // This runs right after the coroutine is launched, so the Dart call completes
                // before sign-in ends; the outcome arrives only through onMiOauthAuthResult.
                result.success(null)
            }
            else -> {
                // Any method name other than the three above is reported to Dart as not
                // implemented.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; the channel field stays assigned.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity reference is kept until the detach callbacks drop it.
        this.activity = binding.activity
    }

    /**
     * Cleared during a configuration change and restored in
     * onReattachedToActivityForConfigChanges, so a start in between passes a null activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }
}
