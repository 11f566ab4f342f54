package com.dalvitro.evomessenger.update

/**
 * Builds dev-channel update URLs from the settings base URL. The URLs are assembled from the base
 * on the app, never taken whole from the server.
 *
 * The base must be an HTTPS origin *path*: no whitespace, quotes, backslashes, query, fragment or
 * userinfo, and a non-empty host.
 */
object UpdateUrl {
    private const val LATEST = "/dev/latest/"

    fun base(raw: String?): String? {
        val s = raw?.trim() ?: return null
        val b = s.trimEnd('/')
        if (b.isEmpty()) return null
        if (b.any { it.isWhitespace() || it == '"' || it == '\\' || it == '?' || it == '#' }) return null
        if (!b.startsWith("https://", ignoreCase = true)) return null
        // The authority is the text up to the first '/'. "h:8443" passes, while ":443" and "u@h"
        // are rejected.
        val authority = b.substring("https://".length).substringBefore('/')
        if (authority.isEmpty() || authority.startsWith(':') || authority.contains('@')) return null
        return b
    }

    fun versionUrl(base: String): String = base + LATEST + "VERSION"

    fun sumsUrl(
        base: String,
        version: String,
    ): String = base + "/dev/$version/sha256sums.txt"

    fun sigUrl(
        base: String,
        version: String,
    ): String = base + "/dev/$version/sha256sums.txt.sig"

    fun apkUrl(
        base: String,
        version: String,
        name: String,
    ): String = base + "/dev/$version/$name"
}
