/*
 * Checks a remote JSON manifest for a newer app build, downloads the APK into the app cache,
 * verifies its size, SHA-256 and signing certificate, and hands it to the system package
 * installer. Each step publishes its progress or outcome as an UpdateUi state on UpdateBus, which
 * the UI observes. startUpdate reads the manifest and hard flag back from that state, so it
 * depends on a prior check having posted Available. Checks and installs are refused while
 * TransferBus reports a running or waiting transfer. Work runs on background threads, and the
 * process-wide AtomicBooleans keep duplicate checks and parallel installs out.
 */
package cc.velvalio.quicklykiwi

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object Updater {
    private const val MANIFEST_URL = "https://updates.example/dl/update.json"

    /**
     * Host name passed to the manifest's isValid check.
     */
    private const val EXPECTED_HOST = "updates.example"

    // SHA-256 сертификата подписи, с которым сверяется подпись скачанного APK.
    private const val SIGNER_SHA256 = "7975fb5cc4a3cbc32f5bfd7f46dad0dc7a99c51b73a17051c279053d5e8f7d3b"

    /**
     * The preferences file stores only the skipped versionCode, as a Long under KEY_SKIPPED.
     */
    private const val PREFS = "quicklykiwi_update"
    private const val KEY_SKIPPED = "skipped_version_code"

    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 30_000
    /**
     * 64 KiB, i.e. 65,536 bytes; a larger manifest body is rejected by readCapped.
     */
    private const val MANIFEST_MAX_BYTES = 64 * 1024

    /**
     * Lives as long as the process because Updater is an object, so a second launch-time check in
     * the same process is a no-op.
     */
    private val checkedThisProcess = AtomicBoolean(false)
    /**
     * Set before the install thread starts and cleared in its finally block, so a second
     * startUpdate call returns at once until the first one ends.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Проверяет обновления один раз за запуск процесса.
     */
    fun checkOnLaunch(ctx: Context) {
        // Tested before the once-per-process flag, so a launch during a transfer does not use up
        // the single automatic check.
        if (transferActive()) return
        if (!checkedThisProcess.compareAndSet(false, true)) return
        val appCtx = ctx.applicationContext
        kotlin.concurrent.thread(name = "quicklykiwi-update-check") {
            runCheck(appCtx, manual = false)
        }
    }

    /** Ручная проверка обновлений. */
    fun checkManual(ctx: Context) {
        val appCtx = ctx.applicationContext
        kotlin.concurrent.thread(name = "quicklykiwi-update-check") {
            runCheck(appCtx, manual = true)
        }
    }

    /**
     * Automatic checks stay silent on every failure or no-update result; only manual checks post
     * errors or UpToDate.
     */
    private fun runCheck(ctx: Context, manual: Boolean) {
        if (transferActive()) {
            if (manual) UpdateBus.set(UpdateUi.Error(null, false, "Идёт передача — проверьте позже"))
            return
        }
        runCatching {
            val manifest = fetchManifest()
            if (manifest == null || !manifest.isValid(EXPECTED_HOST)) {
                if (manual) UpdateBus.set(UpdateUi.Error(null, false, "Некорректный ответ сервера обновлений"))
                // A non-local return: runCatching is inline, so this leaves runCheck itself, not
                // just the lambda.
                return
            }
            val installed = installedVersionCode(ctx)
            // A manual check passes 0 instead of the stored skip, so a skipped version can still
            // be offered.
            val skipped = if (manual) 0L else skippedVersionCode(ctx)
            when (decideUpdate(installed, manifest, skipped)) {
                UpdateKind.HARD -> UpdateBus.set(UpdateUi.Available(manifest, hard = true))
                UpdateKind.SOFT -> UpdateBus.set(UpdateUi.Available(manifest, hard = false))
                UpdateKind.NONE -> if (manual) UpdateBus.set(UpdateUi.UpToDate)
            }
        }.onFailure { e ->
            if (manual) UpdateBus.set(UpdateUi.Error(null, false, e.message ?: "нет сети"))
        }
    }

    private fun fetchManifest(): UpdateManifest? {
        val conn = openHttps(MANIFEST_URL)
        return try {
            conn.connect()
            // Non-200 responses throw; runCheck catches them and, for a manual check, shows the
            // message.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val bytes = conn.inputStream.use { readCapped(it, MANIFEST_MAX_BYTES) }
            parseManifest(String(bytes, Charsets.UTF_8))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any missing or mistyped required field makes JSONObject throw, and runCatching turns that
     * into null, which runCheck reports as an invalid response.
     */
    private fun parseManifest(json: String): UpdateManifest? = runCatching {
        val o = JSONObject(json)
        UpdateManifest(
            schemaVersion = o.getInt("schemaVersion"),
            latestVersionCode = o.getInt("latestVersionCode"),
            latestVersionName = o.getString("latestVersionName"),
            minSupportedVersionCode = o.getInt("minSupportedVersionCode"),
            apkUrl = o.getString("apkUrl"),
            apkSha256 = o.getString("apkSha256").trim().lowercase(),
            apkSizeBytes = o.getLong("apkSizeBytes"),
            releaseNotes = o.optString("releaseNotes", ""),
        )
    }.getOrNull()

    /**
     * Скачивает APK (с кэшем), проверяет SHA-256 + подпись и запускает системный
     * установщик.
     */
    fun startUpdate(ctx: Context) {
        val state = UpdateBus.state.value
        val m = state.manifest ?: return
        val hard = state.hard
        // Returns silently when there is no manifest in the current state or another update is
        // already running.
        if (!busy.compareAndSet(false, true)) return
        val appCtx = ctx.applicationContext
        kotlin.concurrent.thread(name = "quicklykiwi-update") {
            try {
                if (transferActive()) {
                    UpdateBus.set(UpdateUi.Error(m, hard, "Идёт передача — дождитесь окончания"))
                    return@thread
                }
                val apk = ensureVerifiedApk(appCtx, m, hard)
                installApk(appCtx, apk, m, hard)
            } catch (e: Throwable) {
                UpdateBus.set(UpdateUi.Error(m, hard, e.message ?: "ошибка обновления"))
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * Reuses a cached APK only if all three checks pass again, so a truncated or tampered cache
     * file is downloaded afresh.
     */
    private fun ensureVerifiedApk(ctx: Context, m: UpdateManifest, hard: Boolean): File {
        val cached = apkFile(ctx, m)
        if (cached.exists() && cached.length() == m.apkSizeBytes &&
            sha256Hex(cached).equals(m.apkSha256, ignoreCase = true) &&
            signerMatches(ctx, cached.absolutePath)
        ) {
            return cached
        }
        return downloadApk(ctx, m, hard)
    }

    private fun downloadApk(ctx: Context, m: UpdateManifest, hard: Boolean): File {
        // Clearing the directory leaves only the APK about to be written; older versions' files
        // are removed.
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // под один кэш-файл
        val out = apkFile(ctx, m)

        // Requires room for the APK twice over plus a fifth: for 50,000,000 bytes, 100,000,000 +
        // 10,000,000 = 110,000,000 usable bytes.
        val needed = m.apkSizeBytes * 2 + (m.apkSizeBytes / 5)
        if (dir.usableSpace < needed) throw IOException("недостаточно места для загрузки")

        UpdateBus.set(UpdateUi.Downloading(m, hard, 0, m.apkSizeBytes))
        val conn = openHttps(m.apkUrl)
        try {
            conn.connect()
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val expected = conn.contentLengthLong
            // A Content-Length of -1 (unknown) or 0 skips this early check; the running count
            // below still enforces the limit.
            if (expected > 0 && expected > m.apkSizeBytes) throw IOException("файл больше ожидаемого")

            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            var lastReported = -1L
            conn.inputStream.use { input ->
                out.outputStream().use { fos ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        written += n
                        // Aborts as soon as the stream exceeds the manifest size, before the extra
                        // bytes reach disk.
                        if (written > m.apkSizeBytes) throw IOException("файл больше ожидаемого")
                        fos.write(buf, 0, n)
                        digest.update(buf, 0, n)
                        // Integer percent, 0 to 100; updates are posted only when it changes, at
                        // most 101 times. With 10,000,000 bytes, after 65,536 bytes pct is 0 and
                        // the first post already happened because lastReported starts at -1.
                        val pct = written * 100 / m.apkSizeBytes
                        if (pct != lastReported) {
                            lastReported = pct
                            UpdateBus.set(UpdateUi.Downloading(m, hard, written, m.apkSizeBytes))
                        }
                    }
                }
            }
            // Catches a stream that ended early; an over-long one was already rejected in the
            // loop.
            if (written != m.apkSizeBytes) {
                out.delete()
                throw IOException("размер не совпал")
            }
            if (!toHex(digest.digest()).equals(m.apkSha256, ignoreCase = true)) {
                out.delete()
                throw IOException("контрольная сумма не совпала")
            }
            if (!signerMatches(ctx, out.absolutePath)) {
                out.delete()
                throw IOException("подпись APK не совпала")
            }
            return out
        } catch (e: Throwable) {
            // Any failure, including the checks above, leaves no partial or unverified file in the
            // cache.
            out.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }

    private fun installApk(ctx: Context, apk: File, m: UpdateManifest, hard: Boolean) {
        UpdateBus.set(UpdateUi.Installing(m, hard))
        val installer = ctx.packageManager.packageInstaller
        // The session is tied to this app's own package name, so it can only install an update of
        // this app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val intent = Intent(ctx, InstallResultReceiver::class.java)
                // The installer adds result extras to this intent, so from API 31, where
                // mutability must be declared, it is created mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as request code gives each session its own PendingIntent.
                val pi = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
                session.commit(pi.intentSender)
            }
        } catch (e: Throwable) {
            // runCatching keeps a failing abandon from hiding the original exception, which is
            // rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    /** Обрабатывает результат установки. */
    fun onInstallResult(ctx: Context, status: Int, message: String?) {
        val cur = UpdateBus.state.value
        val m = cur.manifest
        val hard = cur.hard
        when (status) {
            // After a successful install the skip is cleared and the cached APK removed.
            PackageInstaller.STATUS_SUCCESS -> {
                clearSkip(ctx)
                File(ctx.cacheDir, "update").deleteRecursively()
                UpdateBus.set(UpdateUi.None)
            }
            // A user-aborted install returns to ReadyToInstall; the cached APK stays and
            // ensureVerifiedApk can reuse it on retry.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                UpdateBus.set(if (m != null) UpdateUi.ReadyToInstall(m, hard) else UpdateUi.None)
            else ->
                UpdateBus.set(UpdateUi.Error(m, hard, message ?: "установка не удалась (код $status)"))
        }
    }

    /**
     * Stores the skipped code; later automatic checks pass it to decideUpdate.
     */
    fun skipVersion(ctx: Context, versionCode: Int) {
        prefs(ctx).edit().putLong(KEY_SKIPPED, versionCode.toLong()).apply()
        UpdateBus.set(UpdateUi.None)
    }

    fun dismiss() {
        UpdateBus.set(UpdateUi.None)
    }

    // --- helpers ---

    private fun skippedVersionCode(ctx: Context): Long =
        prefs(ctx).getLong(KEY_SKIPPED, 0L)

    private fun clearSkip(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SKIPPED).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both Running and Waiting count as active, and the checks, the manual check and startUpdate
     * all bail out then.
     */
    private fun transferActive(): Boolean =
        TransferBus.state.value.let { it is TransferState.Running || it is TransferState.Waiting }

    private fun installedVersionCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    /**
     * One file name per version, e.g. version 42 gives quicklykiwi-42.apk in cacheDir/update; the
     * directory is created if missing.
     */
    private fun apkFile(ctx: Context, m: UpdateManifest): File =
        File(File(ctx.cacheDir, "update").apply { mkdirs() },
            "quicklykiwi-${m.latestVersionCode}.apk")

    private fun openHttps(spec: String): HttpsURLConnection {
        // A non-https URL yields a connection of another type, so the cast fails and the request
        // is refused.
        val conn = URL(spec).openConnection() as? HttpsURLConnection
            ?: throw IOException("ожидался https")
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        // Redirects are not followed; a 3xx response fails the 200 check in the callers.
        conn.instanceFollowRedirects = false
        return conn
    }

    /**
     * Читает поток, но не больше [cap] байт. Если данных больше лимита —
     * отказ с ошибкой, а не обрезанный ответ.
     */
    private fun readCapped(input: InputStream, cap: Int): ByteArray {
        val buf = ByteArray(cap)
        var off = 0
        // read may return fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends.
        while (off < cap) {
            val n = input.read(buf, off, cap - off)
            if (n < 0) break
            off += n
        }
        // A probe read tells a body of exactly cap bytes from a bigger one: with cap 65,536, a
        // 65,536-byte body passes and a 65,537-byte body throws.
        if (off >= cap && input.read() >= 0) throw IOException("ответ слишком большой")
        return buf.copyOf(off)
    }

    /**
     * Returns false on any exception, an unparsable archive or a missing certificate.
     */
    private fun signerMatches(ctx: Context, apkPath: String): Boolean {
        val pm = ctx.packageManager
        return runCatching {
            val certBytes: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // api 28+: при одном подписанте берётся первый сертификат из
                // signingCertificateHistory, при нескольких — из apkContentsSigners.
                val info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES)
                val si = info?.signingInfo
                val certs = when {
                    si == null -> null
                    si.hasMultipleSigners() -> si.apkContentsSigners
                    else -> si.signingCertificateHistory
                }
                certs?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                info?.signatures?.firstOrNull()?.toByteArray()
            }
            // A null certificate returns false from the runCatching block instead of hashing.
            val digest = MessageDigest.getInstance("SHA-256").digest(certBytes ?: return@runCatching false)
            toHex(digest).equals(SIGNER_SHA256, ignoreCase = true)
        }.getOrDefault(false)
    }

    /**
     * Streams the file in 64 KiB blocks, so large APKs are never fully loaded into memory.
     */
    private fun sha256Hex(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        return toHex(d.digest())
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so a SHA-256 digest gives 64
     * characters.
     */
    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
