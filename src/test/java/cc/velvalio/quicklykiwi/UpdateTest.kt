/*
 * Exercises the update flow against the update server process from Stubs, which serves what
 * publish writes into Stubs.updates. It covers the launch check and its dialog, each outcome of
 * the manual check, and the download's size and hash checks. It also covers install results
 * delivered as broadcasts, and the pure rules decideUpdate and isValid. Update work runs on
 * threads named quicklykiwi-update…, so tests join those threads before reading the screen or
 * UpdateBus. Updater's checkedThisProcess flag limits the launch check, and the tests reset it by
 * reflection to act as a new process.
 */
package cc.velvalio.quicklykiwi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The update server is the stand-in serving the files these tests publish; the app is version 1. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Also called mid-test as a restart. It clears the published files and the buses and sets
     * checkedThisProcess back to false, but leaves shared preferences alone.
     */
    @Before
    fun freshProcess() {
        Stubs.start()
        Stubs.updates.deleteRecursively()
        TransferBus.reset()
        UpdateBus.set(UpdateUi.None)
        (Updater::class.java.getDeclaredField("checkedThisProcess").apply { isAccessible = true }.get(Updater) as AtomicBoolean).set(false)
    }

    @After
    fun close() {
        Screen.closeAll()
        Stubs.updates.deleteRecursively()
    }

    /**
     * Lowercase hex with two digits per byte: 64 characters for SHA-256.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Defaults to 1000 zero bytes and a URL at the path publish writes to. The name is
     * "1.<latest>", and the size and hash come from apk.
     */
    private fun manifest(latest: Int, min: Int = 1, apk: ByteArray = ByteArray(1000), url: String = "https://updates.example/dl/app-$latest.apk") =
        UpdateManifest(1, latest, "1.$latest", min, url, sha256(apk), apk.size.toLong(), "")

    /** Puts the manifest and the APK into the stand-in's folder, as the maker would publish them. */
    private fun publish(m: UpdateManifest, apk: ByteArray = ByteArray(1000)): UpdateManifest {
        // The file is named by latestVersionCode whatever m.apkUrl says. Its bytes may differ from
        // those the manifest was built for, and downloadRejectsAWrongSizeOrHash relies on that.
        File(Stubs.updates, "dl/app-${m.latestVersionCode}.apk").apply { parentFile!!.mkdirs() }.writeBytes(apk)
        val json = JSONObject().put("schemaVersion", m.schemaVersion).put("latestVersionCode", m.latestVersionCode)
            .put("latestVersionName", m.latestVersionName).put("minSupportedVersionCode", m.minSupportedVersionCode)
            .put("apkUrl", m.apkUrl).put("apkSha256", m.apkSha256).put("apkSizeBytes", m.apkSizeBytes)
        File(Stubs.updates, "dl/update.json").writeText(json.toString())
        return m
    }

    /**
     * Joins each quicklykiwi-update thread alive at this moment for up to 30 seconds. A thread
     * started later is not waited for.
     */
    private fun awaitUpdater() =
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("quicklykiwi-update") }.forEach { it.join(30_000) }

    /** Lets every update thread finish, then the screen settle. */
    private fun Screen.afterUpdater() = apply { awaitUpdater(); settle() }

    /**
     * On failure, the message lists what the screen showed.
     */
    private fun Screen.noDialog() = assertTrue(texts().toString(), ShadowDialog.getShownDialogs().none { it.isShowing })

    @Test
    fun launchOffersANewerVersion() {
        // Version 2 against the app's 1 with min 1 gives an offer that can be put off or skipped.
        publish(manifest(2))
        val s = Screen.launch().afterUpdater()
        for (text in listOf("Доступно обновление 1.2", "Обновить", "Позже", "Пропустить")) assertTrue(text, s.has(text))
        assertFalse(s.has("Обязательное обновление."))
    }

    @Test
    fun launchForcesAnUpdateBelowTheMinimum() {
        // A minimum of 2 is above the app's 1, so the dialog has no way out, and Back leaves it
        // shown.
        publish(manifest(3, min = 2))
        val s = Screen.launch().afterUpdater()
        assertTrue(s.has("Обязательное обновление."))
        assertFalse(s.has("Позже"))
        assertFalse(s.has("Пропустить"))
        ShadowDialog.getShownDialogs().single { it.isShowing }.onBackPressed()
        s.settle()
        assertTrue(s.has("Обязательное обновление."))
    }

    @Test
    fun launchCheckStaysQuietWhenItShould() {
        // A failed check shows nothing, and it was the one check of this process.
        Screen.launch().afterUpdater().noDialog()
        // The second launch finds the process already checked, so version 2 stays unseen.
        publish(manifest(2))
        Screen.launch().afterUpdater().noDialog()
        // A transfer holds the check back without using it up.
        freshProcess()
        publish(manifest(2))
        // A launch during a transfer shows nothing. After the reset, a later launch in the same
        // process still checks, so the held-back check did not set the flag.
        TransferBus.set(TransferState.Waiting(sending = true))
        Screen.launch().afterUpdater().noDialog()
        TransferBus.reset()
        assertTrue(Screen.launch().afterUpdater().has("Доступно обновление 1.2"))
    }

    @Test
    fun manualCheckReportsEachOutcome() {
        // Outcomes in order: a published version equal to the app's gives a note closed by
        // "Понятно"; an APK URL on another host is rejected as an invalid response; an empty
        // folder gives HTTP 404 with a retry; retrying after publishing shows the offer.
        val s = Screen.launch().afterUpdater()
        publish(manifest(1))
        s.click("Проверить обновления")
        s.afterUpdater().click("Понятно")
        s.noDialog()
        publish(manifest(2, url = "https://elsewhere.example/dl/app-2.apk"))
        s.click("Проверить обновления")
        assertTrue(s.afterUpdater().has("Некорректный ответ сервера обновлений"))
        s.click("Закрыть")
        Stubs.updates.deleteRecursively()
        s.click("Проверить обновления")
        assertTrue(s.afterUpdater().has("HTTP 404"))
        publish(manifest(2))
        s.click("Повторить")
        assertTrue(s.afterUpdater().has("Доступно обновление 1.2"))
    }

    @Test
    fun laterClosesAndSkipHoldsOnlyTheLaunchCheck() {
        // "Позже" only closes. "Пропустить" marks version 2, and the mark survives freshProcess,
        // so the next launch check stays quiet while a manual check still offers 2.
        publish(manifest(2))
        val s = Screen.launch().afterUpdater()
        s.click("Позже")
        s.noDialog()
        s.click("Проверить обновления")
        s.afterUpdater().click("Пропустить")
        s.noDialog()
        freshProcess()
        publish(manifest(2))
        val again = Screen.launch().afterUpdater()
        again.noDialog()
        again.click("Проверить обновления")
        assertTrue(again.afterUpdater().has("Доступно обновление 1.2"))
    }

    @Test
    fun updateAsksForInstallPermissionDownloadsAndChecksTheSigner() {
        // 300000 random bytes published with a matching manifest pass the size and hash checks, so
        // the signer check is what fails.
        val apk = Random.nextBytes(300_000)
        publish(manifest(2, apk = apk), apk)
        val states = Collections.synchronizedList(mutableListOf<UpdateUi>())
        val s = Screen.launch().afterUpdater()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { UpdateBus.state.collect { states += it } }
        s.click("Обновить")
        // The first "Обновить" without install permission opens the unknown-sources settings.
        // Answering with nothing gives the permission message. Once permission is granted and the
        // answer is given again, the download runs through and fails on the signer. The collected
        // states show progress from 0 to 300000, and the update cache folder ends empty.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.answer(null).action)
        assertTrue(s.afterUpdater().has("Разрешите установку из этого источника, чтобы обновиться"))
        s.click("Повторить")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        s.answer(null)
        assertTrue(s.afterUpdater().has("подпись APK не совпала"))
        watch.cancel()
        assertTrue(states.any { it is UpdateUi.Downloading && it.read == 0L })
        assertTrue(states.any { it is UpdateUi.Downloading && it.read == it.total && it.total == apk.size.toLong() })
        assertTrue(File(app.cacheDir, "update").list().isNullOrEmpty())
    }

    /** Size and SHA-256 are checked while and after streaming; a failed file is removed. */
    @Test
    fun downloadRejectsAWrongSizeOrHash() {
        // The server always sends 1000 bytes of 7. A manifest for 1000 zeros has the right size
        // but the wrong hash. One for 999 bytes is exceeded while streaming. One for 1001 bytes
        // falls short once the stream ends.
        val apk = ByteArray(1000) { 7 }
        val cases = listOf(
            manifest(2, apk = ByteArray(1000)) to "контрольная сумма не совпала",
            manifest(2, apk = apk.copyOf(999)) to "файл больше ожидаемого",
            manifest(2, apk = apk + 1) to "размер не совпал",
        )
        for ((m, error) in cases) {
            publish(m, apk)
            // Setting Available directly gives startUpdate its manifest without a launch check.
            UpdateBus.set(UpdateUi.Available(m, hard = false))
            Updater.startUpdate(app)
            awaitUpdater()
            assertEquals(UpdateUi.Error(m, false, error), UpdateBus.state.value)
            assertTrue(File(app.cacheDir, "update").list().isNullOrEmpty())
        }
    }

    @Test
    fun installResultsFromTheInstaller() {
        val m = manifest(2)
        val s = Screen.launch().afterUpdater()
        // Puts the bus into Installing, then broadcasts the given status to InstallResultReceiver
        // as the installer's status intent would.
        fun installerSays(status: Int, extras: Intent.() -> Unit = {}) {
            UpdateBus.set(UpdateUi.Installing(m, hard = false))
            app.sendBroadcast(Intent(app, InstallResultReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
            s.settle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // On a pending user action, the confirmation intent from the extras is started with
        // NEW_TASK and the state stays Installing. An aborted install shows the ready state again,
        // and a failure shows the installer's message.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(UpdateUi.Installing(m, false), UpdateBus.state.value)

        installerSays(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertTrue(s.has("Обновление готово"))
        installerSays(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_CONFLICTING") }
        assertTrue(s.has("INSTALL_FAILED_CONFLICTING"))

        // A skipped version and a leftover APK are set up first, so that success can be seen to
        // close the dialog, delete the update cache folder and remove the skip mark.
        Updater.skipVersion(app, 2)
        File(app.cacheDir, "update/quicklykiwi-2.apk").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(10))
        installerSays(PackageInstaller.STATUS_SUCCESS)
        s.noDialog()
        assertFalse(File(app.cacheDir, "update").exists())
        assertFalse(app.getSharedPreferences("quicklykiwi_update", Context.MODE_PRIVATE).contains("skipped_version_code"))
    }

    @Test
    fun decideUpdateRules() {
        // At or above latest, the answer is NONE even below min (10 with min 12). Below min it is
        // HARD whatever the third argument (4 with min 5). At 5 with min 5, a third argument of
        // 10, equal to latest, gives NONE, and 9 gives SOFT.
        assertEquals(UpdateKind.NONE, decideUpdate(10, manifest(10, min = 12), 0))
        assertEquals(UpdateKind.NONE, decideUpdate(11, manifest(10), 0))
        assertEquals(UpdateKind.HARD, decideUpdate(9, manifest(10, min = 12), 0))
        assertEquals(UpdateKind.HARD, decideUpdate(4, manifest(10, min = 5), 10))
        assertEquals(UpdateKind.NONE, decideUpdate(5, manifest(10, min = 5), 10))
        assertEquals(UpdateKind.SOFT, decideUpdate(5, manifest(10, min = 5), 9))
    }

    @Test
    fun isValidRules() {
        // The host check ignores case. Rejected here: schema 2, latest 0, min -1, size 0, a blank
        // name, a 63-character or non-hex hash, http, another host, a relative URL, and a
        // non-numeric port.
        val good = manifest(2)
        assertTrue(good.isValid("updates.example"))
        assertTrue(good.isValid("UPDATES.example"))
        val bad = listOf(
            good.copy(schemaVersion = 2), good.copy(latestVersionCode = 0), good.copy(minSupportedVersionCode = -1),
            good.copy(apkSizeBytes = 0), good.copy(latestVersionName = " "), good.copy(apkSha256 = good.apkSha256.drop(1)),
            good.copy(apkSha256 = "g" + good.apkSha256.drop(1)), good.copy(apkUrl = "http://updates.example/dl/a.apk"),
            good.copy(apkUrl = "https://other.example/dl/a.apk"), good.copy(apkUrl = "/dl/a.apk"), good.copy(apkUrl = "https://updates.example:x/"),
        )
        for (m in bad) assertFalse(m.toString(), m.isValid("updates.example"))
    }
}
