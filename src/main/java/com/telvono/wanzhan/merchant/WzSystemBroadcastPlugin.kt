/*
 * Forwards default-network changes, Bluetooth on/off broadcasts and handheld-scanner barcode
 * broadcasts to JS listeners, and answers getStatus queries. load schedules all three
 * registrations on the main looper after a delay. Each registration stores its callback or
 * receiver only when registering succeeds, and handleOnDestroy cancels pending posts and
 * unregisters whatever was stored. Network events pass through a locked comparison with the last
 * known state, so only real changes are emitted. Scan broadcasts pass through a locked time window
 * that drops rapid repeats of the same code.
 */
package com.telvono.wanzhan.merchant

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * 系统广播 Capacitor 插件，把以下 Android 系统事件桥接到 JS：
 *
 * - `networkChanged`：默认网络能力（Wi-Fi/蜂窝/以太网）变化。
 * - `bluetoothStateChanged`：系统蓝牙开关状态变化（ACTION_STATE_CHANGED）。
 * - `hardwareScan`：PDA 硬件扫码广播。
 *
 * 注意事项：
 * - 注册在 `load()` 之后延迟执行；`handleOnDestroy` 反注册所有 Receiver / Callback。
 * - 广播注册失败一律静默，不影响其他能力。
 */
@CapacitorPlugin(name = "WzSystemBroadcast")
class WzSystemBroadcastPlugin : Plugin() {
  companion object {
    /**
     * All of these actions go into one IntentFilter, so every one of them reaches the same
     * receiver, and the matched action string is forwarded to JS as "action".
     */
    private val PDA_SCAN_ACTIONS: List<String> = listOf(
      "android.intent.ACTION_DECODE_DATA",
      "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",
      "nlscan.action.SCANNER_RESULT",
      "com.honeywell.decode.intent.action.EDIT_DATA",
      "com.symbol.datawedge.api.RESULT_ACTION",
      "com.seuic.scanner.action.BARCODE",
      "com.telvono.wanzhan.SCAN_RESULT",
    )

    /** `load()` 之后延迟注册各监听器的时长。 */
    private const val POST_BOOT_REGISTER_DELAY_MS = 600L

    /**
     * 防连发去重窗口：同一个码在该窗口内的重复广播视为同一次扫码，仅上报一次给 JS。
     */
    private const val SCAN_DEDUP_WINDOW_MS = 150L

    /**
     * 依次尝试读取的字符串 extra 键名；都没有内容时，
     * 再在 [extractBarcodeFromIntent] 中按 byte[] 读取 `barocode`。
     */
    private val BARCODE_STRING_EXTRAS: List<String> = listOf(
      "barcode_string",
      "com.symbol.datawedge.data_string",
      "SCAN_BARCODE1",
      "scannerdata",
      "data",
      "text",
      "barcode",
      "barocode",
    )
  }

  /**
   * Runs the delayed registration; handleOnDestroy clears every pending message on this handler
   * with removeCallbacksAndMessages(null).
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Written by load and handleOnDestroy and read by the delayed runnable, so it is marked volatile
   * for visibility across threads.
   */
  @Volatile
  private var destroyed = false

  /**
   * Kept so that unregistering uses the same manager, and reused by readCurrentNetworkState once
   * it is set.
   */
  private var connectivityManager: ConnectivityManager? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var bluetoothReceiver: BroadcastReceiver? = null
  private var pdaScanReceiver: BroadcastReceiver? = null

  // 网络状态由多个回调更新，用锁保护比较与写入。
  private val networkStateLock = Any()
  /**
   * Seeded by registerNetworkCallback before any callback is registered, so the starting state
   * itself is never emitted; JS should read it through getStatus.
   */
  private var lastNetworkOnline: Boolean? = null
  private var lastNetworkTransport: String? = null

  // 扫码去重状态：上一次上报的码及其时间。
  private val scanDedupLock = Any()
  /**
   * Starts as null, so the first scan after load is always reported.
   */
  private var lastScanCode: String? = null
  private var lastScanElapsedMs: Long = 0L

  /** PDA 扫码广播接收器是否注册成功。 */
  @Volatile
  private var pdaListening: Boolean = false

  override fun load() {
    super.load()
    destroyed = false
    // 延迟到主线程稍后执行注册，期间若插件已销毁则跳过。
    mainHandler.postDelayed({
      // Covers a destroy that happens between the post and its execution.
      if (destroyed) return@postDelayed
      registerNetworkCallback()
      registerBluetoothReceiver()
      registerPdaScanReceiver()
    }, POST_BOOT_REGISTER_DELAY_MS)
  }

  // ---------------------------------------------------------------------------
  // Network
  // ---------------------------------------------------------------------------

  private fun registerNetworkCallback() {
    try {
      // Without a context nothing is registered and networkCallback stays null, so handleOnDestroy
      // has nothing to unregister.
      val ctx = context ?: return
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return
      connectivityManager = cm

      // 首次加载立即同步一次当前网络状态，不依赖网络切换事件
      val (initialOnline, initialTransport) = readCurrentNetworkState()
      synchronized(networkStateLock) {
        lastNetworkOnline = initialOnline
        lastNetworkTransport = initialTransport
      }

      val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          try {
            // onAvailable supplies no capabilities, so they are queried for this network.
            val (online, transport) = readNetworkStateFor(cm, network)
            emitNetworkStateIfChanged(online, transport)
          } catch (_: Throwable) {
            // ignore
          }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
          try {
            val (online, transport) = extractNetworkState(networkCapabilities)
            emitNetworkStateIfChanged(online, transport)
          } catch (_: Throwable) {
            // ignore
          }
        }

        override fun onLost(network: Network) {
          try {
            // Rather than assuming the device is offline, this reads whatever network is active
            // now: a fallback to cellular emits (true, "cellular"), and no remaining network emits
            // (false, "none").
            val (online, transport) = readCurrentNetworkState()
            emitNetworkStateIfChanged(online, transport)
          } catch (_: Throwable) {
            // ignore
          }
        }

        override fun onUnavailable() {
          try {
            emitNetworkStateIfChanged(false, "none")
          } catch (_: Throwable) {
            // ignore
          }
        }
      }

      // A SecurityException, for example when ACCESS_NETWORK_STATE is not granted, falls into the
      // catch and leaves network events off.
      cm.registerDefaultNetworkCallback(callback)
      networkCallback = callback
    } catch (_: Throwable) {
      // 注册失败直接当作无网络监听，不影响宿主启动
      networkCallback = null
    }
  }

  /**
   * 用 AndroidX `ContextCompat.registerReceiver` 注册 BroadcastReceiver，
   * 先以 `RECEIVER_EXPORTED` 注册，失败时再以 `RECEIVER_NOT_EXPORTED` 重试。
   */
  private fun safeRegisterReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Boolean {
    // The context getter itself may throw, and that case is treated the same as a null context.
    val ctx = try {
      context
    } catch (_: Throwable) {
      null
    } ?: return false
    try {
      // Exported first so that broadcasts sent by other packages, such as scanner services, can be
      // received.
      ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
      return true
    } catch (_: Throwable) {
      return try {
        // A NOT_EXPORTED receiver only gets broadcasts from the system or this app, so hardware
        // scan broadcasts from other apps would not arrive in this mode.
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        true
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * Works even before the delayed registration has run by asking the system service directly;
   * every failure collapses to (false, "none").
   */
  private fun readCurrentNetworkState(): Pair<Boolean, String> {
    return try {
      val ctx = context ?: return Pair(false, "none")
      val cm = connectivityManager
        ?: (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?: return Pair(false, "none")

      val network = cm.activeNetwork ?: return Pair(false, "none")
      readNetworkStateFor(cm, network)
    } catch (_: Throwable) {
      Pair(false, "none")
    }
  }

  private fun readNetworkStateFor(cm: ConnectivityManager, network: Network): Pair<Boolean, String> {
    return try {
      val caps = cm.getNetworkCapabilities(network) ?: return Pair(false, "none")
      extractNetworkState(caps)
    } catch (_: Throwable) {
      Pair(false, "none")
    }
  }

  /**
   * The INTERNET capability decides whether the device is online, and transport is chosen in the
   * order Wi-Fi, then cellular, then Ethernet. Example: INTERNET with only a Bluetooth transport
   * gives (true, "none"), so JS must use online rather than transport to tell connected from
   * offline.
   */
  private fun extractNetworkState(caps: NetworkCapabilities): Pair<Boolean, String> {
    return try {
      if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        return Pair(false, "none")
      }
      val transport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "none"
      }
      Pair(true, transport)
    } catch (_: Throwable) {
      Pair(false, "none")
    }
  }

  private fun emitNetworkStateIfChanged(online: Boolean, transport: String) {
    // Callbacks may arrive on a different thread than the main-thread seeding, so the compare and
    // the write happen as one step under the lock.
    val shouldEmit = synchronized(networkStateLock) {
      if (lastNetworkOnline == online && lastNetworkTransport == transport) {
        false
      } else {
        lastNetworkOnline = online
        lastNetworkTransport = transport
        true
      }
    }
    if (!shouldEmit) return
    try {
      // Called outside the lock so that listener dispatch never holds networkStateLock.
      notifyListeners(
        "networkChanged",
        JSObject().put("online", online).put("transport", transport),
      )
    } catch (_: Throwable) {
      // ignore
    }
  }

  // ---------------------------------------------------------------------------
  // Bluetooth state
  // ---------------------------------------------------------------------------

  private fun registerBluetoothReceiver() {
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent == null) return
        // The filter already limits broadcasts to this action; the check also guards against
        // receivers delivered something else.
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        try {
          // A missing extra defaults to ERROR and maps to "unknown"; only STATE_ON reports enabled
          // as true, and "turning_on" still reports false.
          val (enabled, state) = when (intent.getIntExtra(
            BluetoothAdapter.EXTRA_STATE,
            BluetoothAdapter.ERROR,
          )) {
            BluetoothAdapter.STATE_OFF -> Pair(false, "off")
            BluetoothAdapter.STATE_TURNING_OFF -> Pair(false, "turning_off")
            BluetoothAdapter.STATE_ON -> Pair(true, "on")
            BluetoothAdapter.STATE_TURNING_ON -> Pair(false, "turning_on")
            else -> Pair(false, "unknown")
          }
          notifyListeners(
            "bluetoothStateChanged",
            JSObject().put("enabled", enabled).put("state", state),
          )
        } catch (_: Throwable) {
          // ignore
        }
      }
    }
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    // 仅在注册成功后保存引用，供销毁时反注册
    val ok = safeRegisterReceiver(receiver, filter)
    // Stored only when registering succeeds, so handleOnDestroy never unregisters a receiver that
    // was not registered.
    bluetoothReceiver = if (ok) receiver else null
  }

  // ---------------------------------------------------------------------------
  // PDA hardware scan
  // ---------------------------------------------------------------------------

  private fun registerPdaScanReceiver() {
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent == null) return
        try {
          // Broadcasts with no action, or with no readable barcode, are dropped silently.
          val action = intent.action ?: return
          val code = extractBarcodeFromIntent(intent) ?: return

          // elapsedRealtime is monotonic, so changing the wall clock cannot open or close the
          // window.
          val now = SystemClock.elapsedRealtime()
          val isFreshEvent = synchronized(scanDedupLock) {
            // Example: the same code arrives at 1000 ms, 1100 ms and 1160 ms. The one at 1100 is
            // suppressed because 100 < 150, and it does not move the timestamp. The one at 1160 is
            // emitted because 160 ≥ 150. A different code is always emitted at once.
            if (code == lastScanCode && (now - lastScanElapsedMs) < SCAN_DEDUP_WINDOW_MS) {
              false
            } else {
              lastScanCode = code
              lastScanElapsedMs = now
              true
            }
          }
          if (!isFreshEvent) return

          notifyListeners(
            "hardwareScan",
            JSObject()
              .put("text", code)
              .put("action", action)
              .put("source", "pda-broadcast"),
          )
        } catch (_: Throwable) {
          // ignore
        }
      }
    }

    val filter = IntentFilter().apply {
      PDA_SCAN_ACTIONS.forEach { addAction(it) }
    }
    val ok = safeRegisterReceiver(receiver, filter)
    pdaScanReceiver = if (ok) receiver else null
    pdaListening = ok
  }

  /**
   * 不同厂商把扫码结果塞在不同 extra 里，这里按顺序逐个读取。
   *
   * - 先读字符串 extra，逐键 try/catch 避免单键异常拖垮整体扫码路径；
   * - 都没有内容时再读 byte[] 的 `barocode`，按可选的 `length` extra 截取。
   */
  private fun extractBarcodeFromIntent(intent: Intent): String? {
    // The first key, in list order, whose value is non-blank after trimming wins.
    for (key in BARCODE_STRING_EXTRAS) {
      val value = try {
        intent.getStringExtra(key)?.trim()
      } catch (_: Throwable) {
        null
      }
      if (!value.isNullOrEmpty()) return value
    }

    val bytes = try {
      intent.getByteArrayExtra("barocode")
    } catch (_: Throwable) {
      null
    }
    if (bytes != null && bytes.isNotEmpty()) {
      // A missing length defaults to the array size, and coerceIn clamps it. Example: 12 bytes
      // with length 20 gives 12; length -1 gives 0, which skips decoding and returns null.
      val length = try {
        intent.getIntExtra("length", bytes.size)
      } catch (_: Throwable) {
        bytes.size
      }.coerceIn(0, bytes.size)
      if (length > 0) {
        val text = String(bytes, 0, length, Charsets.UTF_8).trim()
        if (text.isNotEmpty()) return text
      }
    }

    return null
  }

  // ---------------------------------------------------------------------------
  // Status query
  // ---------------------------------------------------------------------------

  @PluginMethod
  fun getStatus(call: PluginCall) {
    // Reads the network fresh instead of using the cached last state, so it answers even when
    // callback registration failed.
    val (online, transport) = readCurrentNetworkState()
    call.resolve(
      JSObject()
        .put("online", online)
        .put("transport", transport)
        .put("bluetoothEnabled", isBluetoothEnabled())
        .put("pdaListening", pdaListening),
    )
  }

  private fun isBluetoothEnabled(): Boolean {
    return try {
      val adapter = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
        ?.adapter
      // A missing manager or adapter, as on hardware without Bluetooth, reports false.
      adapter?.isEnabled == true
    } catch (_: Throwable) {
      false
    }
  }

  // ---------------------------------------------------------------------------
  // Lifecycle
  // ---------------------------------------------------------------------------

  override fun handleOnDestroy() {
    // Set before clearing the handler so that a delayed registration cannot run after destroy.
    destroyed = true
    mainHandler.removeCallbacksAndMessages(null)

    networkCallback?.let {
      try {
        // Unregisters through the same manager it registered with; errors such as "not registered"
        // are swallowed.
        connectivityManager?.unregisterNetworkCallback(it)
      } catch (_: Throwable) {
        // ignore
      }
    }
    networkCallback = null
    connectivityManager = null

    bluetoothReceiver?.let {
      try {
        context?.unregisterReceiver(it)
      } catch (_: Throwable) {
        // ignore
      }
    }
    bluetoothReceiver = null

    pdaScanReceiver?.let {
      try {
        context?.unregisterReceiver(it)
      } catch (_: Throwable) {
        // ignore
      }
    }
    pdaScanReceiver = null
    pdaListening = false

    // The parent's teardown runs last, after every receiver and callback has been released.
    super.handleOnDestroy()
  }
}
