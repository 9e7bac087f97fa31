/*
 * Drives the app's screen under Robolectric through Screen from Host.kt, much as a user would. The
 * tests check the send panel on start and switching between the send and receive panels. They also
 * check the transfer code arriving from links and from a QR scan result, and the request for a
 * save document. The last test calls codeFromText directly. No server is involved.
 */
package cc.velvalio.quicklykiwi

import android.content.Intent
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * TransferBus and UpdateBus are shared objects that keep their state between tests in this
     * JVM, so each test puts them back to idle before anything is launched.
     */
    @Before
    fun idle() {
        TransferBus.reset()
        TransferBus.clearPending()
        UpdateBus.set(UpdateUi.None)
    }

    @After
    fun close() = Screen.closeAll()

    @Test
    fun startShowsTheSendPanel() {
        val s = Screen.launch()
        // has() is a substring match over every text, editable text and content description, so
        // "Версия 1.0" also passes when the version line carries more words.
        for (text in listOf("QuicklyKiwi", "Выбрать файл и отправить", "Готово к работе", "Проверить обновления", "Версия 1.0")) {
            assertTrue(text, s.has(text))
        }
    }

    @Test
    fun modeSwitchShowsEachPanel() {
        val s = Screen.launch()
        s.click("Получить")
        assertTrue(s.has("Код передачи"))
        assertTrue(s.has("Сканировать QR"))
        // enabled() looks at the first node whose texts include exactly this string and checks
        // that it lacks the Disabled property; typing any code turns the button on.
        assertFalse(s.enabled("Куда сохранить и принять"))
        assertFalse(s.has("Выбрать файл и отправить"))
        s.type("1234-abcd")
        assertTrue(s.enabled("Куда сохранить и принять"))
        s.click("Отправить")
        assertTrue(s.has("Выбрать файл и отправить"))
        assertFalse(s.has("Сканировать QR"))
    }

    @Test
    fun deepLinkOpensReceiveWithTheCode() {
        // The first link carries the code in its fragment at launch. The second one goes to the
        // running activity after a switch to the send panel, carries its code as a query
        // parameter, and must switch the screen back to receive.
        val s = Screen.launch("quicklykiwi://receive#1234-abcd")
        assertTrue(s.has("Сканировать QR"))
        assertTrue(s.has("1234-abcd"))
        s.click("Отправить")
        s.newIntent("quicklykiwi://receive?code=5678-efgh")
        assertTrue(s.has("Сканировать QR"))
        assertTrue(s.has("5678-efgh"))
    }

    @Test
    fun scanFillsTheCode() {
        val s = Screen.launch()
        s.click("Получить")
        s.click("Сканировать QR")
        val started = s.answer(Intent().putExtra(Intents.Scan.RESULT, "quicklykiwi://receive#4321-wxyz"))
        assertEquals(Intents.Scan.ACTION, started.action)
        assertTrue(s.has("4321-wxyz"))
    }

    @Test
    fun saveToAsksForTheDownloadDocument() {
        val s = Screen.launch()
        s.click("Получить")
        s.type("1234-abcd")
        s.click("Куда сохранить и принять")
        val started = shadowOf(s.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        assertEquals("quicklykiwi_download.bin", started.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun codeFromTextTakesFragmentQueryOrBareText() {
        // The fragment wins over a code query ("ab-12", not "x"), and an empty fragment gives "".
        // A code query is percent-decoded and trimmed. Bare text is trimmed. "x:y" or a link
        // without code comes back unchanged.
        assertEquals("ab-12", codeFromText(" quicklykiwi://r?code=x#ab-12 "))
        assertEquals("", codeFromText("quicklykiwi://r#"))
        assertEquals("cd-34", codeFromText("https://example.org/r?code=%20cd-34"))
        assertEquals("ef-56", codeFromText("  ef-56  "))
        assertEquals("x:y", codeFromText("x:y"))
        assertEquals("https://example.org/r?id=1", codeFromText("https://example.org/r?id=1"))
        assertEquals("", codeFromText("   "))
    }
}
