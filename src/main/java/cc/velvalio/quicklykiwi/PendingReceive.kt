package cc.velvalio.quicklykiwi

import android.net.Uri

/// Параметры незавершённого приёма.

data class PendingReceive(val code: String, val uri: Uri, val name: String)
