/*
 * Decides whether a newer dev build exists and fetches it under strict checks. check reads the
 * version file and that folder's sums list and returns an Available entry. download re-validates
 * that entry against a signed copy of the same list before it fetches and hashes the APK and
 * renames it into place. All artifacts live in dir as update.apk and update.apk.part, and
 * rejections and hash mismatches delete both. Nothing here installs.
 */
package com.dalvitro.evomessenger.update

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Check/download/verify logic. All network access goes through [UpdateFetcher].
 */
class UpdateEngine(
    private val fetcher: UpdateFetcher,
    /** Directory for downloaded artifacts. */
    private val dir: File,
    private val publicKeyB64: String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9rNlbSeYsNnLV84krJYs+kdrZkJe3kS817YB2DYC0F3naFLjTgO9k/7OIa1jPX2WNjdsWuDN52l7vAPU4z2nRQ==",
    /** The version currently installed — the baseline for newer-than checks. */
    private val installedVersion: String = "0.0.0",
) {
    /** Fast path: decide whether anything newer exists, without downloading the APK. */
    fun check(baseUrl: String?, installedVersion: String): UpdateCheck {
        // A null or unusable base URL means updates are off, so the result is Disabled rather than
        // Failed.
        val base = UpdateUrl.base(baseUrl) ?: return UpdateCheck.Disabled
        val installed = DevVersion.parse(installedVersion) ?: return UpdateCheck.Failed

        // Text fetches are capped at SMALL, 16 × 1024 = 16,384 bytes, and the trimmed version text
        // also serves as the folder name in later URLs.
        val latestText = fetcher.text(UpdateUrl.versionUrl(base), SMALL)
            ?: return UpdateCheck.Failed
        val latest = DevVersion.parse(latestText.trim()) ?: return UpdateCheck.Failed

        // Equal versions count as up to date, so only a strictly greater latest version goes on to
        // the sums list.
        if (latest <= installed) return UpdateCheck.Latest

        // A real update is claimed — it must resolve to a listed APK newer than
        // the installed build.
        val sums = fetcher.text(UpdateUrl.sumsUrl(base, latestText.trim()), SMALL)
            ?: return UpdateCheck.Failed
        val apk = Sha256Sums.apk(sums) ?: return UpdateCheck.Failed
        if (!listIsNewer(apk, latestText.trim(), installed)) return UpdateCheck.Failed

        return UpdateCheck.Available(latestText.trim(), apk)
    }

    /** Download + verify the APK under [available]. Never installs. */
    fun download(baseUrl: String?, available: UpdateCheck.Available): DownloadResult {
        val base = UpdateUrl.base(baseUrl) ?: return DownloadResult.Failed
        val version = available.version
        DevVersion.parse(version) ?: return DownloadResult.Failed

        val target = File(dir, "update.apk")
        val partial = File(dir, "update.apk.part")
        try {
            dir.mkdirs()

            // 1. Pinned signed list.
            val sums = fetcher.text(UpdateUrl.sumsUrl(base, version), SMALL)
                ?: return DownloadResult.Failed
            // A missing sums list returns plain Failed, whereas a missing signature is a rejection
            // that also clears earlier artifacts.
            val sig = fetcher.text(UpdateUrl.sigUrl(base, version), SMALL)
                ?: return reject(RejectReason.NO_SIGNATURE, target, partial)

            // 2. Signature over the exact bytes that will drive the install.
            SignatureVerifier.verify(sums.toByteArray(Charsets.UTF_8), sig, publicKeyB64)
                ?.let { return reject(it, target, partial) }

            // 3. Only a list entry may be fetched by name, and it must equal
            //    the entry the checker resolved (no swapped file).
            val nameAndHash = Sha256Sums.apk(sums)
                ?: return reject(RejectReason.NOT_LISTED, target, partial)
            // Matching names ties this download to the APK the check resolved, while the hash used
            // below comes from the signed list, not from available.
            if (nameAndHash.name != available.apk.name) {
                return reject(RejectReason.NOT_LISTED, target, partial)
            }

            // 4. The listed version must be newer than the installed build.
            val installed = DevVersion.parse(installedVersion) ?: return DownloadResult.Failed
            // The baseline here is the constructor's installedVersion, which defaults to "0.0.0",
            // not the value passed to check.
            if (!listIsNewer(nameAndHash, version, installed)) {
                return reject(RejectReason.NOT_NEWER, target, partial)
            }

            // 5. Resume: an already-complete, correct target needs no fetch.
            if (target.isFile && sha256(target) == nameAndHash.sha256) {
                // An existing update.apk is reused only after the signed list has passed and its
                // SHA-256 equals the listed hash.
                return DownloadResult.Verified(version, target)
            }

            // Starting from an empty .part file keeps leftovers of an interrupted fetch out of the
            // hash.
            partial.delete()
            val fetched = fetcher.file(
                UpdateUrl.apkUrl(base, version, nameAndHash.name),
                partial,
                UpdateEngine.MAX_APK,
            )
            // A zero-length file counts as a failed fetch even if the fetcher reported success.
            if (!fetched || partial.length() == 0L) {
                partial.delete()
                return DownloadResult.Failed
            }

            // 6. Hash before any install is ever possible.
            if (sha256(partial) != nameAndHash.sha256) {
                partial.delete()
                target.delete()
                return DownloadResult.HashMismatch
            }

            // The old target is removed first so the rename never meets an existing file, and a
            // failed rename leaves no target at all.
            target.delete()
            if (!partial.renameTo(target)) {
                partial.delete()
                return DownloadResult.Failed
            }
            return DownloadResult.Verified(version, target)
        } catch (e: IOException) {
            // No partial file is ever installable.
            return DownloadResult.Failed
        } catch (e: SecurityException) {
            return DownloadResult.Failed
        }
    }

    /**
     * Monotonic rule: the listed APK must be strictly newer than the installed
     * build, and its encoded version must agree with the folder it came from.
     */
    private fun listIsNewer(apk: ApkEntry, folderVersion: String, installed: DevVersion): Boolean {
        // Takes the version encoded in the APK name; a name without one, or one that does not
        // parse, makes the entry not newer, and an unparseable folderVersion makes the equality
        // fail.
        val listed = Sha256Sums.nameVersion(apk.name)?.let { DevVersion.parse(it) } ?: return false
        return listed > installed && listed == DevVersion.parse(folderVersion)
    }

    /**
     * Shared exit for rejections: both files are deleted, so an older verified APK cannot outlive
     * a list that now fails its checks.
     */
    private fun reject(reason: RejectReason, target: File, partial: File): DownloadResult {
        partial.delete()
        target.delete() // an un-verifiable artifact must never linger
        return DownloadResult.Rejected(reason)
    }

    companion object {
        /** 300 MB cap on the APK download. */
        const val MAX_APK = 300L * 1024 * 1024
        const val SMALL = 16 * 1024

        @Throws(IOException::class)
        fun sha256(file: File): String = file.inputStream().use { sha256(it) }

        @Throws(IOException::class)
        fun sha256(input: InputStream): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads in 64 KiB chunks, so even a MAX_APK-sized file (314,572,800 bytes) is hashed
            // without being loaded whole.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, and the resulting
            // 64-character string is compared exactly with the listed sha256 text.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
