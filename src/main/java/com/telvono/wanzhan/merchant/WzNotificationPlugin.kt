/*
 * Implements a Capacitor plugin that lets the web layer manage two notification channels, check
 * and request notification permission, post and cancel local notifications, collect deep links
 * from tapped notifications, and start, stop and inspect the keep-alive foreground service in
 * WzCounterGuardService. Channels are created on the main thread at load and again before each
 * post, so posting does not depend on the load-time task having run. A posted notification's tap
 * Intent targets MainActivity and carries its link as an extra. handleDeepLinkIntent moves that
 * link into a shared AtomicReference and emits notificationTap when a live instance is registered,
 * and getPendingDeepLink drains it. ID 90001 is reserved for the keep-alive notification, so
 * allocation and cancellation both skip it.
 */
package com.telvono.wanzhan.merchant

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 通知插件：通知通道、通知权限、本地通知展示，以及前台保活服务的控制。
 */
@CapacitorPlugin(
    name = "WzNotification",
    permissions = [
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class WzNotificationPlugin : Plugin() {

    companion object {
        /** 普通通道 */
        const val CHANNEL_NORMAL = "wz_broadcast_normal"

        /** 高优先级的紧急通道 */
        const val CHANNEL_URGENT = "wz_urgent_alert"

        private const val PERMISSION_ALIAS = "notifications"
        /**
         * Lives in the companion, so all instances share it. It starts at 10000, so the first
         * auto-assigned ID is 10001, and incrementAndGet keeps concurrent allocations distinct.
         */
        private val nextIdGenerator = AtomicInteger(10000)

        /** 最近一次通知点击附带的深链；由 getPendingDeepLink 取出并清空 */
        private val pendingDeepLinkRef = AtomicReference<String?>(null)

        /**
         * Weak, so the static handleDeepLinkIntent can reach the plugin without keeping it alive.
         * Volatile, so writes from load and handleOnDestroy are visible on other threads.
         */
        @Volatile
        private var activeInstance: WeakReference<WzNotificationPlugin>? = null

        /** 横幅点击 PendingIntent 携带的 Extra Key */
        const val EXTRA_DEEP_LINK = "wz_deep_link"

        /**
         * Reads without clearing; only the plugin method getPendingDeepLink drains the value.
         */
        fun getPendingDeepLink(): String? = pendingDeepLinkRef.get()

        fun setPendingDeepLink(value: String?) {
            pendingDeepLinkRef.set(value)
        }

        fun getActiveInstance(): WeakReference<WzNotificationPlugin>? = activeInstance

        fun setActiveInstance(reference: WeakReference<WzNotificationPlugin>?) {
            activeInstance = reference
        }

        /**
         * 从通知点击的 Intent 中取出深链并写入 pendingDeepLinkRef；
         * 若有活跃的插件实例，同时推送 notificationTap 事件。
         */
        fun handleDeepLinkIntent(intent: Intent?) {
            // A null Intent, a missing extra or a blank link all return early and leave any
            // earlier pending link in place. For example, "  /orders/1 " is stored as "/orders/1".
            val link = intent?.getStringExtra(EXTRA_DEEP_LINK)?.trim()?.takeIf { it.isNotEmpty() } ?: return
            // Stripping the extra means handing the same Intent in again yields nothing, so each
            // Intent stores and emits its link at most once.
            intent.removeExtra(EXTRA_DEEP_LINK)
            setPendingDeepLink(link)
            // With no registered or surviving instance, the link just waits in pendingDeepLinkRef
            // for getPendingDeepLink.
            activeInstance?.get()?.emitNotificationTap(link)
        }
    }

    override fun load() {
        super.load()
        // The most recently loaded instance replaces any earlier registration.
        activeInstance = WeakReference(this)
        // 在主线程上创建通知通道
        Handler(Looper.getMainLooper()).post {
            runCatching { ensureNotificationChannels() }
        }
    }

    override fun handleOnDestroy() {
        // 仅当自己仍是活跃实例时才清空引用
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        super.handleOnDestroy()
    }

    private fun emitNotificationTap(link: String) {
        notifyListeners(
            "notificationTap",
            JSObject().put("link", link),
        )
    }

    // ------------------------------------------------------------------
    // 通道初始化
    // ------------------------------------------------------------------

    private fun ensureNotificationChannels() {
        // Any Throwable is swallowed silently, so callers carry on whether or not the channels now
        // exist.
        try {
            val ctx = context ?: return
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

            // Each channel is created only when absent, so an existing channel is left untouched
            // and edits to these settings only reach installs where it does not exist yet.
            if (manager.getNotificationChannel(CHANNEL_URGENT) == null) {
                // 默认提示音（获取失败时回退到 null，不设置声音）
                val soundUri: Uri? = runCatching {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }.getOrNull()
                val audio = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                val urgent = NotificationChannel(
                    CHANNEL_URGENT,
                    "收款与紧急通知",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "收款到账提醒、订单异常与平台紧急告警"
                    enableVibration(true)
                    // Android reads this as alternating off/on milliseconds: no delay, 220 on, 120
                    // off, 220 on.
                    vibrationPattern = longArrayOf(0, 220, 120, 220)
                    enableLights(true)
                    setShowBadge(true)
                    // When the default-URI lookup failed, setSound is skipped and no sound is set
                    // here.
                    soundUri?.let { setSound(it, audio) }
                }
                manager.createNotificationChannel(urgent)
            }

            if (manager.getNotificationChannel(CHANNEL_NORMAL) == null) {
                val normal = NotificationChannel(
                    CHANNEL_NORMAL,
                    "平台广播与运营消息",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "平台公告、系统广播与日常运营消息"
                    setShowBadge(true)
                }
                manager.createNotificationChannel(normal)
            }

            // 前台保活服务的通知渠道
            WzCounterGuardService.ensureChannel(ctx)
        } catch (_: Throwable) {
        }
    }

    // ------------------------------------------------------------------
    // 权限
    // ------------------------------------------------------------------

    private fun hasPostNotificationsPermission(): Boolean {
        // Below Android 13 there is no runtime POST_NOTIFICATIONS permission, so it counts as
        // held. The app-level switch is checked separately through areNotificationsEnabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun buildPermissionResult(): JSObject {
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val postNotif = hasPostNotificationsPermission()
        // Both must hold. On Android 12 with notifications switched off in settings, the result is
        // granted=false and notificationsEnabled=false.
        val granted = postNotif && notificationsEnabled
        return JSObject()
            .put("granted", granted)
            .put("notificationsEnabled", notificationsEnabled)
            .put("sdkInt", Build.VERSION.SDK_INT)
    }

    /**
     * A caller's ID passes through unless it equals 90001, which is treated as absent. Otherwise
     * the counter supplies the ID and steps over 90001: a counter at 90000 yields 90001, which is
     * discarded, giving 90002.
     */
    private fun allocateNotificationId(requestedId: Int?): Int {
        // 保活服务通知占用的 ID，不分配给普通通知
        if (requestedId != null && requestedId != WzCounterGuardService.NOTIFICATION_ID) {
            return requestedId
        }
        val next = nextIdGenerator.incrementAndGet()
        return if (next == WzCounterGuardService.NOTIFICATION_ID) nextIdGenerator.incrementAndGet() else next
    }

    // ------------------------------------------------------------------
    // Capacitor 方法
    // ------------------------------------------------------------------

    @PluginMethod
    fun checkPermission(call: PluginCall) {
        call.resolve(buildPermissionResult())
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        // On Android 13+, a permission already held resolves at once. Otherwise Capacitor prompts
        // through the alias, and notificationPermCallback delivers the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasPostNotificationsPermission()) {
                call.resolve(buildPermissionResult())
                return
            }
            requestPermissionForAlias(PERMISSION_ALIAS, call, "notificationPermCallback")
        } else {
            // 旧版本无需运行时权限，直接返回当前状态
            call.resolve(buildPermissionResult())
        }
    }

    @PermissionCallback
    private fun notificationPermCallback(call: PluginCall) {
        // Resolves with the current state whether the user allowed or refused, and JS reads
        // granted.
        call.resolve(buildPermissionResult())
    }

    @PluginMethod
    fun showNotification(call: PluginCall) {
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Refusal resolves normally with shown=false instead of rejecting, so JS branches on the
        // result.
        if (!hasPostNotificationsPermission() || !notificationsEnabled) {
            call.resolve(JSObject().put("shown", false).put("reason", "permission_denied"))
            return
        }

        ensureNotificationChannels()

        // A blank or missing title falls back to a fixed default, while the body may stay empty.
        val title = (call.getString("title") ?: "").trim().ifEmpty { "万栈好商" }
        val body = (call.getString("body") ?: "").trim()
        val channelKind = (call.getString("channel") ?: "").trim().lowercase(Locale.ROOT)
        // Only "urgent" after trimming and lowercasing selects the urgent channel, so " URGENT "
        // counts. Anything else, including a missing value, uses the normal channel.
        val channelId = if (channelKind == "urgent") CHANNEL_URGENT else CHANNEL_NORMAL
        val tone = (call.getString("tone") ?: "").trim().lowercase(Locale.ROOT)
        // An unknown or missing tone gets the final default colour.
        val color = when (tone) {
            "success" -> 0xFF16A34A.toInt() // 绿
            "warning" -> 0xFFD97706.toInt() // 橙
            "danger" -> 0xFFDC2626.toInt()
            else -> 0xFF007AFF.toInt() // 蓝
        }
        val deepLink = call.getString("link")?.trim()?.takeIf { it.isNotEmpty() }
        val tag = call.getString("tag")?.trim()?.takeIf { it.isNotEmpty() }
        // getInt gives null when id is absent, which triggers auto-allocation.
        val targetId = allocateNotificationId(call.getInt("id"))

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top is reused and
            // receives the Intent instead of a new instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (deepLink != null) {
                putExtra(EXTRA_DEEP_LINK, deepLink)
            }
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Using targetId as the request code keeps each notification's PendingIntent distinct.
        // Intents that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would
        // overwrite an earlier notification's link.
        val pendingIntent = PendingIntent.getActivity(context, targetId, launchIntent, pendingFlags)

        // On channel-based Android, the channel's importance governs behaviour, and priority and
        // category matter mainly on older releases. Auto-cancel dismisses the notification when
        // tapped.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(color)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(
                if (channelId == CHANNEL_URGENT) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                },
            )
            .setCategory(
                if (channelId == CHANNEL_URGENT) {
                    NotificationCompat.CATEGORY_MESSAGE
                } else {
                    NotificationCompat.CATEGORY_STATUS
                },
            )

        // setDefaults affects pre-channel releases; on newer ones, the channel's own sound and
        // vibration apply.
        if (channelId == CHANNEL_URGENT) {
            // 紧急通道：声音、震动与灯光使用系统默认
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        // Tag plus ID identify a notification, so posting again with the same pair replaces it.
        try {
            NotificationManagerCompat.from(context).notify(tag, targetId, builder.build())
            call.resolve(JSObject().put("shown", true).put("id", targetId))
        } catch (_: SecurityException) {
            call.resolve(JSObject().put("shown", false).put("reason", "permission_denied"))
        } catch (error: Exception) {
            call.resolve(JSObject().put("shown", false).put("reason", error.message ?: "notify_failed"))
        }
    }

    @PluginMethod
    fun cancelNotification(call: PluginCall) {
        // Only an explicit true cancels everything; false or a missing value falls through to the
        // single-ID path.
        val cancelAll = call.getBoolean("all") == true
        if (cancelAll) {
            // Uses the platform manager because activeNotifications lists this app's currently
            // posted notifications.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // 跳过保活服务通知（ID 90001）与前台服务通知
            manager?.activeNotifications?.forEach { sbn ->
                if (sbn.id != WzCounterGuardService.NOTIFICATION_ID &&
                    (sbn.notification.flags and Notification.FLAG_FOREGROUND_SERVICE) == 0
                ) {
                    val tag = sbn.tag
                    // Cancellation must repeat the tag used at posting, because cancel(id) alone
                    // does not remove a tagged notification.
                    if (tag != null) {
                        manager.cancel(tag, sbn.id)
                    } else {
                        manager.cancel(sbn.id)
                    }
                }
            }
            call.resolve(JSObject().put("cancelled", true).put("all", true))
            return
        }

        val targetId = call.getInt("id")
        val tag = call.getString("tag")?.trim()?.takeIf { it.isNotEmpty() }
        // A missing or reserved ID resolves cancelled=false and touches nothing.
        if (targetId == null || targetId == WzCounterGuardService.NOTIFICATION_ID) {
            call.resolve(JSObject().put("cancelled", false))
            return
        }
        if (tag != null) {
            NotificationManagerCompat.from(context).cancel(tag, targetId)
        } else {
            NotificationManagerCompat.from(context).cancel(targetId)
        }
        // Reports cancelled=true even when nothing with that tag and ID was showing.
        call.resolve(JSObject().put("cancelled", true).put("id", targetId))
    }

    /**
     * 取出并清空最近一次通知深链。
     */
    @PluginMethod
    fun getPendingDeepLink(call: PluginCall) {
        // getAndSet reads and clears in one step, so a link is handed out once. With no link, JS
        // receives an empty string instead of null.
        val link = pendingDeepLinkRef.getAndSet(null)
        call.resolve(JSObject().put("link", link ?: ""))
    }

    // ------------------------------------------------------------------
    // counter_guard — 保活（前台服务）
    // ------------------------------------------------------------------

    @PluginMethod
    fun startCounterGuard(call: PluginCall) {
        val ctx = context
        // The channel is ensured before the service starts, because the service's foreground
        // notification posts to it.
        WzCounterGuardService.ensureChannel(ctx)
        // 记录 enabled=true，并拉起服务
        WzCounterGuardService.setEnabledPreference(ctx, true)
        try {
            // If the start throws, the running flag is reset, but the enabled preference stays
            // true.
            ContextCompat.startForegroundService(ctx, WzCounterGuardService.startIntent(ctx))
            call.resolve(JSObject().put("running", true))
        } catch (e: Exception) {
            WzCounterGuardService.setRunning(false)
            call.resolve(JSObject().put("running", false).put("reason", e.message ?: "start_failed"))
        }
    }

    @PluginMethod
    fun stopCounterGuard(call: PluginCall) {
        val ctx = context
        // The preference is cleared first, whatever the stop attempt does.
        WzCounterGuardService.setEnabledPreference(ctx, false)
        if (WzCounterGuardService.isRunning()) {
            try {
                // When running, the stop request goes through the service's stop intent. If that
                // throws, stopService is used and the flag is reset by hand.
                ctx.startService(WzCounterGuardService.stopIntent(ctx))
            } catch (_: Exception) {
                ctx.stopService(Intent(ctx, WzCounterGuardService::class.java))
                WzCounterGuardService.setRunning(false)
            }
        } else {
            // stopService is still issued; it has no effect when no service instance exists.
            ctx.stopService(Intent(ctx, WzCounterGuardService::class.java))
        }
        // Always reports running=false without waiting for the service to finish.
        call.resolve(JSObject().put("running", false))
    }

    @PluginMethod
    fun getCounterGuardStatus(call: PluginCall) {
        val ctx = context
        // A missing PowerManager or a failed query both report false.
        var ignoring = false
        val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager != null) {
            try {
                ignoring = powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
            } catch (_: Exception) {
                ignoring = false
            }
        }
        call.resolve(
            JSObject()
                .put("running", WzCounterGuardService.isRunning())
                .put("enabledPref", WzCounterGuardService.isEnabledPreference(ctx))
                .put("ignoringBatteryOptimizations", ignoring),
        )
    }

    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which is
        // added only in that case.
        val ctx: Context = activity ?: context
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
            call.resolve(JSObject().put("opened", true))
        } catch (e: Exception) {
            // 电池优化设置页打不开时回退到应用详情页
            val fallback = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null),
            )
            // The fallback opens this app's details page and applies the same NEW_TASK rule.
            if (ctx !is Activity) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                ctx.startActivity(fallback)
                call.resolve(JSObject().put("opened", true))
            } catch (_: Exception) {
                // opened=false only when both settings screens fail to open.
                call.resolve(JSObject().put("opened", false))
            }
        }
    }
}
