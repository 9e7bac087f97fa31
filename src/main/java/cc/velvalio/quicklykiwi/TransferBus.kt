/*
 * Holds three process-wide StateFlows: the current transfer state, a receive that can be
 * restarted, and a deep-link code waiting for the UI. Writers replace values outright. Because
 * StateFlow skips equal consecutive values, setting an equal state twice notifies collectors once.
 */
package cc.velvalio.quicklykiwi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/// Лёгкий bridge между TransferService (foreground) и Compose-UI.

object TransferBus {
    private val _state = MutableStateFlow<TransferState>(TransferState.Idle)
    val state: StateFlow<TransferState> = _state

    private val _pending = MutableStateFlow<PendingReceive?>(null)
    val pending: StateFlow<PendingReceive?> = _pending

    private val _deepLink = MutableStateFlow<String?>(null)
    val deepLink: StateFlow<String?> = _deepLink

    fun set(s: TransferState) { _state.value = s }
    fun reset() { _state.value = TransferState.Idle }
    fun setPending(p: PendingReceive?) { _pending.value = p }
    fun clearPending() { _pending.value = null }
    fun setDeepLink(code: String?) { _deepLink.value = code }
}
