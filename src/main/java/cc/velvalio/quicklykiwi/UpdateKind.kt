package cc.velvalio.quicklykiwi

/** 更新判定结果。 */
enum class UpdateKind { NONE, SOFT, HARD }
