/*
 * Keeps one process-wide update state in a StateFlow starting at None, written through set and
 * observed via state; two extensions read the hard flag and manifest carried by five UpdateUi
 * cases, giving false or null otherwise.
 */
package cc.velvalio.quicklykiwi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 进程内的更新状态单例。 */
object UpdateBus {
    private val _state = MutableStateFlow<UpdateUi>(UpdateUi.None)
    val state: StateFlow<UpdateUi> = _state

    /**
     * StateFlow does not re-emit a value equal to the current one.
     */
    fun set(s: UpdateUi) { _state.value = s }
}

/** 该状态是否属于强更。 */
val UpdateUi.hard: Boolean
    get() = when (this) {
        is UpdateUi.Available -> hard
        is UpdateUi.Downloading -> hard
        is UpdateUi.ReadyToInstall -> hard
        is UpdateUi.Installing -> hard
        is UpdateUi.Error -> hard
        else -> false
    }

/** 该状态携带的 manifest（如有）。 */
val UpdateUi.manifest: UpdateManifest?
    get() = when (this) {
        is UpdateUi.Available -> m
        is UpdateUi.Downloading -> m
        is UpdateUi.ReadyToInstall -> m
        is UpdateUi.Installing -> m
        is UpdateUi.Error -> m
        else -> null
    }
