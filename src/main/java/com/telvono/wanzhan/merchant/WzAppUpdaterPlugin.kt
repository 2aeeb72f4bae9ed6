/*
 * Exposes app version info, APK download-and-install and web bundle OTA operations to the
 * Capacitor web layer. Downloads run on one background thread through downloadHttpsFile, which
 * checks HTTPS on every hop and hashes while writing. Results and rejections are posted back
 * through the main-thread handler. OTA bookkeeping is delegated to WzOtaManager, whose stored
 * state drives reloadWebOta, confirmOtaReady and resetWebOta. Bridge paths are switched only after
 * the call has been resolved.
 */
package com.telvono.wanzhan.merchant

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registered as WzAppUpdater, the name the web side uses to reach these methods.
 */
@CapacitorPlugin(name = "WzAppUpdater")
class WzAppUpdaterPlugin : Plugin() {

    /**
     * Single-threaded, so APK and OTA jobs run one at a time in submission order and never write
     * the shared updates directory at the same moment.
     */
    private val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Starting activities and changing the bridge's server path are done on the main looper
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @PluginMethod
    fun getAppInfo(call: PluginCall) {
        try {
            val packageInfo = getCurrentPackageInfo()
            val otaState = WzOtaManager.getState(context)
            val data = JSObject()
            // versionName can be null in PackageInfo; "1.0.0" is reported then.
            data.put("versionName", packageInfo.versionName ?: "1.0.0")
            // PackageInfoCompat merges versionCode and versionCodeMajor into one long on every API
            // level.
            data.put("versionCode", PackageInfoCompat.getLongVersionCode(packageInfo))
            data.put("packageId", context.packageName)
            data.put("platform", "android")
            data.put("webBundleVersion", otaState.webBundleVersion)
            data.put("otaActive", otaState.otaActive)
            call.resolve(data)
        } catch (error: Exception) {
            call.reject("读取应用版本信息失败：${error.message}", "app_info_failed")
        }
    }

    @PluginMethod
    fun installApk(call: PluginCall) {
        val referenceUrl = call.getString("url")?.trim()
        if (referenceUrl.isNullOrEmpty()) {
            call.reject("缺少安装包下载地址", "invalid_url")
            return
        }
        // Only a scheme prefix check here; downloadHttpsFile repeats it for each redirect target.
        if (!referenceUrl.startsWith("https://", ignoreCase = true)) {
            call.reject("仅允许通过 HTTPS 下载安装包", "insecure_url")
            return
        }

        // Lowercased to match the lowercase hex from downloadHttpsFile; when absent or blank, the
        // checksum comparison below is skipped.
        val expectedSha256 = call.getString("sha256")?.trim()?.lowercase(Locale.ROOT)

        downloadExecutor.execute {
            val updateDir = File(context.cacheDir, "updates")
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                postReject(call, "无法创建安装包缓存目录", "storage_error")
                return@execute
            }

            // The download goes to a .part file and is moved to the final name only after the
            // checksum step, so a half-finished download is not left as update.apk.
            val partFile = File(updateDir, "update.apk.part")
            val finalFile = File(updateDir, "update.apk")

            try {
                val actualSha256 = downloadHttpsFile(referenceUrl, partFile)
                if (!expectedSha256.isNullOrEmpty() && actualSha256 != expectedSha256) {
                    partFile.delete()
                    postReject(call, "安装包完整性校验未通过，请重新下载", "checksum_mismatch")
                    return@execute
                }

                // The old APK is removed first; if renameTo still fails, copy-then-delete is the
                // fallback.
                if (finalFile.exists()) {
                    finalFile.delete()
                }
                if (!partFile.renameTo(finalFile)) {
                    partFile.copyTo(finalFile, overwrite = true)
                    partFile.delete()
                }

                val authority = "${context.packageName}.fileprovider"
                // getUriForFile throws when the provider's configured paths do not cover this
                // file; that lands in the catch below as download_failed.
                val apkUri = FileProvider.getUriForFile(context, authority, finalFile)
                // NEW_TASK lets startActivity work from a non-Activity context;
                // READ_URI_PERMISSION lets the installer open the content URI.
                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, APK_MIME)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // The call resolves once the installer is launched; whether the user finishes the
                // install is not reported.
                mainHandler.post {
                    try {
                        context.startActivity(installIntent)
                        val data = JSObject()
                        data.put("ok", true)
                        data.put("filePath", finalFile.absolutePath)
                        data.put("sha256", actualSha256)
                        call.resolve(data)
                    } catch (installError: Exception) {
                        call.reject("调起系统安装器失败：${installError.message}", "install_launch_failed")
                    }
                }
            } catch (error: Exception) {
                partFile.delete()
                postReject(call, "安装包下载失败：${error.message}", "download_failed")
            }
        }
    }

    @PluginMethod
    fun applyWebOta(call: PluginCall) {
        // Missing values become empty strings, so one isEmpty check covers both null and blank.
        val referenceUrl = call.getString("url")?.trim().orEmpty()
        val version = call.getString("version")?.trim().orEmpty()
        val expectedSha256 = call.getString("sha256")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // With false, the bundle is installed and its path persisted, but the current content
        // stays loaded until reloadWebOta is called.
        val reloadNow = call.getBoolean("reloadNow", false) ?: false

        if (referenceUrl.isEmpty()) {
            call.reject("缺少热更新包下载地址", "invalid_url")
            return
        }
        if (!referenceUrl.startsWith("https://", ignoreCase = true)) {
            call.reject("仅允许通过 HTTPS 下载热更新包", "insecure_url")
            return
        }
        if (version.isEmpty()) {
            call.reject("缺少热更新包版本号", "invalid_version")
            return
        }

        downloadExecutor.execute {
            val updateDir = File(context.cacheDir, "updates")
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                postReject(call, "无法创建热更新缓存目录", "storage_error")
                return@execute
            }
            // The timestamped name keeps each OTA download in its own temp file, apart from the
            // APK's fixed .part name.
            val tempFile = File(updateDir, "web_ota_${System.currentTimeMillis()}.zip.part")
            try {
                val actualSha256 = downloadHttpsFile(referenceUrl, tempFile)
                // On a mismatch the finally block still removes the temp file.
                if (expectedSha256.isNotEmpty() && actualSha256 != expectedSha256) {
                    postReject(call, "热更新包完整性校验未通过", "checksum_mismatch")
                    return@execute
                }
                // If package info cannot be read, 0L is passed on instead of aborting the OTA.
                val versionCode = try {
                    PackageInfoCompat.getLongVersionCode(getCurrentPackageInfo())
                } catch (error: Exception) {
                    0L
                }
                // Runs on the download thread and receives both hashes plus the native
                // versionCode; it returns the directory the bundle was placed in.
                val bundleDir = WzOtaManager.installBundle(context, version, tempFile, expectedSha256, actualSha256, versionCode)
                mainHandler.post {
                    try {
                        WzOtaManager.persistCapServerBasePath(context, bundleDir.absolutePath)
                        val data = JSObject()
                        data.put("ok", true)
                        data.put("appliedImmediately", reloadNow)
                        data.put("version", version)
                        data.put("sha256", actualSha256)
                        data.put("path", bundleDir.absolutePath)
                        call.resolve(data)
                        // Switching the server base path reloads the web content, so the call is
                        // resolved first.
                        if (reloadNow) {
                            bridge.setServerBasePath(bundleDir.absolutePath)
                        }
                    } catch (error: Exception) {
                        call.reject("应用热更新包失败：${error.message}", "ota_apply_failed")
                    }
                }
            } catch (error: SecurityException) {
                // Caught before the generic handler so security failures keep their own message
                // and code.
                postReject(call, error.message ?: "热更新包安全校验未通过", "ota_security_error")
            } catch (error: Exception) {
                postReject(call, "热更新包下载或解压失败：${error.message}", "ota_failed")
            } finally {
                // Runs on every path, including success, so installBundle must be finished with
                // the file when it returns.
                tempFile.delete()
            }
        }
    }

    @PluginMethod
    fun reloadWebOta(call: PluginCall) {
        val otaState = WzOtaManager.getState(context)
        // Rejects when OTA is inactive or no active path was stored.
        if (!otaState.otaActive || otaState.activePath.isEmpty()) {
            call.reject("当前没有已就绪的热更新资源包", "no_ota_bundle")
            return
        }
        // Posted because setServerBasePath touches the WebView.
        mainHandler.post {
            try {
                WzOtaManager.persistCapServerBasePath(context, otaState.activePath)
                val data = JSObject()
                data.put("ok", true)
                data.put("version", otaState.webBundleVersion)
                data.put("path", otaState.activePath)
                call.resolve(data)
                bridge.setServerBasePath(otaState.activePath)
            } catch (error: Exception) {
                call.reject("切换热更新资源包失败：${error.message}", "ota_reload_failed")
            }
        }
    }

    @PluginMethod
    fun confirmOtaReady(call: PluginCall) {
        try {
            // The reply reports WzOtaManager's state after confirmation, including whether a
            // confirmation is still pending.
            val state = WzOtaManager.confirmReady(context)
            val data = JSObject()
            data.put("ok", true)
            data.put("webBundleVersion", state.webBundleVersion)
            data.put("otaActive", state.otaActive)
            data.put("pendingConfirm", state.pendingConfirm)
            call.resolve(data)
        } catch (error: Exception) {
            call.reject("确认热更新状态失败：${error.message}", "ota_confirm_failed")
        }
    }

    @PluginMethod
    fun resetWebOta(call: PluginCall) {
        try {
            // Runs synchronously; if it throws, the bridge is untouched and the outer catch
            // rejects.
            WzOtaManager.resetToBuiltIn(context)
            mainHandler.post {
                try {
                    val data = JSObject()
                    data.put("ok", true)
                    data.put("webBundleVersion", "")
                    data.put("otaActive", false)
                    call.resolve(data)
                    // "public" is the asset folder Capacitor serves the built-in web app from.
                    bridge.setServerAssetPath("public")
                } catch (error: Exception) {
                    call.reject("恢复内置资源失败：${error.message}", "ota_reset_failed")
                }
            }
        } catch (error: Exception) {
            call.reject("清除热更新包失败：${error.message}", "ota_reset_failed")
        }
    }

    // Follows redirects manually so that every hop must stay on HTTPS; returns the file's SHA-256 as lowercase hex.
    private fun downloadHttpsFile(initialUrl: String, targetFile: File): String {
        var currentUrl = initialUrl
        var redirectCount = 0

        // With MAX_REDIRECTS 5 the loop makes at most six requests, the original plus five hops;
        // one more redirect ends the loop and throws below.
        while (redirectCount <= MAX_REDIRECTS) {
            if (!currentUrl.startsWith("https://", ignoreCase = true)) {
                throw IOException("重定向目标非 HTTPS 地址")
            }
            val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                // Automatic following is off so each Location passes the HTTPS check at the top of
                // the loop before it is requested.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("Accept", "*/*")
            }

            try {
                val responseCode = connection.responseCode
                when (responseCode) {
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        val location = connection.getHeaderField("Location")
                            ?: throw IOException("重定向缺少 Location 头")
                        currentUrl = URL(URL(currentUrl), location).toString()
                        redirectCount += 1
                    }
                    in 200..299 -> {
                        // The hash is fed the same bytes as they are written, so the digest
                        // matches the file on disk without a second read.
                        val digest = MessageDigest.getInstance("SHA-256")
                        BufferedInputStream(connection.inputStream).use { input ->
                            FileOutputStream(targetFile).use { output ->
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    val length = input.read(buffer)
                                    // -1 marks end of stream; a zero count also stops the loop.
                                    if (length <= 0) {
                                        break
                                    }
                                    output.write(buffer, 0, length)
                                    digest.update(buffer, 0, length)
                                }
                                output.flush()
                            }
                        }
                        // An empty 2xx body is treated as a failure instead of returning the hash
                        // of no data.
                        if (targetFile.length() <= 0L) {
                            throw IOException("下载的文件为空")
                        }
                        // Each byte becomes two lowercase hex digits, giving 64 characters
                        // comparable with the lowercased expected hashes.
                        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                    }
                    else -> throw IOException("服务器返回状态码 $responseCode")
                }
            } finally {
                // Also runs for redirects, so each hop's connection is closed before the next is
                // opened.
                connection.disconnect()
            }
        }
        throw IOException("下载地址重定向次数过多")
    }

    /**
     * Android 13 added the PackageInfoFlags overload and deprecated the int one; both branches
     * request flags 0.
     */
    private fun getCurrentPackageInfo(): PackageInfo = context.packageManager.let { packageManager ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    private fun postReject(call: PluginCall, message: String, code: String) {
        // Rejections from the download thread go through the main looper, the same way successful
        // results are delivered.
        mainHandler.post { call.reject(message, code) }
    }

    override fun handleOnDestroy() {
        // Queued jobs are dropped and never answer their calls; the running job is only sent an
        // interrupt.
        downloadExecutor.shutdownNow()
        super.handleOnDestroy()
    }

    companion object {
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val MAX_REDIRECTS = 5
        /**
         * Milliseconds: 15 seconds to connect and 60 seconds of waiting for data on a read.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
    }
}
