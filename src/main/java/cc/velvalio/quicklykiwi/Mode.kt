package cc.velvalio.quicklykiwi

/// Режим: отправка или приём.

internal enum class Mode {
    /**
     * Send and Receive are the only two modes.
     */
    Send,
    Receive,
}
