package cc.velvalio.quicklykiwi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/// Точка входа. MainActivity сам только: передаёт deep link из intent в TransferBus,
/// проверяет обновления (Updater.checkOnLaunch) и запускает Compose content.

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate handles the launching intent, and onNewIntent handles links delivered to an
        // already running instance.
        handleDeepLink(intent)
        Updater.checkOnLaunch(applicationContext)
        setContent { QuicklyKiwiApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data?.toString() ?: return
        val code = codeFromText(data)
        // A blank code never replaces a deep link that is already set.
        if (code.isNotBlank()) {
            TransferBus.setDeepLink(code)
        }
    }
}
