package com.dalvitro.evomessenger.update

/**
 * EvoMessenger dev-track version `major.minor.patch[-dev.build]`, ordered by major, minor, patch,
 * then build.
 */
data class DevVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: Int,
) : Comparable<DevVersion> {
    /**
     * A missing build parses as 0, so 1.2.3 equals 1.2.3-dev.0 and sorts before 1.2.3-dev.4.
     */
    override fun compareTo(other: DevVersion): Int =
        compareValuesBy(this, other, DevVersion::major, DevVersion::minor, DevVersion::patch, DevVersion::build)

    companion object {
        // Groups: 1=major 2=minor 3=patch 4=dev build (absent ⇒ build 0).
        private val FORMAT = Regex("""^(\d{1,6})\.(\d{1,6})\.(\d{1,6})(?:-dev\.(\d{1,9}))?$""")

        /**
         * Parses a version string; `null` for anything malformed (missing parts, words, a
         * non-`dev` prerelease, empty, or over-long numbers that could overflow).
         */
        fun parse(text: String?): DevVersion? {
            text ?: return null
            // Surrounding whitespace is trimmed before matching, so " 1.2.3 " parses.
            val m = FORMAT.matchEntire(text.trim()) ?: return null
            val (major, minor, patch, build) = m.destructured
            return DevVersion(major.toInt(), minor.toInt(), patch.toInt(), build.ifEmpty { "0" }.toInt())
        }
    }
}
