package com.telvono.wanzhan.merchant

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.util.Base64
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val app = AppHarness()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val receipt = "万栈小票\n".toByteArray()
    private val receiptBase64 = Base64.encodeToString(receipt, Base64.DEFAULT)

    private fun grantBluetooth() =
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** What the printer received on its SPP socket (Robolectric hands every device the same socket). */
    private fun printedBytes(): ByteArray {
        val socket = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    private fun printRaw(vararg args: Pair<String, Any>) = app.callAndWaitWith("WzBluetoothPrinter", "printRaw", *args)

    @Test
    fun printRawSendsEachCopyOverSpp() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        val result = printRaw("address" to "aa:bb:cc:dd:ee:ff", "dataBase64" to receiptBase64, "copies" to 2)
        assertEquals("AA:BB:CC:DD:EE:FF", result.getString("address"))
        assertEquals("spp", result.getString("mode"))
        assertEquals(String(receipt + receipt), String(printedBytes()))
    }

    @Test
    fun printRawInBleModeWritesToThePrinterCharacteristic() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        val call = app.call("WzBluetoothPrinter", "printRaw", JSObject().put("address", "AA:BB:CC:DD:EE:01").put("mode", "BLE")
            .put("dataBase64", receiptBase64))
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(device).bluetoothGatts.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val gatt = shadowOf(device).bluetoothGatts.single()
        val service = BluetoothGattService(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertEquals("ble", app.await(call).getString("mode"))
        assertEquals(String(receipt), String(shadowOf(gatt).latestWrittenBytes))
    }

    @Test
    fun printRawRejectsDisabledAdapterBadAddressAndBadPayloads() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(false)
        assertEquals("disabled", printRaw("address" to "AA:BB:CC:DD:EE:FF", "dataBase64" to receiptBase64).getString("code"))
        shadowOf(adapter).setEnabled(true)
        assertEquals("invalid_address", printRaw("address" to "printer-1", "dataBase64" to receiptBase64).getString("code"))
        assertEquals("invalid_payload", printRaw("address" to "AA:BB:CC:DD:EE:FF").getString("code"))
        assertEquals("invalid_payload", printRaw("address" to "AA:BB:CC:DD:EE:FF", "dataBase64" to "A").getString("code"))
        assertEquals("invalid_payload", printRaw("address" to "AA:BB:CC:DD:EE:FF", "dataBase64" to "!!").getString("code"))
        assertEquals(0, printedBytes().size)
    }

    @Test
    fun printRawWithPermissionDeniedRejects() {
        val call = app.call("WzBluetoothPrinter", "printRaw", JSObject().put("address", "AA:BB:CC:DD:EE:FF"))
        app.answerPermissions(granted = false)
        assertEquals("denied", app.await(call).getString("code"))
    }

    @Test
    fun pickAndPrintListsBondedPrinterAndPrintsThePickedOne() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66")
        shadowOf(printer).setName("58mm 热敏")
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(printer))

        val call = app.call("WzBluetoothPrinter", "pickAndPrint", JSObject().put("dataBase64", receiptBase64))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, picker.items.size)
        picker.clickOnItem(0)
        val result = app.await(call)
        assertEquals("58mm 热敏", result.getString("device"))
        assertEquals("spp", result.getString("mode"))
        assertEquals(String(receipt), String(printedBytes()))
    }

    @Test
    fun secondPickDuringAScanLeavesNoScanRunning() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        app.call("WzBluetoothPrinter", "pickAndPrint", JSObject().put("dataBase64", receiptBase64))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        app.call("WzBluetoothPrinter", "pickAndPrint", JSObject().put("dataBase64", receiptBase64))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals(0, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }
}
