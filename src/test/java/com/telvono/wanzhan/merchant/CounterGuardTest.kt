package com.telvono.wanzhan.merchant

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CounterGuardTest {
    @Test
    fun startStatusStopThroughPlugin() {
        val app = AppHarness()
        val nm = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(app.callAndWait("WzNotification", "startCounterGuard").getBoolean("running"))

        // the service that the plugin asked for, started as Android would
        val started = shadowOf(app.activity.application).nextStartedService
        assertEquals(WzCounterGuardService.ACTION_START, started.action)
        val service = Robolectric.buildService(WzCounterGuardService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(nm).getNotification(90001))
        assertEquals(90001, shadowOf(service).lastForegroundNotificationId)

        val status = app.callAndWait("WzNotification", "getCounterGuardStatus")
        assertTrue(status.getBoolean("running"))
        assertTrue(status.getBoolean("enabledPref"))

        assertFalse(app.callAndWait("WzNotification", "stopCounterGuard").getBoolean("running"))
        val stop = shadowOf(app.activity.application).nextStartedService
        assertEquals(WzCounterGuardService.ACTION_STOP, stop.action)
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(nm).getNotification(90001))
        val after = app.callAndWait("WzNotification", "getCounterGuardStatus")
        assertFalse(after.getBoolean("running"))
        assertFalse(after.getBoolean("enabledPref"))

        assertTrue(app.callAndWait("WzNotification", "openBatterySettings").getBoolean("opened"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }
}
