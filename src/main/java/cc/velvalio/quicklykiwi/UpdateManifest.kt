package cc.velvalio.quicklykiwi

/**
 * 发布清单的内存表示。
 * schemaVersion 严格 =1 时才接受。
 */
data class UpdateManifest(
    val schemaVersion: Int,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val apkUrl: String,
    val apkSha256: String,   // 64 位十六进制
    val apkSizeBytes: Long,
    val releaseNotes: String,
)
