/*
 * Hosts the app's single screen. The activity turns incoming view intents into receive codes on
 * TransferBus, starts an update check at launch and sets the Compose content. QuicklyKiwiApp
 * collects the TransferBus and UpdateBus flows and keeps the mode and both codes in saveable local
 * state. It hands picked files, save targets and scanned codes to TransferService.start, which
 * runs the transfer away from the UI. Transfer progress comes back only through TransferBus.state
 * and is drawn by StatusCard, while UpdateDialogHost and its dialog helpers show the UpdateBus
 * state and call back into Updater. While a transfer is Waiting or Running, the send, receive,
 * update-check and install controls are disabled.
 */
package cc.velvalio.quicklykiwi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cc.velvalio.quicklykiwi.kiwimobile.Kiwimobile
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.IOException

/// Точка входа. MainActivity сам только: передаёт deep link из intent в TransferBus,
/// проверяет обновления (Updater.checkOnLaunch) и запускает Compose content.

class MainActivity : ComponentActivity() {

    /**
     * The deep link is published to TransferBus before setContent, and the update check gets the
     * application context rather than the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDeepLink(intent)
        Updater.checkOnLaunch(applicationContext)
        setContent { QuicklyKiwiApp() }
    }

    /**
     * Runs when the activity already exists and gets a new intent; the link takes the same path,
     * and the LaunchedEffect keyed on deepLink reacts to the new value.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Only the intent's data URI is read; an intent with no data, or one whose parsed code is
     * blank, leaves TransferBus untouched.
     */
    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data?.toString() ?: return
        val code = codeFromText(data)
        if (code.isNotBlank()) {
            TransferBus.setDeepLink(code)
        }
    }
}

// Accepts a bare code, a link with the code after '#', or a link with a "code" query parameter.
fun codeFromText(text: String): String {
    // The checks run in a fixed order: any '#' wins over query parsing, and the text after the
    // last '#' is used, so "x#a#B7" gives "B7". Text with neither a fragment nor a code parameter
    // is returned whole and trimmed.
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return ""
    if (trimmed.contains('#')) {
        return trimmed.substringAfterLast('#').trim()
    }
    val fromQuery = runCatching { Uri.parse(trimmed).getQueryParameter("code") }
        .getOrNull()
        ?.trim()
        .orEmpty()
    return fromQuery.ifEmpty { trimmed }
}

/**
 * Wires launchers and shared state into one scrolling column plus an update dialog. The
 * TransferBus and UpdateBus flows are the source of truth for transfer and update state. Only the
 * mode, the code shown for sending and the typed receive code are local, and rememberSaveable
 * keeps them across configuration changes.
 */
@Composable
fun QuicklyKiwiApp() {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    val transfer by TransferBus.state.collectAsStateWithLifecycle()
    val pending by TransferBus.pending.collectAsStateWithLifecycle()
    val deepLink by TransferBus.deepLink.collectAsStateWithLifecycle()
    val updateUi by UpdateBus.state.collectAsStateWithLifecycle()

    var mode by rememberSaveable { mutableStateOf(Mode.Send) }
    // Null until a file is picked; SendPanel shows the QR card only when it is set, and the value
    // stays after the transfer ends.
    var sendCode by rememberSaveable { mutableStateOf<String?>(null) }
    var recvCode by rememberSaveable { mutableStateOf("") }

    // Consumes a deep link: it switches to the receive tab, fills the code, then clears the bus
    // value so the same link is not applied twice. Clearing changes the key to null, which re-runs
    // the effect, but that run exits at the null check.
    LaunchedEffect(deepLink) {
        val link = deepLink ?: return@LaunchedEffect
        mode = Mode.Receive
        recvCode = link
        TransferBus.setDeepLink(null)
    }

    // Waiting and Running count as active; Idle, Done and Failed unlock the controls again.
    val transferActive = transfer is TransferState.Running || transfer is TransferState.Waiting

    // The permission result is ignored. The request is fired just before each transfer start, and
    // the transfer starts whether or not it is granted.
    val notifPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // Returns from the system install-sources settings screen. The permission is checked again
    // here because the activity result does not say whether the user allowed it. On refusal, the
    // current manifest and hard flag are carried into an Error state, so the error dialog's retry
    // can go back through onInstall.
    val installLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (ctx.packageManager.canRequestPackageInstalls()) {
            Updater.startUpdate(ctx)
        } else {
            val current = UpdateBus.state.value
            UpdateBus.set(
                UpdateUi.Error(
                    current.manifest,
                    current.hard,
                    "Разрешите установку из этого источника, чтобы обновиться",
                ),
            )
        }
    }

    // Either opens the per-app unknown-sources setting, which finishes in installLauncher, or
    // starts the update at once when installs are already allowed.
    fun requestInstallPermission() {
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            installLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.packageName),
                ),
            )
        } else {
            Updater.startUpdate(ctx)
        }
    }

    // Send path: a code from Kiwimobile.newCode() is taken for each picked file and stored before
    // the service starts, so the QR shows while waiting for the receiver. A cancelled picker
    // returns null and changes nothing.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            val name = queryName(ctx, uri)
            val code = Kiwimobile.newCode()
            sendCode = code
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            TransferService.start(ctx, TransferService.MODE_SEND, code, uri, name)
        }
    }

    // Receive path: the user first chooses where to save. The code is checked again because the
    // picker returns after the field may have been cleared. The "recv" name passed on is what the
    // service records in PendingReceive, not the final file name.
    val saveFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null && recvCode.isNotBlank()) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            TransferService.start(
                ctx, TransferService.MODE_RECEIVE, recvCode.trim(), uri, "recv",
            )
        }
    }

    // Scanned text goes through codeFromText, so both bare codes and links work; a cancelled scan
    // has null contents and leaves the field as it was.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { recvCode = codeFromText(it) }
    }

    Scaffold { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("QuicklyKiwi", style = MaterialTheme.typography.headlineMedium)
            Text(
                "P2P-передача файлов по коду. E2E-шифрование, файл не хранится на сервере.",
                style = MaterialTheme.typography.bodyMedium,
            )

            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                FoxbeamModes(mode = mode, onChange = { mode = it })
            }

            when (mode) {
                Mode.Send -> SendPanel(
                    code = sendCode,
                    enabled = !transferActive,
                    onPick = { pickFile.launch(arrayOf("*/*")) },
                    onCopy = {
                        sendCode?.let {
                            clipboard.setText(AnnotatedString(it))
                        }
                    },
                )
                // The save picker is offered a fixed file name; after a receive, the service tries
                // to rename the document to the sender's name.
                Mode.Receive -> ReceivePanel(
                    code = recvCode,
                    enabled = !transferActive,
                    onCodeChange = { recvCode = it },
                    onScan = {
                        scan.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats("QR_CODE")
                                .setPrompt("Наведите на QR отправителя")
                                .setBeepEnabled(false)
                                .setOrientationLocked(false),
                        )
                    },
                    onSaveTo = { saveFile.launch("quicklykiwi_download.bin") },
                )
            }

            StatusCard(transfer)

            // A pending receive recorded by the service can be restarted with its stored code,
            // destination and name once no transfer is active. The service clears it only after a
            // successful receive, so it survives a failure and the same destination is reused.
            pending?.let { pend ->
                if (!transferActive) {
                    // This restart skips both the save picker and the notification-permission
                    // request.
                    Button(
                        onClick = {
                            TransferService.start(
                                ctx,
                                TransferService.MODE_RECEIVE,
                                pend.code,
                                pend.uri,
                                pend.name,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Принять файл") }
                }
            }

            // The version name is looked up once and remembered; a failed lookup or a null name
            // hides the label below.
            val versionName = remember {
                runCatching {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                }.getOrNull()
            }
            OutlinedButton(
                onClick = { Updater.checkManual(ctx) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !transferActive,
            ) { Text("Проверить обновления") }
            if (versionName != null) {
                Text(
                    "Версия $versionName",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    // Drawn on every recomposition from updateUi; for the None state it shows nothing.
    UpdateDialogHost(
        ui = updateUi,
        transferActive = transferActive,
        onInstall = { requestInstallPermission() },
    )
}

/**
 * Adds one segmented button per Mode entry in declaration order; itemShape takes the index and the
 * count so only the outer ends are rounded. Any mode other than Send gets the receive label.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.FoxbeamModes(mode: Mode, onChange: (Mode) -> Unit) {
    Mode.entries.forEachIndexed { i, m ->
        SegmentedButton(
            selected = mode == m,
            onClick = { onChange(m) },
            shape = SegmentedButtonDefaults.itemShape(i, Mode.entries.size),
        ) { Text(if (m == Mode.Send) "Отправить" else "Получить") }
    }
}

/**
 * Stateless panel: the pick button follows enabled, but the code card appears whenever a code
 * exists, even during a transfer.
 */
@Composable
private fun SendPanel(
    code: String?,
    enabled: Boolean,
    onPick: () -> Unit,
    onCopy: () -> Unit,
) {
    Button(
        onClick = onPick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text("Выбрать файл и отправить") }

    if (code != null) {
        // The QR is built at 640 px and rebuilt only when the code changes; the Image then scales
        // it to 220 dp.
        val qr = remember(code) { encodeQr(code, 640) }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Код для получателя:",
                    style = MaterialTheme.typography.labelMedium,
                )
                Image(
                    bitmap = qr,
                    contentDescription = "QR-код передачи",
                    modifier = Modifier
                        .size(220.dp)
                        .align(Alignment.CenterHorizontally),
                )
                Text(
                    code,
                    style = MaterialTheme.typography.titleMedium,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedButton(
                    onClick = onCopy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Скопировать код") }
            }
        }
    }
}

/**
 * The save button needs both enabled and a non-blank code, so the save picker cannot open with
 * nothing to receive; the field itself is locked during a transfer.
 */
@Composable
private fun ReceivePanel(
    code: String,
    enabled: Boolean,
    onCodeChange: (String) -> Unit,
    onScan: () -> Unit,
    onSaveTo: () -> Unit,
) {
    OutlinedTextField(
        value = code,
        onValueChange = onCodeChange,
        label = { Text("Код передачи") },
        singleLine = true,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedButton(
        onClick = onScan,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text("Сканировать QR") }
    Button(
        onClick = onSaveTo,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && code.isNotBlank(),
    ) { Text("Куда сохранить и принять") }
}

/**
 * Maps each TransferState to a title, a progress flag and byte counts. Only Running shows a bar,
 * and Waiting and Running choose their text by the sending flag.
 */
@Composable
private fun StatusCard(state: TransferState) {
    val (title, running, transferred, total) = when (state) {
        is TransferState.Idle ->
            Quad("Готово к работе", false, 0L, 0L)
        is TransferState.Waiting ->
            Quad(
                if (state.sending) "Ожидание получателя…" else "Подключение…",
                false,
                0L,
                0L,
            )
        is TransferState.Running ->
            Quad(
                if (state.sending) "Отправка…" else "Приём…",
                true,
                state.transferred,
                state.total,
            )
        is TransferState.Done -> Quad(state.message, false, 0L, 0L)
        is TransferState.Failed -> Quad("Ошибка: ${state.message}", false, 0L, 0L)
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (running) {
                // A total of zero or less gives an empty bar instead of a division by zero; 512 of
                // 2048 bytes gives 0.25.
                val frac = if (total > 0) transferred.toFloat() / total else 0f
                LinearProgressIndicator(
                    progress = { frac },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "${fmtBytes(transferred)} / ${fmtBytes(total)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Asks the content provider for the display name. It falls back to the URI's last path segment,
 * then to "file", when the cursor is null or empty, lacks the column, or holds a null value.
 */
@Throws(IOException::class)
private fun queryName(ctx: Context, uri: Uri): String {
    ctx.contentResolver.query(
        uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
    )?.use { c ->
        if (c.moveToFirst()) {
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (i >= 0) c.getString(i)?.let { return it }
        }
    }
    return uri.lastPathSegment ?: "file"
}

/**
 * Values under 1024 are shown in bytes. Larger values are divided by 1024 until they fall below
 * 1024 or reach the last unit. For example, 5,500,000 becomes 5371.09 KB, then 5.245 MB, printed
 * as "5.2 МБ" with the default locale's decimal separator.
 */
private fun fmtBytes(n: Long): String {
    if (n < 1024) return "$n Б"
    val units = arrayOf("КБ", "МБ", "ГБ", "ТБ")
    var v = n / 1024.0
    var i = 0
    // The index cap keeps very large values in TB instead of running past the array.
    while (v >= 1024 && i < units.size - 1) {
        v /= 1024
        i++
    }
    return "%.1f %s".format(v, units[i])
}

/**
 * Shows one dialog for each UpdateUi state, or none. Offer dialogs pass the offered version code
 * to Updater.skipVersion when the user skips. The error retry goes to onInstall when a manifest is
 * known and otherwise runs a new manual check; it is disabled while a transfer runs.
 */
@Composable
private fun UpdateDialogHost(
    ui: UpdateUi,
    transferActive: Boolean,
    onInstall: () -> Unit,
) {
    val ctx = LocalContext.current

    when (ui) {
        is UpdateUi.None -> Unit
        is UpdateUi.UpToDate -> {
            AlertDialog(
                onDismissRequest = { Updater.dismiss() },
                confirmButton = {
                    TextButton(onClick = { Updater.dismiss() }) { Text("Понятно") }
                },
                title = { Text("Обновления") },
                text = { Text("Установлена последняя версия.") },
            )
        }
        is UpdateUi.Available -> {
            UpdateOfferDialog(
                hard = ui.hard,
                transferActive = transferActive,
                title = "Доступно обновление ${ui.m.latestVersionName}",
                body = ui.m.releaseNotes.ifBlank {
                    "Готова новая версия приложения."
                },
                confirmText = "Обновить",
                onConfirm = onInstall,
                onSkip = {
                    Updater.skipVersion(ctx, ui.m.latestVersionCode)
                },
            )
        }
        is UpdateUi.ReadyToInstall -> {
            UpdateOfferDialog(
                hard = ui.hard,
                transferActive = transferActive,
                title = "Обновление готово",
                body = "Файл загружен и проверен. Установить сейчас?",
                confirmText = "Установить",
                onConfirm = onInstall,
                onSkip = { Updater.skipVersion(ctx, ui.m.latestVersionCode) },
            )
        }
        is UpdateUi.Downloading -> {
            UpdateProgressDialog(
                title = "Загрузка обновления…",
                read = ui.read,
                total = ui.total,
            )
        }
        is UpdateUi.Installing -> {
            // Installing has no known size, so the zero totals give an indeterminate bar; unlike
            // Downloading, this dialog can be closed.
            UpdateProgressDialog(
                title = "Установка…",
                read = 0L,
                total = 0L,
                onClose = { Updater.dismiss() },
            )
        }
        is UpdateUi.Error -> {
            UpdateErrorDialog(
                transferActive = transferActive,
                message = ui.message,
                canRetry = !transferActive,
                onRetry = {
                    if (ui.m != null) onInstall() else Updater.checkManual(ctx)
                },
            )
        }
    }
}

/**
 * For a hard update, back presses, outside taps and onDismissRequest do nothing, and there are no
 * Later or Skip buttons, so confirm is the only exit. While transferActive, even confirm is
 * disabled and a waiting note is shown.
 */
@Composable
private fun UpdateOfferDialog(
    hard: Boolean,
    transferActive: Boolean,
    title: String,
    body: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onSkip: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {
            if (!hard) Updater.dismiss()
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !transferActive,
            ) { Text(confirmText) }
        },
        dismissButton = if (!hard) {
            {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { Updater.dismiss() }) {
                        Text("Позже")
                    }
                    TextButton(onClick = onSkip) { Text("Пропустить") }
                }
            }
        } else {
            null
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (hard) {
                    Text(
                        "Обязательное обновление.",
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Text(body)
                if (transferActive) {
                    Text(
                        "Дождитесь окончания передачи файла.",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !hard,
            dismissOnClickOutside = !hard,
        ),
    )
}

/**
 * A positive total gives a determinate bar with byte counts; otherwise the bar is indeterminate.
 * Without onClose there is no button and back is ignored. With onClose, back closes the dialog,
 * but outside taps never do.
 */
@Composable
private fun UpdateProgressDialog(
    title: String,
    read: Long,
    total: Long,
    onClose: (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = { onClose?.invoke() },
        confirmButton = {},
        dismissButton = if (onClose != null) {
            {
                TextButton(onClick = onClose) { Text("Закрыть") }
            }
        } else {
            null
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (total > 0) {
                    LinearProgressIndicator(
                        progress = { read.toFloat() / total.toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "${fmtBytes(read)} / ${fmtBytes(total)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = onClose != null,
            dismissOnClickOutside = false,
        ),
    )
}

/**
 * Close, back and outside dismissal always call Updater.dismiss; only the retry button depends on
 * canRetry.
 */
@Composable
private fun UpdateErrorDialog(
    transferActive: Boolean,
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { Updater.dismiss() },
        confirmButton = {
            TextButton(
                onClick = onRetry,
                enabled = canRetry,
            ) { Text("Повторить") }
        },
        dismissButton = {
            TextButton(onClick = { Updater.dismiss() }) { Text("Закрыть") }
        },
        title = { Text("Обновление") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(message)
                if (transferActive) {
                    Text(
                        "Дождитесь окончания передачи файла.",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
    )
}
