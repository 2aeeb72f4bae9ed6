package com.telvono.wanzhan.merchant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.speech.tts.TextToSpeech
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ScannerVoiceTest {
    @Test
    fun scanReturnsZxingResultAndRejectsCancel() {
        val app = AppHarness()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val call = app.call("WzScanner", "scan", JSObject().put("formats", JSArray().put("QRCode")))
        val launched = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, launched.component!!.className)
        assertEquals("QR_CODE", launched.getStringExtra("SCAN_FORMATS"))
        val scanned = Intent().putExtra("SCAN_RESULT", " 860123456789012 ").putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        shadowOf(app.activity).receiveResult(launched, Activity.RESULT_OK, scanned)
        val result = app.await(call)
        assertEquals("860123456789012", result.getString("text"))
        assertEquals("QR_CODE", result.getString("format"))
        assertEquals("native-zxing", result.getString("source"))

        val cancelled = app.call("WzScanner", "scan")
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", app.await(cancelled).getString("code"))
    }

    @Test
    fun scanWithCameraDeniedRejects() {
        val app = AppHarness()
        val call = app.call("WzScanner", "scan")
        app.answerPermissions(granted = false)
        assertEquals("denied", app.await(call).getString("code"))
    }

    @Test
    fun speakQueuesUntilEngineReadyThenSpeaks() {
        val app = AppHarness()
        assertFalse(app.callAndWait("WzVoice", "speak", JSObject().put("text", "  ")).getBoolean("ok"))
        assertTrue(app.callAndWait("WzVoice", "speak", JSObject().put("text", "收款 100 元")).getBoolean("ok"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("收款 100 元", tts.lastSpokenText)
        app.callAndWait("WzVoice", "speak", JSObject().put("text", "订单已完成").put("rate", 3))
        assertEquals(listOf("收款 100 元", "订单已完成"), tts.spokenTextList)
    }

    @Test
    fun speakAfterFailedEngineInitReportsUnavailable() {
        val app = AppHarness()
        app.callAndWait("WzVoice", "speak", JSObject().put("text", "收款 100 元"))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        val result = app.callAndWait("WzVoice", "speak", JSObject().put("text", "订单已完成"))
        assertFalse(result.getBoolean("ok"))
        assertEquals("tts_unavailable", result.getString("reason"))
    }
}
