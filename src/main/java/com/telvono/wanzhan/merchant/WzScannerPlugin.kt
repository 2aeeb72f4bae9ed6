/*
 * Launches the ZXing scanning activity for a web call and sends the scanned text back to it. When
 * camera permission is already granted, scan goes straight to launchScanner. Otherwise Capacitor
 * shows the permission request and routes the same PluginCall to cameraPermissionCallback.
 * launchScanner turns the call's hint and formats into ScanOptions and starts the activity.
 * scanResultCallback then resolves or rejects that saved call from the activity result.
 */
package com.telvono.wanzhan.merchant

import android.Manifest
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * 原生 Android 扫码 Capacitor 插件，通过 zxing-android-embedded 的 `ScanContract`
 * 拉起独立的扫码 Activity。
 *
 * 入参：
 * - `hint: string` - 扫码框提示文案；为空时回退到默认值。
 * - `formats?: string[]` - 格式名（大小写不敏感），映射到 ZXing 格式名；
 *   没有可识别的格式时使用默认格式列表。
 *
 * 出参（resolve）：
 * - `{ text, format, source: "native-zxing" }`
 *
 * 拒绝（reject）：
 * - `denied`：相机权限被拒；
 * - `cancelled`：用户取消或没有扫码结果。
 */
@CapacitorPlugin(
  name = "WzScanner",
  permissions = [
    Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
  ],
)
class WzScannerPlugin : Plugin() {
  companion object {
    /**
     * Used whenever no requested name maps to a known format, so EAN_8, UPC_A, ITF and PDF_417 are
     * only scanned when asked for explicitly.
     */
    private val DEFAULT_FORMATS = listOf(
      "CODE_128",
      "QR_CODE",
      "EAN_13",
      "CODE_39",
      "DATA_MATRIX",
    )

    private const val DEFAULT_HINT = "请将设备 IMEI 条码或二维码放入框内"

    /**
     * Keys are matched after trimming and lowercasing; a name with no entry, such as "pdf417", is
     * dropped rather than rejected.
     */
    private val FORMAT_MAP: Map<String, String> = mapOf(
      "code_128" to "CODE_128",
      "code128" to "CODE_128",
      "qr_code" to "QR_CODE",
      "qrcode" to "QR_CODE",
      "ean_13" to "EAN_13",
      "ean13" to "EAN_13",
      "ean_8" to "EAN_8",
      "ean8" to "EAN_8",
      "code_39" to "CODE_39",
      "code39" to "CODE_39",
      "data_matrix" to "DATA_MATRIX",
      "datamatrix" to "DATA_MATRIX",
      "upc_a" to "UPC_A",
      "upca" to "UPC_A",
      "itf" to "ITF",
      "pdf_417" to "PDF_417",
    )
  }

  @PluginMethod
  fun scan(call: PluginCall) {
    // Any state other than GRANTED goes through the request; the callback name string must match
    // the private method below.
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      requestPermissionForAlias("camera", call, "cameraPermissionCallback")
      return
    }
    launchScanner(call)
  }

  @PermissionCallback
  private fun cameraPermissionCallback(call: PluginCall) {
    // The state is read again after the dialog; anything short of GRANTED rejects with code
    // "denied".
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchScanner(call)
    } else {
      call.reject("没有相机权限，请在系统设置中开启", "denied")
    }
  }

  private fun launchScanner(call: PluginCall) {
    val rawHint = call.getString("hint")?.trim()
    val hint = if (rawHint.isNullOrEmpty()) DEFAULT_HINT else rawHint

    val requestedNames = mutableListOf<String>()
    val formatsJsArray = call.getArray("formats")
    if (formatsJsArray != null) {
      for (i in 0 until formatsJsArray.length()) {
        // Example: ["QR", "qrcode", " QR_CODE ", "ean8"] gives: "QR" has no entry and is skipped,
        // "qrcode" gives QR_CODE, "qr_code" is a duplicate and is skipped, "ean8" gives EAN_8; the
        // result is [QR_CODE, EAN_8].
        val raw = formatsJsArray.optString(i, "").trim().lowercase()
        val mapped = FORMAT_MAP[raw] ?: continue
        if (!requestedNames.contains(mapped)) {
          requestedNames.add(mapped)
        }
      }
    }
    val finalFormatNames = if (requestedNames.isEmpty()) DEFAULT_FORMATS else requestedNames

    val options = ScanOptions()
    options.setDesiredBarcodeFormats(finalFormatNames)
    // A fixed suffix is always appended to the hint, whether it is the custom hint or the default.
    options.setPrompt("$hint（按音量键开关闪光灯）")
    options.setBeepEnabled(true)
    options.setOrientationLocked(false)
    options.setBarcodeImageEnabled(false)
    options.setCameraId(0)

    val scanIntent = ScanContract().createIntent(context, options)
    // The callback name must match scanResultCallback; Capacitor keeps the call so that it can be
    // settled there.
    startActivityForResult(call, scanIntent, "scanResultCallback")
  }

  @ActivityCallback
  private fun scanResultCallback(call: PluginCall?, result: ActivityResult) {
    if (call == null) {
      return
    }
    val scanResult = ScanContract().parseResult(result.resultCode, result.data)
    val rawText = scanResult?.contents?.trim()
    // A scan whose contents are blank after trimming is treated the same as a cancel.
    if (scanResult == null || rawText.isNullOrEmpty()) {
      call.reject("cancelled", "cancelled")
      return
    }

    val resolved = JSObject()
    resolved.put("text", rawText)
    // The format is an empty string when ZXing reports no name.
    resolved.put("format", scanResult.formatName ?: "")
    resolved.put("source", "native-zxing")
    call.resolve(resolved)
  }
}
