package com.telvono.wanzhan.merchant

import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startBuildsBridgeWithSixPluginsAndWebViewSettings() {
        val bridge = AppHarness().bridge
        assertNotNull(bridge)
        val names = listOf("WzScanner", "WzBluetoothPrinter", "WzVoice", "WzAppUpdater", "WzNotification", "WzSystemBroadcast")
        for (name in names) assertNotNull(name, bridge.getPlugin(name)?.instance)
        println("MainActivity started: bridge at ${bridge.serverUrl ?: bridge.localUrl}, plugins ${names.joinToString()}")
        val settings = bridge.webView.settings
        assertTrue(settings.domStorageEnabled)
        assertFalse(settings.mediaPlaybackRequiresUserGesture)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }
}
