package com.telvono.wanzhan.merchant

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively

/**
 * On-device Web OTA for Capacitor: tracks the active bundle under the OTA bundles
 * directory, performs safe ZIP installs, wipes stale bundles when the host APK
 * version changes, and exposes 2-strike Boot-Guard rollback.
 */
object WzOtaManager {
  private const val TAG = ""

  private const val OTA_PREFS_NAME = ""
  private const val OTA_ROOT_DIR = ""
  private const val BUNDLES_DIR = "bundles"
  private const val STAGING_PREFIX = "staging_"

  private const val KEY_ACTIVE_BUNDLE_VERSION = "active_bundle_version"
  private const val KEY_ACTIVE_BUNDLE_PATH = "active_bundle_path"
  private const val KEY_PENDING_CONFIRM_VERSION = "pending_confirm_version"
  private const val KEY_PENDING_BOOT_COUNT = "pending_boot_count"
  private const val KEY_LAST_APK_VERSION_CODE = "last_apk_version_code"

  private const val MAX_UNCONFIRMED_BOOTS = 2

  private const val MAX_EXTRACTED_FILES = 4096
  private const val MAX_EXTRACTED_BYTES = 128L * 1024L * 1024L

  data class OtaState(
    val webBundleVersion: String,
    val otaActive: Boolean,
    val pendingConfirm: String,
    val activePath: String,
  )

  private fun otaPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE)

  private fun capPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)

  private fun otaRootDir(context: Context): File =
    File(context.filesDir, OTA_ROOT_DIR)

  private fun bundlesRootDir(context: Context): File =
    File(otaRootDir(context), BUNDLES_DIR)

  /** Persists the Capacitor server base path for the next cold start. */
  fun persistCapServerBasePath(context: Context, path: String) {
    capPrefs(context)
      .edit()
      .putString("serverBasePath", path)
      .commit()
  }

  /**
   * Reconciles the OTA state with the installed APK and the Boot-Guard before the
   * Capacitor bridge loads its base path.
   */
  @Synchronized
  fun reconcileBeforeBridgeLoad(context: Context, currentApkVersionCode: Long) {
    val prefs = otaPrefs(context)
    val lastApkVersion = prefs.getLong(KEY_LAST_APK_VERSION_CODE, 0L)
    val activePath = prefs.getString(KEY_ACTIVE_BUNDLE_PATH, "").orEmpty().trim()
    val activeVersion = prefs.getString(KEY_ACTIVE_BUNDLE_VERSION, "").orEmpty().trim()
    val pendingVersion = prefs.getString(KEY_PENDING_CONFIRM_VERSION, "").orEmpty().trim()
    var bootCount = prefs.getInt(KEY_PENDING_BOOT_COUNT, 0)

    if (lastApkVersion > 0L && currentApkVersionCode > 0L && currentApkVersionCode != lastApkVersion) {
      Log.i(TAG, "APK version changed ($lastApkVersion -> $currentApkVersionCode), wiping old Web OTA bundles")
      otaRootDir(context).deleteRecursively()
      persistCapServerBasePath(context, "")
      prefs.edit().clear().putLong(KEY_LAST_APK_VERSION_CODE, currentApkVersionCode).commit()
      return
    }

    if (lastApkVersion <= 0L && currentApkVersionCode > 0L) {
      prefs.edit().putLong(KEY_LAST_APK_VERSION_CODE, currentApkVersionCode).commit()
    }

    // Active OTA bundle is missing or unusable -> always fall back to built-in assets.
    if (activePath.isNotEmpty()) {
      val bundleDir = File(activePath)
      if (!isValidBundleDir(bundleDir)) {
        Log.w(TAG, "Active OTA bundle missing or incomplete ($activePath), reverting to built-in assets")
        persistCapServerBasePath(context, "")
        safeDeleteIfInsideOtaRoot(context, bundleDir)
        clearActivePrefs(prefs, currentApkVersionCode)
        return
      }
    } else {
      val configuredBase = capPrefs(context).getString("serverBasePath", "").orEmpty().trim()
      if (configuredBase.isNotEmpty() && !isValidBundleDir(File(configuredBase))) {
        Log.w(TAG, "Stale Capacitor serverBasePath without index.html ($configuredBase), resetting")
        persistCapServerBasePath(context, "")
      }
    }

    // Boot-Guard: after N unconfirmed boots of a pending OTA bundle, roll back automatically.
    if (pendingVersion.isNotEmpty()) {
      if (bootCount >= MAX_UNCONFIRMED_BOOTS) {
        Log.e(TAG, "Boot-Guard rollback triggered for OTA bundle $pendingVersion (active=$activeVersion) after $bootCount failed boots")
        persistCapServerBasePath(context, "")
        if (activePath.isNotEmpty()) {
          safeDeleteIfInsideOtaRoot(context, File(activePath))
        }
        clearActivePrefs(prefs, currentApkVersionCode)
        return
      }
      bootCount += 1
      prefs.edit().putInt(KEY_PENDING_BOOT_COUNT, bootCount).commit()
      Log.i(TAG, "Boot-Guard armed for OTA bundle $pendingVersion (attempt $bootCount/$MAX_UNCONFIRMED_BOOTS)")
    }
  }

  /**
   * Safely installs a verified OTA ZIP (contents with index.html at root or under www/).
   * The web root is renamed into place, falling back to a copy; backup and staging
   * dirs are removed afterwards.
   */
  @Synchronized
  @Throws(IOException::class)
  fun installBundle(
    context: Context,
    version: String,
    zipFile: File,
    expectedSha256: String,
    actualSha256: String,
    currentApkVersionCode: Long,
  ): File {
    val normalizedVersion = version.trim()
    if (normalizedVersion.isEmpty()) {
      throw IllegalArgumentException("")
    }

    val expected = expectedSha256.trim().lowercase(Locale.ROOT)
    val actual = actualSha256.trim().lowercase(Locale.ROOT)
    if (expected.isNotEmpty() && expected != actual) {
      throw SecurityException("")
    }

    if (!zipFile.isFile || zipFile.length() <= 0L) {
      throw IOException("热更新压缩包无效或为空")
    }

    val safeDirName = sanitizeVersion(normalizedVersion)
    val otaRoot = otaRootDir(context)
    val bundlesRoot = bundlesRootDir(context)
    if (!bundlesRoot.exists() && !bundlesRoot.mkdirs()) {
      throw IOException("")
    }

    val now = System.currentTimeMillis()
    val stagingDir = File(otaRoot, "$STAGING_PREFIX$now")
    if (!stagingDir.mkdirs()) {
      throw IOException("无法创建热更新临时解压目录")
    }

    val prefs = otaPrefs(context)
    val previousActivePath = prefs.getString(KEY_ACTIVE_BUNDLE_PATH, "").orEmpty().trim()
    val targetDir = File(bundlesRoot, safeDirName)
    val backupDir = File(otaRoot, "backup_${safeDirName}_$now")

    try {
      extractZipSafely(zipFile, stagingDir)

      val webRoot = resolveWebRoot(stagingDir)
        ?: throw IOException("")

      var hadExistingTarget = false
      if (targetDir.exists()) {
        hadExistingTarget = targetDir.renameTo(backupDir)
        if (!hadExistingTarget) {
          targetDir.deleteRecursively()
        }
      }

      if (!promoteDirectory(webRoot, targetDir) || !isValidBundleDir(targetDir)) {
        targetDir.deleteRecursively()
        if (hadExistingTarget && backupDir.exists()) {
          backupDir.renameTo(targetDir)
        }
        throw IOException("")
      }

      if (hadExistingTarget && backupDir.exists()) {
        backupDir.deleteRecursively()
      }

      val keepPaths = mutableSetOf<String>()
      keepPaths.add(targetDir.canonicalPath)
      if (previousActivePath.isNotEmpty()) {
        val prevFile = File(previousActivePath)
        if (prevFile.exists()) {
          keepPaths.add(prevFile.canonicalPath)
        }
      }
      pruneStaleBundles(bundlesRoot, keepPaths)

      val apkBase = when {
        currentApkVersionCode > 0L -> currentApkVersionCode
        else -> prefs.getLong(KEY_LAST_APK_VERSION_CODE, 0L)
      }

      prefs.edit()
        .putString(KEY_ACTIVE_BUNDLE_VERSION, normalizedVersion)
        .putString(KEY_ACTIVE_BUNDLE_PATH, targetDir.absolutePath)
        .putString(KEY_PENDING_CONFIRM_VERSION, normalizedVersion)
        .putInt(KEY_PENDING_BOOT_COUNT, 0)
        .putLong(KEY_LAST_APK_VERSION_CODE, apkBase)
        .commit()

      Log.i(TAG, "Installed Web OTA bundle $normalizedVersion${targetDir.absolutePath}")
    } finally {
      stagingDir.deleteRecursively()
      if (backupDir.exists()) {
        backupDir.deleteRecursively()
      }
    }

    return targetDir
  }

  /** Marks the active bundle as confirmed and removes stale bundles and staging dirs. */
  @Synchronized
  @Throws(IOException::class)
  fun confirmReady(context: Context): OtaState {
    val prefs = otaPrefs(context)
    val activePath = prefs.getString(KEY_ACTIVE_BUNDLE_PATH, "").orEmpty().trim()
    prefs.edit()
      .putString(KEY_PENDING_CONFIRM_VERSION, "")
      .putInt(KEY_PENDING_BOOT_COUNT, 0)
      .commit()

    val keepPaths = mutableSetOf<String>()
    if (activePath.isNotEmpty()) {
      val activeDir = File(activePath)
      if (activeDir.exists()) {
        keepPaths.add(activeDir.canonicalPath)
      }
    }
    pruneStaleBundles(bundlesRootDir(context), keepPaths)
    cleanupStagingDirs(otaRootDir(context))
    return getState(context)
  }

  /** Resets to the APK-bundled web assets. */
  @Synchronized
  fun resetToBuiltIn(context: Context) {
    val prefs = otaPrefs(context)
    val lastApk = prefs.getLong(KEY_LAST_APK_VERSION_CODE, 0L)
    persistCapServerBasePath(context, "")
    clearActivePrefs(prefs, lastApk)
    otaRootDir(context).deleteRecursively()
    Log.i(TAG, "Reset Web OTA back to built-in APK assets")
  }

  @Synchronized
  fun getState(context: Context): OtaState {
    val prefs = otaPrefs(context)
    val version = prefs.getString(KEY_ACTIVE_BUNDLE_VERSION, "").orEmpty().trim()
    val path = prefs.getString(KEY_ACTIVE_BUNDLE_PATH, "").orEmpty().trim()
    val pending = prefs.getString(KEY_PENDING_CONFIRM_VERSION, "").orEmpty().trim()
    val active = version.isNotEmpty() && path.isNotEmpty() && isValidBundleDir(File(path))
    return if (active) {
      OtaState(version, true, pending, path)
    } else {
      OtaState("", false, "", "")
    }
  }

  private fun clearActivePrefs(prefs: SharedPreferences, apkVersionCode: Long) {
    val editor = prefs.edit()
      .putString(KEY_ACTIVE_BUNDLE_VERSION, "")
      .putString(KEY_ACTIVE_BUNDLE_PATH, "")
      .putString(KEY_PENDING_CONFIRM_VERSION, "")
      .putInt(KEY_PENDING_BOOT_COUNT, 0)
    if (apkVersionCode > 0L) {
      editor.putLong(KEY_LAST_APK_VERSION_CODE, apkVersionCode)
    }
    editor.commit()
  }

  private fun isValidBundleDir(dir: File): Boolean =
    dir.isDirectory && File(dir, "index.html").isFile

  private fun sanitizeVersion(version: String): String {
    val sanitized = version.replace(Regex(""), "_").trim(*charArrayOf())
    if (sanitized.isEmpty() || sanitized == "." || sanitized == "..") {
      throw IllegalArgumentException("")
    }
    return sanitized
  }

  @Throws(IOException::class)
  private fun extractZipSafely(zipFile: File, stagingDir: File) {
    var canonicalStaging = stagingDir.canonicalPath
    if (!canonicalStaging.endsWith(File.separator)) {
      canonicalStaging += File.separator
    }
    var entryCount = 0
    var totalBytes = 0L
    val buffer = ByteArray(16 * 1024)

    ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
      var entry: ZipEntry? = zis.nextEntry
      while (entry != null) {
        val rawName = entry.name.orEmpty()
        val normalizedName = rawName.replace('\\', '/').trimStart(*charArrayOf())
        if (normalizedName.isEmpty()) {
          zis.closeEntry()
          entry = zis.nextEntry
          continue
        }

        entryCount += 1
        if (entryCount > MAX_EXTRACTED_FILES) {
          throw SecurityException("热更新包文件数量超出安全上限")
        }

        // Reject entries that resolve outside the staging directory.
        val outFile = File(stagingDir, normalizedName)
        val canonicalOut = outFile.canonicalPath
        if (!canonicalOut.startsWith(canonicalStaging)) {
          throw SecurityException("" + rawName)
        }

        if (entry.isDirectory || normalizedName.endsWith("/")) {
          if (!outFile.exists() && !outFile.mkdirs()) {
            throw IOException("无法创建解压目录: $normalizedName")
          }
          zis.closeEntry()
          entry = zis.nextEntry
          continue
        }

        val parent = outFile.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
          throw IOException("无法创建文件父目录: $normalizedName")
        }

        FileOutputStream(outFile).use { fos ->
          var read: Int
          while (zis.read(buffer).also { read = it } > 0) {
            totalBytes += read
            if (totalBytes > MAX_EXTRACTED_BYTES) {
              throw SecurityException("热更新包解压体积超出安全上限")
            }
            fos.write(buffer, 0, read)
          }
          fos.flush()
        }
        zis.closeEntry()
        entry = zis.nextEntry
      }
    }
  }

  private fun resolveWebRoot(stagingDir: File): File? {
    if (isValidBundleDir(stagingDir)) {
      return stagingDir
    }
    val nestedWww = File(stagingDir, "www")
    if (isValidBundleDir(nestedWww)) {
      return nestedWww
    }
    return null
  }

  private fun promoteDirectory(sourceDir: File, targetDir: File): Boolean {
    if (sourceDir.renameTo(targetDir)) {
      return true
    }
    return try {
      sourceDir.copyRecursively(targetDir, overwrite = true)
      true
    } catch (e: Exception) {
      Log.e(TAG, "Failed to copy OTA staging directory into place: ${e.message}")
      false
    }
  }

  private fun pruneStaleBundles(bundlesRoot: File, keepCanonicalPaths: Set<String>) {
    if (!bundlesRoot.isDirectory) return
    bundlesRoot.listFiles()?.forEach { child ->
      val canonical = try {
        child.canonicalPath
      } catch (e: Exception) {
        return@forEach
      }
      if (!keepCanonicalPaths.contains(canonical)) {
        child.deleteRecursively()
      }
    }
  }

  private fun cleanupStagingDirs(otaRoot: File) {
    if (!otaRoot.isDirectory) return
    otaRoot.listFiles()?.forEach { child ->
      if (child.name.startsWith(STAGING_PREFIX) || child.name.startsWith("backup_")) {
        child.deleteRecursively()
      }
    }
  }

  private fun safeDeleteIfInsideOtaRoot(context: Context, target: File) {
    try {
      var root = otaRootDir(context).canonicalPath
      if (!root.endsWith(File.separator)) {
        root += File.separator
      }
      val targetCanonical = target.canonicalPath
      if (targetCanonical.startsWith(root)) {
        target.deleteRecursively()
      }
    } catch (e: Exception) {
      // ignore
    }
  }
}
