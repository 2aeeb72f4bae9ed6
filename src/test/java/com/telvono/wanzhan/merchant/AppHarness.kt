package com.telvono.wanzhan.merchant

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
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
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection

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

    /** callAndWait with the call's data given as key-value pairs. */
    fun callAndWaitWith(plugin: String, method: String, vararg args: Pair<String, Any>): JSObject =
        callAndWait(plugin, method, JSObject().apply { for ((key, value) in args) put(key, value) })

    /** Subscribes to a plugin event as the web layer's addListener does; repliesTo gives the events. */
    fun listen(plugin: String, event: String): PluginCall = call(plugin, "addListener", JSObject().put("eventName", event))

    /** Answers the permission prompt that a plugin raised, as the user would. */
    fun answerPermissions(granted: Boolean) {
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }
}

/** An HTTPS server on 127.0.0.1 with a certificate of its own, which HttpsURLConnection is set to trust. */
fun startHttpsServer(): MockWebServer {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return server
}

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun zipOf(vararg entries: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((name, text) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}
