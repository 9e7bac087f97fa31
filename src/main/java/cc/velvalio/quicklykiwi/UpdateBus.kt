/*
 * Keeps one process-wide update state, starting at UpdateUi.None, readable only through the
 * StateFlow.
 */
package cc.velvalio.quicklykiwi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 进程内的更新状态单例。 */
object UpdateBus {
    private val _state = MutableStateFlow<UpdateUi>(UpdateUi.None)
    val state: StateFlow<UpdateUi> = _state

    fun set(s: UpdateUi) { _state.value = s }
}
