package cc.velvalio.quicklykiwi

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start (README), not a test: with the stand-ins of stubs/ running, launches MainActivity
 * under Robolectric, its host here, as the home screen's launcher does (with -Dlink=..., as that
 * link does), lets the screen settle and writes a PNG of it. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @Test
    fun start() {
        Stubs.start()
        val screen = Screen.launch(System.getProperty("link"))
        // Time for the update check on launch to answer.
        repeat(40) { Thread.sleep(50); screen.settle() }
        val root = screen.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        root.draw(canvas)
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val view = dialog.window!!.decorView
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
    }
}
