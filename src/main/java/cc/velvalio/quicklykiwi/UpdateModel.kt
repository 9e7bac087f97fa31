/*
 * Decides whether an installed version needs no, soft or hard update against a manifest, and
 * validates the manifest's fields and download URL against an expected host.
 */
package cc.velvalio.quicklykiwi

import java.net.URI

private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

/**
 * 判定更新种类，判定顺序：
 *  1. installed ≥ latestVersionCode → NONE（已是最新或更新，永远优先）
 *  2. installed < min(minSupportedVersionCode, latestVersionCode) → HARD（低于最低支持，强更）
 *  3. skippedVersionCode == latestVersionCode → NONE（该版本已跳过，仅软更时生效）
 *  4. 否则 → SOFT
 */
fun decideUpdate(installed: Long, m: UpdateManifest, skippedVersionCode: Long): UpdateKind {
    val latest = m.latestVersionCode.toLong()
    if (installed >= latest) return UpdateKind.NONE
    // Clamping to latest means a minimum above latest can't demand an unreachable version: min 12,
    // latest 10, installed 9 gives 10, so HARD.
    val minSupported = minOf(m.minSupportedVersionCode, m.latestVersionCode).toLong()
    if (installed < minSupported) return UpdateKind.HARD
    if (skippedVersionCode == latest) return UpdateKind.NONE
    return UpdateKind.SOFT
}

/**
 * 校验 manifest 是否可用：schema、版本号、大小、SHA-256 格式，
 * 以及 apkUrl 必须是 https 且主机与 [expectedHost] 一致（忽略大小写）。
 */
fun UpdateManifest.isValid(expectedHost: String): Boolean {
    if (schemaVersion != 1) return false
    if (latestVersionCode <= 0) return false
    if (minSupportedVersionCode < 0) return false
    if (apkSizeBytes <= 0) return false
    if (latestVersionName.isBlank()) return false
    if (!SHA256_HEX.matches(apkSha256)) return false
    // A malformed URL string rejects the manifest instead of throwing.
    val uri = try { URI(apkUrl) } catch (e: Exception) { return false }
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    // A URI without a host yields null here, which never equals the expected host.
    if (!expectedHost.equals(uri.host, ignoreCase = true)) return false
    return true
}
