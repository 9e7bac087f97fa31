package cc.velvalio.quicklykiwi

/// Кортеж из четырёх значений.

internal data class Quad(val a: String, val b: Boolean, val c: Long, val d: Long)
