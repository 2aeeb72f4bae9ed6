/*
 * Sends raw bytes, given as base64, to a Bluetooth thermal printer, either at an address the
 * caller supplies or at one the user picks from a dialog. Both entry points check the Bluetooth
 * permission for the running SDK, check the adapter, decode the payload, and then hand the
 * transfer to one background executor. Picking merges bonded devices with the results of a
 * three-second BLE scan; the scan's scanner and callback sit in shared fields that
 * stopActiveBleScan clears. Transfer uses either an RFCOMM socket on the SPP UUID or a GATT
 * connection that waits on latches for connect, MTU, service discovery and each chunk write.
 */
package com.telvono.wanzhan.merchant

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Declares two permission aliases. The code asks for only one of them, chosen by
 * requiredPermissionAlias from the SDK level: scan and connect on Android 12 (S) and later, fine
 * location before that.
 */
@CapacitorPlugin(
    name = "WzBluetoothPrinter",
    permissions = [
        Permission(
            alias = "bluetooth_modern",
            strings = [
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ]
        ),
        Permission(
            alias = "bluetooth_legacy",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION]
        )
    ]
)
/**
 * Each PluginCall is settled exactly once on each path shown: it is rejected on an early failure
 * or cancel, and otherwise resolved or rejected from the executor task once printing finishes.
 */
class WzBluetoothPrinterPlugin : Plugin() {

    companion object {
        // 经典蓝牙串口 Profile（SPP UUID）
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * BLE chunk size used when no larger MTU is negotiated; it is also the lower bound when
         * the MTU-derived size is clamped.
         */
        private const val DEFAULT_BLE_CHUNK = 20
        /**
         * Upper bound for a BLE chunk. With the MTU of 185 that is requested, 185 - 3 = 182 is
         * clamped down to 180.
         */
        private const val MAX_BLE_CHUNK = 180
        /**
         * SPP has no packet limit like BLE's, so the payload is written in 1 KiB slices with a
         * flush after each one.
         */
        private const val SPP_CHUNK_SIZE = 1024
        /**
         * How long bonded and scanned devices are gathered before the selection list is shown.
         */
        private const val BLE_SCAN_DURATION_MS = 3000L
        private const val BLE_WRITE_TIMEOUT_SEC = 5L
        private const val BLE_CONNECT_TIMEOUT_SEC = 10L

        // 已知常见热敏打印机 BLE 服务/特征（写入用）
        private val KNOWN_BLE_PRINTER_UUIDS = listOf(
            UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb") to
                UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455") to
                UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb") to
                UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2") to
                UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")
        )
    }

    /**
     * One selectable entry in the picker. mode is "ble" or "spp" and decides which transfer
     * routine runs; device is kept so no second lookup is needed after the user picks.
     */
    private data class PrinterCandidate(
        val name: String,
        val address: String,
        val mode: String,
        val device: BluetoothDevice
    ) {
        fun modeLabel(): String = if (mode == "ble") "低功耗 BLE" else "经典蓝牙 SPP"
    }

    /**
     * A single thread runs the blocking socket and GATT work off the main thread, so print jobs
     * from several calls run one after another and never overlap.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only while a BLE scan started by executePickAndPrint is running; stopActiveBleScan reads
     * and clears both fields.
     */
    private var activeScanner: BluetoothLeScanner? = null
    private var activeScanCallback: ScanCallback? = null

    private fun requiredPermissionAlias(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth_modern" else "bluetooth_legacy"

    private fun hasBluetoothPermission(): Boolean =
        getPermissionState(requiredPermissionAlias()) == PermissionState.GRANTED

    private fun getBluetoothAdapter(): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * Validates and decodes the shared print arguments. On any failure it has already rejected the
     * call and returns null, so callers just return without rejecting again. copies defaults to 1
     * and is clamped, e.g. 0 becomes 1 and 100 becomes 50.
     */
    private fun decodePrintPayload(call: PluginCall): Pair<ByteArray, Int>? {
        val dataBase64 = call.getString("dataBase64")?.trim()
        if (dataBase64.isNullOrEmpty()) {
            call.reject("缺少打印数据", "invalid_payload")
            return null
        }

        val data = try {
            // An IllegalArgumentException from the base64 decoder becomes an invalid_payload
            // rejection.
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            call.reject("打印数据格式错误", "invalid_payload")
            return null
        }

        // Rejects input whose base64 decodes to zero bytes, so the write loops always send at
        // least one byte.
        if (data.isEmpty()) {
            call.reject("打印数据为空", "invalid_payload")
            return null
        }

        val copies = (call.getInt("copies") ?: 1).coerceIn(1, 50)
        return Pair(data, copies)
    }

    @PluginMethod
    fun pickAndPrint(call: PluginCall) {
        if (!hasBluetoothPermission()) {
            // Capacitor calls pickAndPrintPermCallback once the user answers the prompt; the call
            // stays open until then.
            requestPermissionForAlias(requiredPermissionAlias(), call, "pickAndPrintPermCallback")
            return
        }
        executePickAndPrint(call)
    }

    @PermissionCallback
    private fun pickAndPrintPermCallback(call: PluginCall) {
        // The permission is checked again because the user may have denied the prompt.
        if (!hasBluetoothPermission()) {
            call.reject("没有蓝牙权限，请在系统设置中授权", "denied")
            return
        }
        executePickAndPrint(call)
    }

    /** 使用已知地址直接打印（不弹选择框） */
    @PluginMethod
    fun printRaw(call: PluginCall) {
        if (!hasBluetoothPermission()) {
            requestPermissionForAlias(requiredPermissionAlias(), call, "printRawPermCallback")
            return
        }
        executePrintRaw(call)
    }

    @PermissionCallback
    private fun printRawPermCallback(call: PluginCall) {
        if (!hasBluetoothPermission()) {
            call.reject("没有蓝牙权限，请在系统设置中授权", "denied")
            return
        }
        executePrintRaw(call)
    }

    /**
     * Prints to a known address without any UI. The checks run in order: adapter, enabled,
     * address, mode, payload. The first one that fails rejects the call with its own code.
     */
    private fun executePrintRaw(call: PluginCall) {
        val bluetoothAdapter = getBluetoothAdapter() ?: run {
            call.reject("当前设备不支持蓝牙打印", "unsupported")
            return
        }

        if (!bluetoothAdapter.isEnabled) {
            call.reject("蓝牙未开启，请先打开系统蓝牙", "disabled")
            return
        }

        // The address is uppercased first because checkBluetoothAddress accepts only uppercase
        // hex, so "aa:bb:…" still passes.
        val address = call.getString("address")?.trim()?.uppercase()
        if (address.isNullOrEmpty() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("无效的蓝牙设备地址", "invalid_address")
            return
        }

        // Any value other than "ble", including a missing one, selects classic SPP.
        val mode = when (call.getString("mode")?.trim()?.lowercase()) {
            "ble" -> "ble"
            else -> "spp"
        }

        val (payload, copies) = decodePrintPayload(call) ?: return

        val device: BluetoothDevice = try {
            bluetoothAdapter.getRemoteDevice(address)
        } catch (_: Exception) {
            call.reject("无法连接指定蓝牙打印机", "device_not_found")
            return
        }

        // If the name is blank, or reading it throws, the fallback label is used, so the result
        // always has a device name.
        val deviceName = try {
            device.name?.takeIf { it.isNotBlank() } ?: "蓝牙打印机"
        } catch (_: Exception) {
            "蓝牙打印机"
        }

        // Both transfer routines block on sockets, latches and sleeps, so they run here. Any
        // exception rejects the call with its message.
        ioExecutor.execute {
            try {
                if (mode == "ble") {
                    printViaBle(device, payload, copies)
                } else {
                    printViaSpp(bluetoothAdapter, device, payload, copies)
                }
                val result = JSObject()
                result.put("device", deviceName)
                result.put("address", address)
                result.put("mode", mode)
                call.resolve(result)
            } catch (e: Exception) {
                call.reject(
                    e.message ?: "蓝牙打印失败，请重新选择打印机",
                    "print_failed"
                )
            }
        }
    }

    /**
     * Shows a scanning dialog while BLE results come in, then a list of candidates. The chosen one
     * is printed on ioExecutor. Cancel at any stage rejects with "cancelled".
     */
    private fun executePickAndPrint(call: PluginCall) {
        val bluetoothAdapter = getBluetoothAdapter() ?: run {
            call.reject("当前设备不支持蓝牙打印", "unsupported")
            return
        }

        if (!bluetoothAdapter.isEnabled) {
            call.reject("蓝牙未开启，请先打开系统蓝牙", "disabled")
            return
        }

        val (payload, copies) = decodePrintPayload(call) ?: return

        val title = call.getString("title")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "选择蓝牙热敏打印机"

        // --- 收集已配对设备 ---
        val candidates = ConcurrentHashMap<String, PrinterCandidate>()

        try {
            // Bonded devices of type LE become BLE entries. Every other type, including dual and
            // unknown, becomes an SPP entry. If enumeration throws, the picker falls back to scan
            // results only.
            bluetoothAdapter.bondedDevices?.forEach { device ->
                val address = device.address ?: return@forEach
                val name = device.name?.trim()?.takeIf { it.isNotEmpty() } ?: "已配对设备 ($address)"
                when (device.type) {
                    BluetoothDevice.DEVICE_TYPE_LE -> {
                        candidates["$address|ble"] = PrinterCandidate(name, address, "ble", device)
                    }
                    else -> {
                        candidates["$address|spp"] = PrinterCandidate(name, address, "spp", device)
                    }
                }
            }
        } catch (_: Exception) {
            // ignore
        }

        // The activity is captured once, and finishing is checked again inside each posted block
        // because it may close before the block runs.
        val activity = activity
        if (activity == null || activity.isFinishing) {
            call.reject("页面已关闭", "cancelled")
            return
        }

        var scanningDialog: AlertDialog? = null
        // This call's own scan callback, so its cancel paths and timed task stop only its own scan.
        var ownScanCallback: ScanCallback? = null
        // Set by either cancel path so the delayed task skips showing the list, since the call was
        // already rejected.
        val scanCancelled = AtomicBoolean(false)

        // The dialog and the scan are created on the main thread; the delayed list task is queued
        // from inside this block, so the three seconds count from when the dialog is shown.
        mainHandler.post {
            if (activity.isFinishing) {
                call.reject("页面已关闭", "cancelled")
                return@post
            }

            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Padding is given in dp and converted to pixels, e.g. 20 dp at density 2.0
                // becomes 40 px.
                setPadding(
                    (20 * activity.resources.displayMetrics.density).toInt(),
                    (20 * activity.resources.displayMetrics.density).toInt(),
                    (20 * activity.resources.displayMetrics.density).toInt(),
                    (20 * activity.resources.displayMetrics.density).toInt()
                )
            }
            val progressBar = ProgressBar(activity)
            val messageView = TextView(activity).apply {
                text = "正在扫描附近蓝牙打印机..."
                textSize = 15f
                setPadding((16 * activity.resources.displayMetrics.density).toInt(), 0, 0, 0)
            }
            container.addView(progressBar)
            container.addView(messageView)

            scanningDialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(container)
                .setNegativeButton("取消") { dialog, _ ->
                    scanCancelled.set(true)
                    stopActiveBleScan(ownScanCallback)
                    dialog.dismiss()
                    call.reject("cancelled", "cancelled")
                }
                .setOnCancelListener {
                    scanCancelled.set(true)
                    stopActiveBleScan(ownScanCallback)
                    call.reject("cancelled", "cancelled")
                }
                .create()
            scanningDialog?.show()

            // --- 启动 BLE 低功耗蓝牙扫描 ---
            val scanner = bluetoothAdapter.bluetoothLeScanner
            if (scanner != null) {
                val scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

                // Skips advertisements with no name from the scan record or the device.
                // putIfAbsent-style, so a bonded entry with the same key keeps its name and is not
                // replaced.
                val scanCallback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult?) {
                        val device = result?.device ?: return
                        val address = device.address ?: return
                        val record = result.scanRecord
                        val name = record?.deviceName?.trim()?.takeIf { it.isNotEmpty() }
                            ?: try { device.name?.trim() } catch (_: Exception) { null }
                        if (name.isNullOrEmpty()) return
                        val key = "$address|ble"
                        if (!candidates.containsKey(key)) {
                            candidates[key] = PrinterCandidate(name, address, "ble", device)
                        }
                    }
                }

                // A scan still running from an earlier pick is stopped before its fields are reused.
                stopActiveBleScan()
                activeScanner = scanner
                activeScanCallback = scanCallback
                ownScanCallback = scanCallback
                try {
                    // 扫描所有，靠名称过滤
                    scanner.startScan(null, scanSettings, scanCallback)
                } catch (_: Exception) {
                    // BLE 不可用时降级，不阻断
                    activeScanner = null
                    activeScanCallback = null
                }
            }

            // --- 扫描结束后展示选择列表 ---
            mainHandler.postDelayed({
                // The scan always stops first, even if the user cancelled, because stopping
                // does nothing when the fields are already cleared or hold a later pick's scan.
                stopActiveBleScan(ownScanCallback)
                try {
                    if (scanningDialog?.isShowing == true) {
                        scanningDialog?.dismiss()
                    }
                } catch (_: Exception) {
                    // ignore
                }

                if (scanCancelled.get()) return@postDelayed
                if (activity.isFinishing) {
                    call.reject("cancelled", "cancelled")
                    return@postDelayed
                }

                // SPP entries come before BLE ones, then names are ordered without regard to case;
                // e.g. BLE "Alpha", SPP "zeta" and SPP "Beta" become Beta, zeta, Alpha.
                val list = candidates.values.sortedWith(
                    compareBy<PrinterCandidate> { if (it.mode == "spp") 0 else 1 }
                        .thenBy { it.name.lowercase() }
                )

                // With no candidates, an info dialog is shown, and dismissing it in either way
                // rejects with not_found.
                if (list.isEmpty()) {
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(
                            "未发现可用的蓝牙打印机。请确认热敏打印机已开机，" +
                            "经典蓝牙打印机需先在系统蓝牙中完成配对。"
                        )
                        .setPositiveButton("确定") { dialog, _ ->
                            dialog.dismiss()
                            call.reject("未发现可用的蓝牙打印机", "not_found")
                        }
                        .setOnCancelListener {
                            call.reject("未发现可用的蓝牙打印机", "not_found")
                        }
                        .show()
                    return@postDelayed
                }

                // Two-line label per row: the name, then the mode text and address. which indexes
                // into the same sorted list.
                val labels = list.map {
                    "${it.name}\n${it.modeLabel()}  ${it.address}"
                }

                AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(labels.toTypedArray()) { dialog, which ->
                        dialog.dismiss()
                        val selected = list[which]

                        ioExecutor.execute {
                            try {
                                if (selected.mode == "ble") {
                                    printViaBle(selected.device, payload, copies)
                                } else {
                                    printViaSpp(bluetoothAdapter, selected.device, payload, copies)
                                }
                                val result = JSObject()
                                result.put("device", selected.name)
                                result.put("address", selected.address)
                                result.put("mode", selected.mode)
                                call.resolve(result)
                            } catch (e: Exception) {
                                call.reject(
                                    e.message ?: "打印失败，请检查打印机状态和纸张",
                                    "print_failed"
                                )
                            }
                        }
                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                        call.reject("cancelled", "cancelled")
                    }
                    .setOnCancelListener {
                        call.reject("cancelled", "cancelled")
                    }
                    .show()

            }, BLE_SCAN_DURATION_MS)
        }
    }

    /**
     * Clears the fields before stopping, so a second call from another path (cancel button, then
     * the timed task, then destroy) finds nothing and does not stop the same scan twice. Given an
     * owner, it stops the scan only if that owner's callback is still the active one.
     */
    private fun stopActiveBleScan(owner: ScanCallback? = activeScanCallback) {
        if (owner !== activeScanCallback) return
        val scanner = activeScanner
        val callback = activeScanCallback
        activeScanner = null
        activeScanCallback = null
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    // ===== 经典蓝牙 SPP 打印 =====

    private fun printViaSpp(
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        payload: ByteArray,
        copies: Int
    ) {
        // An ongoing discovery is cancelled before connecting. Failing to check or cancel it does
        // not stop the print.
        try {
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
        } catch (_: Exception) {
            // ignore
        }

        var socket: BluetoothSocket? = null
        try {
            // 优先安全 SPP 连接，失败时回退到非安全连接
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
            } catch (_: IOException) {
                try {
                    socket?.close()
                } catch (_: Exception) {
                    // ignore
                }
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
            }

            val out = socket.outputStream
            // Every copy resends the whole payload in slices, e.g. 2500 bytes go as 1024, 1024 and
            // 452. There is a 60 ms pause between copies but none after the last.
            for (i in 0 until copies) {
                var offset = 0
                while (offset < payload.size) {
                    val chunkSize = minOf(SPP_CHUNK_SIZE, payload.size - offset)
                    out.write(payload, offset, chunkSize)
                    out.flush()
                    offset += chunkSize
                }
                if (i < copies - 1) {
                    Thread.sleep(60)
                }
            }
            out.flush()
            // 给打印机足够时间消化缓冲区数据
            Thread.sleep(250)
        } catch (e: Exception) {
            // Every failure, including interruption of a sleep, is rethrown as IOException with a
            // prefixed message; the finally block still closes the socket.
            throw IOException("经典蓝牙 SPP 打印失败：${e.message ?: "连接中断"}", e)
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    // ===== BLE 低功耗打印 =====

    private fun printViaBle(device: BluetoothDevice, payload: ByteArray, copies: Int) {
        // Each latch lets this executor thread wait for one asynchronous GATT callback. A failed
        // status or a disconnect releases all of them, so no wait runs until its timeout after the
        // link is gone.
        val connectLatch = CountDownLatch(1)
        val servicesLatch = CountDownLatch(1)
        val mtuLatch = CountDownLatch(1)
        val connected = AtomicBoolean(false)
        val servicesDiscovered = AtomicBoolean(false)
        // Starts at 20 and is raised only by a successful onMtuChanged.
        val negotiatedChunkSize = AtomicInteger(DEFAULT_BLE_CHUNK)
        val gattError = AtomicReference<String?>(null)
        val lastWriteStatus = AtomicInteger(BluetoothGatt.GATT_SUCCESS)
        // Holds the latch of the write in progress, so a disconnect can wake the thread waiting on
        // it.
        val writeLatchRef = AtomicReference<CountDownLatch?>(null)

        val gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Any non-success status records an error and releases every waiter; the waiting
                // steps then fail on their flags or on the write status.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gattError.set("BLE 连接失败 (status=$status)")
                    connectLatch.countDown()
                    servicesLatch.countDown()
                    mtuLatch.countDown()
                    writeLatchRef.get()?.countDown()
                    return
                }

                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connected.set(true)
                        connectLatch.countDown()
                        // 请求更大 MTU
                        if (!gatt.requestMtu(185)) {
                            mtuLatch.countDown()
                        }
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connected.set(false)
                        connectLatch.countDown()
                        servicesLatch.countDown()
                        mtuLatch.countDown()
                        writeLatchRef.get()?.countDown()
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                // A worked example: mtu 100 gives 97. Values of 23 or below, or a failed status,
                // leave the default of 20.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                    negotiatedChunkSize.set((mtu - 3).coerceIn(DEFAULT_BLE_CHUNK, MAX_BLE_CHUNK))
                }
                mtuLatch.countDown()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    servicesDiscovered.set(true)
                } else {
                    gattError.set("BLE 服务发现失败 (status=$status)")
                }
                servicesLatch.countDown()
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                lastWriteStatus.set(status)
                writeLatchRef.get()?.countDown()
            }
        }

        // autoConnect is false and LE transport is forced. A null GATT fails at once, before the
        // try, so there is nothing to close.
        val gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            ?: throw IOException("无法初始化 BLE 打印连接")

        try {
            // The connect latch is also released by a disconnect, so the connected flag is checked
            // too.
            if (!connectLatch.await(BLE_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS) || !connected.get()) {
                throw IOException(gattError.get() ?: "BLE 打印机连接超时")
            }

            // The result of this wait is ignored: on timeout the write simply uses the default
            // chunk size of 20.
            mtuLatch.await(1500, TimeUnit.MILLISECONDS)

            if (!servicesLatch.await(BLE_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS) || !servicesDiscovered.get()) {
                throw IOException(gattError.get() ?: "未能识别 BLE 打印机写入服务")
            }

            val characteristic = findWritablePrinterCharacteristic(gatt)
                ?: throw IOException("未找到可用的 BLE 打印写入特征")

            // Write-without-response is preferred whenever the characteristic supports it;
            // otherwise acknowledged writes are used.
            val isNoResponse =
                (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            val writeType = if (isNoResponse) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }

            val chunkSize = negotiatedChunkSize.get().coerceIn(DEFAULT_BLE_CHUNK, MAX_BLE_CHUNK)

            // Chunks are sent one at a time, and each waits for onCharacteristicWrite before the
            // next; e.g. 45 bytes with chunk 20 go as 20, 20, 5.
            for (copy in 0 until copies) {
                var offset = 0
                while (offset < payload.size) {
                    val end = minOf(offset + chunkSize, payload.size)
                    val chunk = payload.copyOfRange(offset, end)

                    // The latch is published and the status preset to failure before the write
                    // starts, so the callback cannot be missed, and a wake-up caused by a
                    // disconnect reads as a failed write, not as a stale success.
                    val latch = CountDownLatch(1)
                    writeLatchRef.set(latch)
                    lastWriteStatus.set(BluetoothGatt.GATT_FAILURE)

                    if (!writeBleChunk(gatt, characteristic, chunk, writeType)) {
                        throw IOException("BLE 写入数据分包失败")
                    }

                    if (!latch.await(BLE_WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                        throw IOException("BLE 写入数据超时")
                    }

                    if (lastWriteStatus.get() != BluetoothGatt.GATT_SUCCESS) {
                        throw IOException("BLE 写入被打印机拒绝 (status=${lastWriteStatus.get()})")
                    }

                    // Without-response writes get an extra 12 ms gap per chunk; there is 80 ms
                    // between copies and 200 ms after the last.
                    if (isNoResponse) {
                        Thread.sleep(12)
                    }
                    offset = end
                }
                if (copy < copies - 1) {
                    Thread.sleep(80)
                }
            }

            Thread.sleep(200)
        } finally {
            try {
                gatt.disconnect()
            } catch (_: Exception) {
                // ignore
            }
            try {
                gatt.close()
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    private fun writeBleChunk(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        chunk: ByteArray,
        writeType: Int
    ): Boolean {
        // From Android 13 (TIRAMISU) the write takes the bytes and write type directly and returns
        // a status code; older releases set them on the characteristic and return a boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, chunk, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            characteristic.value = chunk
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * Known service and characteristic pairs are tried in list order first. If none matches, the
     * first characteristic with either write property in any service is used. Returns null if
     * nothing is writable.
     */
    private fun findWritablePrinterCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        val services = gatt.services ?: return null

        // 1) 按已知厂商服务/特征匹配
        for ((serviceUuid, charUuid) in KNOWN_BLE_PRINTER_UUIDS) {
            val service = services.firstOrNull { it.uuid == serviceUuid }
            val ch = service?.getCharacteristic(charUuid)
            if (ch != null && isWritable(ch)) {
                return ch
            }
        }

        // 2) 通用扫描：任意可写特征（排除纯只读通知）
        for (service in services) {
            for (ch in service.characteristics ?: emptyList()) {
                if (isWritable(ch)) {
                    return ch
                }
            }
        }

        return null
    }

    /**
     * A characteristic counts as writable if it has either the acknowledged or the no-response
     * write property.
     */
    private fun isWritable(ch: BluetoothGattCharacteristic): Boolean {
        val props = ch.properties
        return (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
            (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    /**
     * Stops any running scan. shutdownNow interrupts a running print, whose sleep or await then
     * throws, and that call is rejected with print_failed.
     */
    override fun handleOnDestroy() {
        stopActiveBleScan()
        ioExecutor.shutdownNow()
        super.handleOnDestroy()
    }
}
