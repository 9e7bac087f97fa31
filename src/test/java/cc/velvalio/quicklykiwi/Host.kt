package cc.velvalio.quicklykiwi

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * The host's part, for the tests and the start: launches the app through its manifest, drives its
 * Compose tree as a user would (no ui-test library here), answers the activities it starts for a
 * result and runs the services it starts.
 */
class Screen private constructor(private val controller: ActivityController<Activity>) {
    val activity: Activity get() = controller.get()

    fun settle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Every semantics node of the activity and of the dialogs it shows. */
    fun nodes(): List<SemanticsNode> {
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        fun root(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return windows.mapNotNull { root(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts() = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { text in it }

    fun node(text: String) = nodes().firstOrNull { text in it.texts() } ?: error("\"$text\" is not on the screen: ${texts()}")

    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(text: String) {
        (nodes().firstOrNull { SemanticsActions.SetText in it.config } ?: error("no text field: ${texts()}")).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    fun waitFor(text: String, seconds: Long = 30) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" did not show: ${texts()}" }
            Thread.sleep(20)
            settle()
        }
    }

    /** Answers the activity the app started for a result; returns the intent it started. */
    fun answer(result: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity was started for a result")
        shadowOf(activity).receiveResult(started.intent, resultCode, result)
        settle()
        return started.intent
    }

    /** Runs the service the app started, as the host does. */
    fun runStartedService(): Service {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: error("no service was started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }

    /** Delivers a link to the running activity. */
    fun newIntent(link: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        settle()
    }

    companion object {
        private val open = mutableListOf<Screen>()

        /**
         * Ends every launched activity and its collectors. A collector left behind would have its
         * next update dropped with the main looper's queue between tests, which stalls Compose.
         */
        fun closeAll() {
            open.forEach { it.controller.pause().stop().destroy(); it.settle() }
            open.clear()
        }

        /** Launches as the home screen's launcher does or, given a link, as the link does. */
        fun launch(link: String? = null): Screen {
            // Frames come only as the clock moves: an indeterminate progress bar would otherwise
            // animate without end within one idle.
            ShadowChoreographer.setPaused(true)
            val app = RuntimeEnvironment.getApplication()
            val pm = app.packageManager
            val intent = if (link == null) pm.getLaunchIntentForPackage(app.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName).also {
                val info = pm.resolveActivity(it, 0)!!.activityInfo
                it.setClassName(info.packageName, info.name)
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Screen(Robolectric.buildActivity(type, intent).setup()).apply { open += this; settle() }
        }
    }
}

/** Starts the stand-ins in stubs/ once per JVM, each as its own process at the address its name has in stubs/hosts. */
object Stubs {
    val updates = File(System.getProperty("updates.dir")).apply { mkdirs() }

    private val started by lazy {
        val dir = System.getProperty("stubs.dir")
        val keystore = System.getProperty("stubs.keystore")
        val classPath = System.getProperty("surefire.test.class.path").split(File.pathSeparator)
            .filter { "Java-WebSocket" in it || "slf4j-api" in it }.joinToString(File.pathSeparator)
        run("-cp", classPath, "$dir/RelayStub.java", address("transfer-service.example"), "443", keystore, "changeit")
        run("$dir/UpdateServer.java", address("updates.example"), "443", keystore, "changeit", updates.path)
    }

    fun start() = started

    private fun address(name: String) = InetAddress.getByName(name).hostAddress

    private fun run(vararg args: String) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
        check(line != null && line.startsWith("listening")) { "${args.joinToString(" ")} did not start" }
    }
}
