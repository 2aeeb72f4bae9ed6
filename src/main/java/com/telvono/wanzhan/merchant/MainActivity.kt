/*
 * Starts the Capacitor web bridge in a fixed order: an OTA reconcile step runs first with the
 * installed APK version code, then six plugins are registered, then super.onCreate builds the
 * bridge. After that, notification deep links, status bar colours and WebView settings are
 * applied. Later intents go to the same deep-link handler through onNewIntent. Each of these steps
 * catches any Throwable and ignores it, so a failure in one step does not stop the later ones.
 */
package com.telvono.wanzhan.merchant

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.WindowCompat
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // 必须最早执行：在 bridge 初始化前处理 OTA。
    try {
      WzOtaManager.reconcileBeforeBridgeLoad(this, currentApkVersionCode())
    } catch (_: Throwable) {
      // ignore
    }

    // MUST register plugins before super.onCreate() so Capacitor bridge loads them.
    registerPlugin(WzScannerPlugin::class.java)
    registerPlugin(WzBluetoothPrinterPlugin::class.java)
    registerPlugin(WzVoicePlugin::class.java)
    registerPlugin(WzAppUpdaterPlugin::class.java)
    registerPlugin(WzNotificationPlugin::class.java)
    registerPlugin(WzSystemBroadcastPlugin::class.java)
    super.onCreate(savedInstanceState)
    // 冷启动也可能从 notification tap 传入 deep link
    try {
      WzNotificationPlugin.handleDeepLinkIntent(intent)
    } catch (_: Throwable) {
      // ignore
    }
    configureSystemBars()
    configureWebView()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls return this newest intent instead of
    // the one that launched the activity.
    setIntent(intent)
    try {
      WzNotificationPlugin.handleDeepLinkIntent(intent)
    } catch (_: Throwable) {
      // ignore
    }
  }

  /**
   * Falls back to 0L if the package lookup throws, so the reconcile step still receives a value.
   */
  private fun currentApkVersionCode(): Long {
    return try {
      val packageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
          @Suppress("DEPRECATION")
          packageManager.getPackageInfo(packageName, 0)
        }
      PackageInfoCompat.getLongVersionCode(packageInfo)
    } catch (_: Throwable) {
      0L
    }
  }

  private fun configureSystemBars() {
    try {
      // 根据系统深色模式来决定系统栏颜色/对比度
      val isDarkMode = resources.configuration.uiMode and
        // Infix and binds tighter than ==, so the mask is applied first: uiMode 0x21 and 0x30
        // gives 0x20, which is UI_MODE_NIGHT_YES.
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

      // 设置状态栏颜色为浅色背景（日间模式）或深色背景（夜间模式）
      window.statusBarColor = if (isDarkMode) {
        Color.parseColor("#0B1220")  // 深色背景
      } else {
        Color.parseColor("#F5F5F7")  // 浅色背景
      }

      // 配置系统栏图标对比度
      val insetsController = WindowCompat.getInsetsController(window, window.decorView)
      // isAppearanceLightStatusBars = true 表示状态栏图标为深色（用于浅色背景）
      // isAppearanceLightStatusBars = false 表示状态栏图标为浅色（用于深色背景）
      insetsController.isAppearanceLightStatusBars = !isDarkMode
    } catch (_: Throwable) {
      // ignore
    }
  }

  private fun configureWebView() {
    try {
      // With no bridge or WebView yet, the settings are skipped.
      val webView = bridge?.webView ?: return
      val settings = webView.settings
      settings.domStorageEnabled = true
      settings.databaseEnabled = true
      // Blocks http subresources from loading inside an https page.
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // Allows media to start playing without a user tap.
      settings.mediaPlaybackRequiresUserGesture = false
    } catch (_: Throwable) {
      // ignore
    }
  }
}
