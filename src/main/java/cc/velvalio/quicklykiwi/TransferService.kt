/*
 * Runs one file transfer at a time as a foreground service on a worker thread. start publishes
 * Waiting when nothing is busy and sends the intent. onStartCommand checks the extras, shows an
 * ongoing notification, claims the shared busy flag, and then calls Kiwimobile to send or receive
 * through a detached file descriptor. Each progress callback becomes a Running state in
 * TransferBus, and the result becomes Done or Failed. Receives record a PendingReceive before
 * starting and clear it only on success.
 */
package cc.velvalio.quicklykiwi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.DocumentsContract
import cc.velvalio.quicklykiwi.kiwimobile.Kiwimobile
import cc.velvalio.quicklykiwi.kiwimobile.Progress
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/// Foreground service для долгого трансфера. Запускается через
/// `TransferService.start(ctx, mode, code, uri, name)` — это просто startForegroundService()
/// под капотом. Вся работа идёт в отдельном потоке; прогресс — через Progress callback,
/// который пушит в TransferBus.
///
/// mode = "send" | "receive":
///   - send:    sendFD(serverAddr, code, name, size, fd, progress);
///   - receive: receiveFDResumable(serverAddr, code, 0, fd, sidecarPath, progress).

class TransferService : Service() {

    /**
     * A missing mode, code or URI stops the service with no transfer; a missing name becomes
     * "file", and any mode other than "send" is treated as a receive.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val mode = intent.getStringExtra(EXTRA_MODE)
        val code = intent.getStringExtra(EXTRA_CODE)
        val uriStr = intent.getStringExtra(EXTRA_URI)
        if (mode == null || code == null || uriStr == null) {
            stopSelf(); return START_NOT_STICKY
        }
        val name = intent.getStringExtra(EXTRA_NAME) ?: "file"
        val uri = Uri.parse(uriStr)

        val isSend = (mode == MODE_SEND)
        // startForeground is called before the busy check: a service started with
        // startForegroundService must call it promptly, even when this start then does no work.
        startForeground(
            NOTIF_ID,
            buildNotification(if (isSend) "Отправка: $name" else "Приём файла"),
        )
        // Only one transfer thread runs: a start while busy is true returns here and leaves the
        // running transfer alone.
        if (!busy.compareAndSet(false, true)) {
            return START_NOT_STICKY
        }
        TransferBus.set(TransferState.Waiting(sending = isSend))
        thread(name = "quicklykiwi-transfer") {
            // Called on the worker thread; each (sent, total) pair is published as Running.
            val progress = Progress { sent, total ->
                TransferBus.set(TransferState.Running(sending = isSend, transferred = sent, total = total))
            }
            try {
                if (isSend) {
                    // After detachFd, closing the wrapper in use no longer closes the descriptor
                    // handed to Kiwimobile. A negative statSize, meaning an unknown size, fails
                    // the require and ends in Failed.
                    contentResolver.openFileDescriptor(uri, "r").use { pfd ->
                        val fdObj = requireNotNull(pfd) { "не удалось открыть файл" }
                        val size = fdObj.statSize
                        require(size >= 0) { "неизвестный размер файла" }
                        Kiwimobile.sendFD("", code, name, size, fdObj.detachFd(), progress)
                    }
                    // Reached only if sendFD returned without throwing.
                    TransferBus.set(TransferState.Done("Файл отправлен и подтверждён"))
                } else {
                    // The sidecar path depends only on the destination URI, so restarting into the
                    // same document, as the pending-receive button does, finds the same file. The
                    // pending record is set first so that a failure anywhere below leaves it in
                    // place.
                    val sidecar = sidecarFile(uri)
                    TransferBus.setPending(PendingReceive(code, uri, name))
                    contentResolver.openFileDescriptor(uri, "rw").use { pfd ->
                        val fdObj = requireNotNull(pfd) { "не удалось открыть назначение" }
                        // A null sender name throws at !!, which ends in Failed with the pending
                        // record kept.
                        val recvName = Kiwimobile.receiveFDResumable(
                            "", code, 0L, fdObj.detachFd(), sidecar.absolutePath, progress,
                        )!!
                        // Переименовываем под имя отправителя (см. renameToSenderName).
                        val finalName = renameToSenderName(uri, recvName)
                        TransferBus.clearPending()
                        TransferBus.set(TransferState.Done("Принято: $finalName"))
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, including a failed require or requireNotNull, becomes Failed with
                // its message or, if there is none, its string form.
                TransferBus.set(TransferState.Failed(e.message ?: e.toString()))
            } finally {
                // Runs on every outcome; busy is released last, after stopSelf.
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
                busy.set(false)
            }
        }

        return START_NOT_STICKY
    }

    /// receiveFDResumable возвращает имя файла на стороне отправителя;
    /// переименовываем документ под него. Если переименовать не удалось,
    /// возвращается исходное имя.
    private fun renameToSenderName(uri: Uri, senderName: String): String {
        // Keeps only the part after the last '/' and then after the last '\', so "a/b\c.txt" gives
        // "c.txt". A blank result or a failed rename returns the name as sent.
        val clean = senderName.substringAfterLast('/').substringAfterLast('\\').trim()
        if (clean.isEmpty()) return senderName
        return try {
            DocumentsContract.renameDocument(contentResolver, uri, clean)
            clean
        } catch (_: Throwable) {
            senderName
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /// sidecar для возобновления приёма: имя — SHA-256 от строки content-URI,
    /// файл лежит в filesDir/resume.
    private fun sidecarFile(uri: Uri): File {
        // The mkdirs result is ignored; the hex form has two lowercase digits per byte, 64
        // characters for SHA-256.
        val dir = File(filesDir, "resume").apply { mkdirs() }
        val digest = MessageDigest.getInstance("SHA-256").digest(uri.toString().toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(dir, "$hex.kiwipart.meta")
    }

    /**
     * The channel is created on every build; creating a channel with an existing ID does not add a
     * second one.
     */
    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Передача файлов", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("QuicklyKiwi")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "quicklykiwi.transfer"
        private const val NOTIF_ID = 1
        /**
         * Kept in the companion, so it is shared by every start in the process and can be read by
         * start without a service instance.
         */
        private val busy = AtomicBoolean(false)

        const val EXTRA_MODE = "mode"
        const val EXTRA_CODE = "code"
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"
        const val MODE_SEND = "send"
        const val MODE_RECEIVE = "receive"

        /**
         * Publishes Waiting at once only when no transfer runs, so a start during a transfer
         * leaves its Running state alone; onStartCommand then ignores that start.
         */
        fun start(ctx: Context, mode: String, code: String, uri: Uri, name: String) {
            if (!busy.get()) {
                TransferBus.set(TransferState.Waiting(sending = mode == MODE_SEND))
            }
            val i = Intent(ctx, TransferService::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_CODE, code)
                putExtra(EXTRA_URI, uri.toString())
                putExtra(EXTRA_NAME, name)
            }
            ctx.startForegroundService(i)
        }
    }
}
