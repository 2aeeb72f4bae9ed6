package com.telvono.wanzhan.merchant

import android.content.Context
import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private lateinit var server: MockWebServer
    private lateinit var app: AppHarness

    @Before
    fun start() {
        server = startHttpsServer()
        app = AppHarness()
    }

    @After
    fun stop() = server.shutdown()

    private fun body(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))

    private fun update(method: String, vararg args: Pair<String, Any>) = app.callAndWaitWith("WzAppUpdater", method, *args)

    @Test
    fun getAppInfoReportsManifestVersionAndNoOta() {
        val info = update("getAppInfo")
        assertEquals("1.0.0", info.getString("versionName"))
        assertEquals(1, info.getInt("versionCode"))
        assertEquals("com.telvono.wanzhan.merchant", info.getString("packageId"))
        assertFalse(info.getBoolean("otaActive"))
    }

    @Test
    fun installApkFollowsRedirectChecksAndLaunchesInstaller() {
        val apk = "not really an apk".toByteArray()
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/files/app.apk"))
        server.enqueue(body(apk))
        val result = update("installApk", "url" to server.url("/latest").toString(), "sha256" to sha256(apk).uppercase())
        assertTrue(result.getBoolean("ok"))
        assertEquals(sha256(apk), result.getString("sha256"))
        server.takeRequest()
        assertEquals("/files/app.apk", server.takeRequest().path)
        assertTrue(File(result.getString("filePath")!!).readBytes().contentEquals(apk))

        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.telvono.wanzhan.merchant.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installApkRejectsBadUrlsChecksumsAndFailedDownloads() {
        assertEquals("invalid_url", update("installApk").getString("code"))
        assertEquals("insecure_url", update("installApk", "url" to "http://127.0.0.1/app.apk").getString("code"))

        server.enqueue(body("tampered".toByteArray()))
        assertEquals("checksum_mismatch", update("installApk", "url" to server.url("/a").toString(), "sha256" to "00").getString("code"))
        assertFalse(File(app.activity.cacheDir, "updates/update.apk.part").exists())

        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("download_failed", update("installApk", "url" to server.url("/b").toString()).getString("code"))
        // a redirect that leaves HTTPS is refused
        server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "http://127.0.0.1:1/c"))
        assertEquals("download_failed", update("installApk", "url" to server.url("/c").toString()).getString("code"))
        assertEquals(null, shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun webOtaAppliesReloadsConfirmsAndResets() {
        val bundle = zipOf("www/index.html" to "<p>v2</p>", "www/app.js" to "1")
        server.enqueue(body(bundle))
        val applied = update("applyWebOta", "url" to server.url("/ota.zip").toString(), "version" to "2.0.0", "sha256" to sha256(bundle))
        assertTrue(applied.getBoolean("ok"))
        val path = applied.getString("path")!!
        assertEquals("<p>v2</p>", File(path, "index.html").readText())
        val capPrefs = app.activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        assertEquals(path, capPrefs.getString("serverBasePath", null))
        val info = update("getAppInfo")
        assertTrue(info.getBoolean("otaActive"))
        assertEquals("2.0.0", info.getString("webBundleVersion"))

        assertEquals(path, update("reloadWebOta").getString("path"))
        assertEquals("", update("confirmOtaReady").getString("pendingConfirm"))

        assertFalse(update("resetWebOta").getBoolean("otaActive"))
        assertFalse(File(path).exists())
        assertEquals("", capPrefs.getString("serverBasePath", null))
        assertEquals("no_ota_bundle", update("reloadWebOta").getString("code"))
    }

    @Test
    fun webOtaRejectsEscapingEntriesBadChecksumAndMissingVersion() {
        val url = server.url("/ota.zip").toString()
        assertEquals("insecure_url", update("applyWebOta", "url" to "http://127.0.0.1/ota.zip", "version" to "2").getString("code"))
        assertEquals("invalid_version", update("applyWebOta", "url" to url).getString("code"))

        server.enqueue(body(zipOf("index.html" to "ok", "../../escaped.html" to "x")))
        assertEquals("ota_security_error", update("applyWebOta", "url" to url, "version" to "3").getString("code"))
        assertFalse(File(app.activity.filesDir.parentFile, "escaped.html").exists())

        server.enqueue(body(zipOf("index.html" to "ok")))
        assertEquals("checksum_mismatch", update("applyWebOta", "url" to url, "version" to "3", "sha256" to "ab").getString("code"))
        assertFalse(update("getAppInfo").getBoolean("otaActive"))
    }
}
