/*
 * Pins the pure rules the update engine relies on. DevVersion parses and orders versions.
 * Sha256Sums picks the single APK from a sums list and reads a version from its file name.
 * UpdateUrl accepts only a plain https base and builds the version, signature and APK URLs from
 * it.
 */
package com.dalvitro.evomessenger.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the update engine rests on: version order, the sums list, the URL checks. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 uppercase hex characters; the parser returns them lowercased.
     */
    private val hash = "AB".repeat(32)

    @Test fun devVersionsOrderByNumbersThenBuild() {
        // Parts compare as numbers, so 1.10.0 sorts after 1.2.4, and a dev build sorts after its
        // plain version. Sorting the reversed list must restore this order.
        val ordered = listOf("1.2.3", "1.2.3-dev.4", "1.2.4", "1.10.0", "2.0.0").map { DevVersion.parse(it)!! }
        assertEquals(ordered, ordered.reversed().sorted())
        // A plain version equals dev build 0, and surrounding spaces are trimmed.
        assertEquals(DevVersion.parse("1.2.3-dev.0"), DevVersion.parse(" 1.2.3 "))
        // Refused: an empty string, two parts, a prefix, other pre-release tags, a part too long
        // (1234567), and an empty build number.
        for (bad in listOf("", "1.2", "v1.2.3", "1.2.3-beta.1", "1234567.0.0", "1.2.3-dev.")) assertNull(bad, DevVersion.parse(bad))
    }

    @Test fun sumsListNamesExactlyOneApk() {
        val line = "$hash *app-1.2.3-dev.4.apk"
        // Comment lines and non-APK entries are skipped, and the binary marker * before the name
        // is accepted.
        assertEquals(ApkEntry("app-1.2.3-dev.4.apk", hash.lowercase()), Sha256Sums.apk("# list\n$line\n$hash  notes.txt\n"))
        // Two different APKs, a repeated line, or a hash one character short all give null.
        assertNull(Sha256Sums.apk("$line\n$hash  app-1.2.3-dev.4-arm64.apk"))
        assertNull(Sha256Sums.apk("$line\n$line"))
        assertNull(Sha256Sums.apk("${hash.drop(1)}  app-1.2.3.apk"))
        assertEquals("1.2.3-dev.4", Sha256Sums.nameVersion("app-1.2.3-dev.4.apk"))
        // The version follows the last '-' or '_' before the numbers; a name with no version gives
        // null.
        assertEquals("1.2.3", Sha256Sums.nameVersion("app_1.2.3.apk"))
        assertNull(Sha256Sums.nameVersion("app.apk"))
    }

    @Test fun updateBaseIsAnHttpsOriginPath() {
        // Spaces and the trailing slash are dropped, and the paths below are built from the
        // result.
        val base = UpdateUrl.base(" https://h:8443/repo/ ")!!
        assertEquals("https://h:8443/repo", base)
        assertEquals("https://h:8443/repo/dev/latest/VERSION", UpdateUrl.versionUrl(base))
        assertEquals("https://h:8443/repo/dev/1.2.3/sha256sums.txt.sig", UpdateUrl.sigUrl(base, "1.2.3"))
        assertEquals("https://h:8443/repo/dev/1.2.3/a-1.2.3.apk", UpdateUrl.apkUrl(base, "1.2.3", "a-1.2.3.apk"))
        // Refused: anything but https, a missing host, user info, a query, a fragment, and a
        // space, quote or backslash.
        val refused = listOf(null, "", "http://h/r", "https://", "https://:443/r", "https://u@h/r", "https://h/r?x", "https://h/r#x", "https://h/a b", "https://h/\"r", "https://h\\r")
        assertTrue(refused.all { UpdateUrl.base(it) == null })
    }
}
