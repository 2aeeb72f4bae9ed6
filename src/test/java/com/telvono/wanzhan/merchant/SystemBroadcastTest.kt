/*
 * Drives the WzSystemBroadcast plugin through AppHarness under Robolectric. It checks the reported
 * status, then sends a scan broadcast twice and a Bluetooth-off broadcast, expecting exactly one
 * event on each matching listener.
 */
package com.telvono.wanzhan.merchant

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemBroadcastTest {
    @Test
    fun statusAndEventsFromSystemAndPdaBroadcasts() {
        val app = AppHarness()
        // Runs main-thread tasks delayed by up to 700 ms before status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // This is set after the harness starts, so the assertion below depends on getStatus
        // reading the adapter when it is called.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val status = app.callAndWait("WzSystemBroadcast", "getStatus")
        assertTrue(status.getBoolean("pdaListening"))
        assertTrue(status.getBoolean("bluetoothEnabled"))
        assertTrue(status.has("online") && status.has("transport"))

        val scans = app.listen("WzSystemBroadcast", "hardwareScan")
        // The padded barcode checks trimming: the expected text has no spaces.
        val scan = Intent("com.telvono.wanzhan.SCAN_RESULT").putExtra("barcode_string", " 6901234567892 ")
        app.activity.sendBroadcast(scan)
        app.activity.sendBroadcast(scan) // a repeat within 150 ms counts once
        // Delivers both queued broadcasts; single() fails if the repeat also produces an event.
        shadowOf(Looper.getMainLooper()).idle()
        val event = app.repliesTo(scans).single()
        assertEquals("6901234567892", event.getString("text"))
        assertEquals("pda-broadcast", event.getString("source"))

        val bluetooth = app.listen("WzSystemBroadcast", "bluetoothStateChanged")
        // EXTRA_STATE STATE_OFF is expected to be reported as "off".
        app.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("off", app.repliesTo(bluetooth).single().getString("state"))
    }
}
