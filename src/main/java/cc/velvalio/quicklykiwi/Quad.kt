package cc.velvalio.quicklykiwi

/// Кортеж из четырёх значений.

internal data class Quad(
    val title: String,
    val running: Boolean,
    val transferred: Long,
    val total: Long,
)
