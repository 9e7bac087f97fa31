@file:JvmName("UpdateBusKt")

package cc.velvalio.quicklykiwi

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
