package com.telvono.wanzhan.merchant

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtaBootGuardTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun install(version: String): File {
        val zip = File(context.cacheDir, "bundle.zip").apply { writeBytes(zipOf("index.html" to version)) }
        val dir = WzOtaManager.installBundle(context, version, zip, "", "", 7)
        WzOtaManager.persistCapServerBasePath(context, dir.absolutePath)
        return dir
    }

    private fun basePath() = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", null)

    @Test
    fun unconfirmedBundleRollsBackOnThirdBootButConfirmedOneStays() {
        val dir = install("2.0.0")
        WzOtaManager.reconcileBeforeBridgeLoad(context, 7)
        WzOtaManager.reconcileBeforeBridgeLoad(context, 7)
        assertTrue(WzOtaManager.getState(context).otaActive)
        WzOtaManager.reconcileBeforeBridgeLoad(context, 7)
        assertFalse(WzOtaManager.getState(context).otaActive)
        assertFalse(dir.exists())
        assertEquals("", basePath())

        val confirmed = install("2.0.1")
        WzOtaManager.confirmReady(context)
        repeat(3) { WzOtaManager.reconcileBeforeBridgeLoad(context, 7) }
        assertEquals("2.0.1", WzOtaManager.getState(context).webBundleVersion)
        assertEquals(confirmed.absolutePath, basePath())
    }

    @Test
    fun newApkVersionWipesBundles() {
        val dir = install("2.0.0")
        WzOtaManager.confirmReady(context)
        WzOtaManager.reconcileBeforeBridgeLoad(context, 8)
        assertFalse(dir.exists())
        assertFalse(WzOtaManager.getState(context).otaActive)
        assertEquals("", basePath())
    }
}
