/*
 * Receives the result broadcast of an install session and routes it one of two ways. A status that
 * needs user action launches the confirmation activity carried in the extras. Every other status,
 * including a missing one that is read as failure, goes to Updater.onInstallResult together with
 * the status message.
 */
package cc.velvalio.quicklykiwi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

/// BroadcastReceiver, принимающий результат PackageInstaller-сессии.
/// На STATUS_PENDING_USER_ACTION стартует системный confirm-диалог; на финальный статус
/// (успех/ошибка) вызывает `Updater.onInstallResult`.

class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Запустить стандартный confirm-диалог установки.
            val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            if (confirm != null) {
                // A receiver context has no task of its own, so an activity started from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirm)
            }
            // Returning here keeps the pending status from reaching Updater, so Updater is only
            // told about final statuses.
            return
        }
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // The application context is passed because the receiver's own context is only meant for
        // the duration of onReceive.
        Updater.onInstallResult(context.applicationContext, status, message)
    }
}
