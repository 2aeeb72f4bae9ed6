package com.telvono.wanzhan.merchant

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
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
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = AppHarness()
    private val manager = shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun notify(vararg args: Pair<String, Any>) = app.callAndWaitWith("WzNotification", "showNotification", *args)

    @Test
    fun permissionThenShowAndCancel() {
        assertFalse(app.callAndWait("WzNotification", "checkPermission").getBoolean("granted"))
        assertEquals("permission_denied", notify("title" to "到账").getString("reason"))
        val request = app.call("WzNotification", "requestPermission")
        app.answerPermissions(granted = true)
        assertTrue(app.await(request).getBoolean("granted"))

        val shown = notify("title" to "收款到账", "body" to "¥100", "channel" to " URGENT ", "link" to "/orders/1")
        val id = shown.getInt("id")
        val posted = manager.getNotification(id)
        assertEquals(WzNotificationPlugin.CHANNEL_URGENT, posted.channelId)
        assertEquals("收款到账", posted.extras.getString("android.title"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/orders/1", tap.getStringExtra(WzNotificationPlugin.EXTRA_DEEP_LINK))

        assertTrue(app.callAndWait("WzNotification", "cancelNotification", JSObject().put("id", id)).getBoolean("cancelled"))
        assertNull(manager.getNotification(id))
    }

    @Test
    fun idAllocationAndCancelLeaveTheGuardNotificationAlone() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val counter = WzNotificationPlugin::class.java.getDeclaredField("nextIdGenerator").apply { isAccessible = true }
        (counter.get(null) as AtomicInteger).set(90000)
        assertEquals(90002, notify("title" to "a").getInt("id"))
        assertEquals(90003, notify("title" to "b", "id" to 90001).getInt("id"))

        app.callAndWait("WzNotification", "startCounterGuard")
        val guard = shadowOf(app.activity.application).nextStartedService
        Robolectric.buildService(WzCounterGuardService::class.java, guard).create().startCommand(0, 1)
        assertFalse(app.callAndWait("WzNotification", "cancelNotification", JSObject().put("id", 90001)).getBoolean("cancelled"))
        app.callAndWait("WzNotification", "cancelNotification", JSObject().put("all", true))
        assertNotNull(manager.getNotification(90001))
        assertNull(manager.getNotification(90002))
    }

    @Test
    fun tappedNotificationLinkReachesWebLayerOnce() {
        val taps = app.listen("WzNotification", "notificationTap")
        app.controller.newIntent(Intent(app.activity, MainActivity::class.java).putExtra(WzNotificationPlugin.EXTRA_DEEP_LINK, " /orders/9 "))
        assertEquals("/orders/9", app.repliesTo(taps).single().getString("link"))
        assertEquals("/orders/9", app.callAndWait("WzNotification", "getPendingDeepLink").getString("link"))
        assertEquals("", app.callAndWait("WzNotification", "getPendingDeepLink").getString("link"))
    }
}
