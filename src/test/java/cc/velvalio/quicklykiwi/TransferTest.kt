/*
 * Runs real transfers between the app and a second device, the Kiwimobile library called on a
 * background thread, through the relay process that Stubs starts. Each test drives the screen to
 * send or receive, then runs the service the screen queued, since it only starts when
 * runStartedService runs it. The peer's Progress callback records offsets, waits on a latch so a
 * mid-transfer state can be seen, or throws to cut the transfer. Both sides are then checked: the
 * text shown, the peer's return value or failure, and the file bytes.
 */
package cc.velvalio.quicklykiwi

import android.app.Notification
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import cc.velvalio.quicklykiwi.kiwimobile.Kiwimobile
import cc.velvalio.quicklykiwi.kiwimobile.Progress
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The other device is Kiwimobile, called as that device's app calls it. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    /**
     * Fresh source and target files for each test, deleted after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun idle() {
        // Stubs.start is lazy, so the relay and update server processes start once per JVM and
        // later calls return at once.
        Stubs.start()
        TransferBus.reset()
        TransferBus.clearPending()
        UpdateBus.set(UpdateUi.None)
    }

    @After
    fun close() = Screen.closeAll()

    /**
     * Random content makes the final byte comparison fail on a truncated, zero-filled or misplaced
     * target.
     */
    private fun file(name: String, size: Int) = tmp.newFile(name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * detachFd hands over the raw descriptor number, which is what the Kiwimobile FD calls take.
     */
    private fun fd(f: File, mode: Int) = ParcelFileDescriptor.open(f, mode).detachFd()

    /**
     * Each peer runs on its own thread, so its blocking call proceeds while the test thread drives
     * the screen. A failure in the peer comes back from the Future wrapped in an
     * ExecutionException.
     */
    private fun <T> peer(block: () -> T): Future<T> = Executors.newSingleThreadExecutor().submit(block)

    /**
     * Every peer call meant to reach the running relay passes an empty first argument;
     * unreachableRelayFailsTheSend puts a wss URL in that place.
     */
    private fun send(code: String, f: File, progress: Progress) = peer {
        Kiwimobile.sendFD("", code, f.name, f.length(), fd(f, ParcelFileDescriptor.MODE_READ_ONLY), progress)
    }

    /** Waits at the first partial progress until [gate] opens, so the screen can be seen mid-transfer. */
    private fun pausing(gate: CountDownLatch) = Progress { done, total -> if (done in 1 until total) gate.await() }

    /**
     * The steps run in the user's order: the save button is disabled until a code is typed, and
     * the document answer must come before the started service is taken from the queue.
     */
    private fun Screen.receiveInto(code: String, doc: File) {
        click("Получить")
        type(code)
        click("Куда сохранить и принять")
        answer(Intent().setData(Uri.fromFile(doc)))
        runStartedService()
    }

    @Test
    fun sendShowsTheCodeAndDeliversTheFile() {
        val src = file("report.bin", 300 * 1024)
        val s = Screen.launch()
        s.click("Выбрать файл и отправить")
        s.answer(Intent().setData(Uri.fromFile(src)))
        // The code is the one text of four digits followed by three groups of four lowercase
        // letters or digits, e.g. 1234-ab12-cd34-ef56. single() fails if none or several match.
        val code = s.texts().single { Regex("\\d{4}(-[a-z0-9]{4}){3}").matches(it) }
        assertTrue(s.has("QR-код передачи"))
        val service = s.runStartedService()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("Отправка: report.bin", note.extras.getString(Notification.EXTRA_TEXT))
        s.waitFor("Ожидание получателя…")

        val got = tmp.newFile()
        val gate = CountDownLatch(1)
        // The receiver blocks on the gate at its first partial report, so "Отправка…" and the size
        // " / 300.0 КБ" (300 * 1024 bytes) are seen mid-transfer. countDown lets it finish.
        val receiver = peer { Kiwimobile.receiveFD("", code, 0, fd(got, ParcelFileDescriptor.MODE_READ_WRITE), pausing(gate)) }
        s.waitFor("Отправка…")
        assertTrue(s.has(" / 300.0 КБ"))
        gate.countDown()
        s.waitFor("Файл отправлен и подтверждён")
        // receiveFD returns the name the sender offered.
        assertEquals("report.bin", receiver.get(30, TimeUnit.SECONDS))
        assertArrayEquals(src.readBytes(), got.readBytes())
    }

    @Test
    fun copyPutsTheShownCodeOnTheClipboard() {
        val s = Screen.launch()
        s.click("Выбрать файл и отправить")
        s.answer(Intent().setData(Uri.fromFile(file("a.txt", 10))))
        val code = s.texts().single { Regex("\\d{4}(-[a-z0-9]{4}){3}").matches(it) }
        s.click("Скопировать код")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun receiveSavesTheSendersFile() {
        // Here the peer sends and the app receives. The code is made before the screen exists so
        // that the sender can already be waiting.
        val code = Kiwimobile.newCode()
        val src = file("photo.jpg", 200 * 1024)
        val gate = CountDownLatch(1)
        val sender = send(code, src, pausing(gate))
        val doc = tmp.newFile("quicklykiwi_download.bin")
        val s = Screen.launch()
        s.receiveInto(code, doc)
        s.waitFor("Приём…")
        gate.countDown()
        s.waitFor("Принято: photo.jpg")
        sender.get(30, TimeUnit.SECONDS)
        assertArrayEquals(src.readBytes(), doc.readBytes())
    }

    @Test
    fun cutReceiveResumesWhereItStopped() {
        val code = Kiwimobile.newCode()
        val src = file("big.bin", 1024 * 1024)
        // This sender throws at its first partial report, cutting the transfer after some bytes
        // reach doc.
        val cut = send(code, src) { done, total -> if (done in 1 until total) throw IOException("cut") }
        val doc = tmp.newFile("quicklykiwi_download.bin")
        val s = Screen.launch()
        s.receiveInto(code, doc)
        s.waitFor("Ошибка: ")
        assertTrue(cut.runCatching { get(30, TimeUnit.SECONDS) }.exceptionOrNull() is ExecutionException)
        val kept = doc.length()
        // The partial file is kept after the error: neither empty nor complete.
        assertTrue(kept in 1 until src.length())

        val offsets = mutableListOf<Long>()
        val sender = send(code, src) { done, _ -> offsets += done }
        // The same file is offered again under the same code. The retry button starts a new
        // receive service, which is run here.
        s.click("Принять файл")
        s.runStartedService()
        s.waitFor("Принято: big.bin")
        sender.get(30, TimeUnit.SECONDS)
        // The new sender's first reported offset equals the kept length, so the transfer went on
        // from there instead of from 0.
        assertEquals(kept, offsets.first())
        assertArrayEquals(src.readBytes(), doc.readBytes())
        assertFalse(s.has("Принять файл"))
    }

    @Test
    fun wrongCodeFailsOnBothSides() {
        val code = Kiwimobile.newCode()
        // Only the part after the first dash differs from the sender's code. The screen and the
        // sender's failure cause must both start with "неверный код".
        val wrong = code.substringBefore('-') + "-" + Kiwimobile.newCode().substringAfter('-')
        val sender = send(code, file("a.bin", 1000)) { _, _ -> }
        val s = Screen.launch()
        s.receiveInto(wrong, tmp.newFile())
        s.waitFor("Ошибка: неверный код")
        val failure = sender.runCatching { get(30, TimeUnit.SECONDS) }.exceptionOrNull()
        assertTrue("$failure", failure?.cause?.message.orEmpty().startsWith("неверный код"))
    }

    /** The core's rules behind resuming: a sidecar counts only for the same offer and a sane offset. */
    @Test
    fun sidecarResumesOnlyTheSameOffer() {
        val src = file("doc.pdf", 100 * 1024)
        // After the code line, each sidecar holds name, size and offset. A matching one with
        // offset 4096 resumes at 4096. Another name, or an offset one past the 102400-byte size,
        // restarts at 0. doc starts with 4096 real bytes plus 200000 extra, so the final
        // comparison also shows doc was cut to 102400 bytes.
        for ((sidecarText, expected) in listOf("doc.pdf\n${src.length()}\n4096" to 4096L, "other.pdf\n${src.length()}\n4096" to 0L, "doc.pdf\n${src.length()}\n${src.length() + 1}" to 0L)) {
            val code = Kiwimobile.newCode()
            val doc = tmp.newFile().apply { writeBytes(src.readBytes().copyOf(4096) + ByteArray(200_000)) }
            val sidecar = tmp.newFile().apply { writeText("$code\n$sidecarText") }
            val offsets = mutableListOf<Long>()
            val sender = send(code, src) { done, _ -> offsets += done }
            // Called directly with the sidecar's path. After success the sidecar must be gone.
            val name = Kiwimobile.receiveFDResumable("", code, 0, fd(doc, ParcelFileDescriptor.MODE_READ_WRITE), sidecar.path) { _, _ -> }
            sender.get(30, TimeUnit.SECONDS)
            assertEquals(sidecarText, expected, offsets.first())
            assertEquals("doc.pdf", name)
            assertArrayEquals(src.readBytes(), doc.readBytes())
            assertFalse(sidecar.exists())
        }
    }

    @Test
    fun unreachableRelayFailsTheSend() {
        val src = file("a.bin", 10)
        val e = runCatching {
            // The test expects nothing to answer at this address, so the send fails with a message
            // starting "нет связи с сервером".
            Kiwimobile.sendFD("wss://localhost:9/relay", "1234-abcd", "a.bin", 10, fd(src, ParcelFileDescriptor.MODE_READ_ONLY)) { _, _ -> }
        }.exceptionOrNull()
        assertTrue("$e", e?.message.orEmpty().startsWith("нет связи с сервером"))
    }
}
