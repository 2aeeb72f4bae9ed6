package com.telvono.wanzhan.merchant

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Starts MainActivity as the launcher does and calls its plugins as the web layer would. */
class AppHarness {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val bridge: Bridge
    private val replies = CopyOnWriteArrayList<JSObject>()
    private val handler: MessageHandler
    private var nextCallback = 0

    init {
        // the device's WebView package, which Capacitor checks for its minimum version
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        bridge = activity.bridge
        handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
                val reply = JSObject().put("callbackId", call.callbackId).put("success", errorResult == null)
                reply.put("data", JSObject((successResult ?: errorResult)?.toString() ?: "{}"))
                replies.add(reply)
            }
        }
    }

    /** Invokes a plugin method through its Capacitor handle and returns the call. */
    fun call(plugin: String, method: String, data: JSObject = JSObject()): PluginCall {
        val call = PluginCall(handler, plugin, "cb${nextCallback++}", method, data)
        bridge.getPlugin(plugin).invoke(method, call)
        return call
    }

    fun repliesTo(call: PluginCall): List<JSObject> =
        replies.filter { it.getString("callbackId") == call.callbackId }.map { it.getJSObject("data")!! }

    /** Runs the main looper until the call has a reply; background work gets up to 20 s. */
    fun await(call: PluginCall): JSObject {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            repliesTo(call).lastOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no reply to ${call.methodName}")
    }

    fun callAndWait(plugin: String, method: String, data: JSObject = JSObject()): JSObject = await(call(plugin, method, data))
}
