package cc.velvalio.quicklykiwi

/** What the update UI is currently showing. Only one state is ever active. */
sealed interface UpdateUi {
    /**
     * None is kept apart from UpToDate.
     */
    data object None : UpdateUi
    data object UpToDate : UpdateUi
    /** A release is available. */
    data class Available(val m: UpdateManifest, val hard: Boolean) : UpdateUi
    /**
     * Each progress update is a new state that carries the manifest and hard flag along with read
     * and total.
     */
    data class Downloading(val m: UpdateManifest, val hard: Boolean, val read: Long, val total: Long) : UpdateUi
    /** The update is ready to go through [Installing]. */
    data class ReadyToInstall(val m: UpdateManifest, val hard: Boolean) : UpdateUi
    data class Installing(val m: UpdateManifest, val hard: Boolean) : UpdateUi
    /** [m] is null when no manifest is known. */
    data class Error(val m: UpdateManifest?, val hard: Boolean, val message: String) : UpdateUi
}
