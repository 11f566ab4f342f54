package com.dalvitro.evomessenger.update

import kotlin.text.Regex

object Sha256Sums {
    // Digest accepted in either case and lowercased on ingest.
    private val LINE = Regex("^([0-9a-fA-F]{64})[ ]{1,2}\\*?([A-Za-z0-9._-]{1,100}\\.apk)$")

    // Version token at the end of the APK basename, e.g. `_1.2.3.apk` or `-1.2.3-dev.4.apk`.
    private val NAME_VERSION = Regex("[_-](\\d{1,6}\\.\\d{1,6}\\.\\d{1,6}(?:-dev\\.\\d{1,9})?)\\.apk$")

    /**
     * Reads the token at the end of the name, e.g. `app-1.2.3-dev.4.apk` gives `1.2.3-dev.4`.
     */
    fun nameVersion(name: String): String? = NAME_VERSION.find(name)?.groupValues?.get(1)

    // Exactly one well-formed APK line is required; none or several yield null.
    fun apk(text: String): ApkEntry? {
        val entries = text.lineSequence().map { it.trim() }
            .mapNotNull { LINE.matchEntire(it) }
            .map { ApkEntry(it.groupValues[2], it.groupValues[1].lowercase()) }
            .toList()
        // A repeated identical line counts twice, so it also yields null.
        return entries.singleOrNull()
    }
}
