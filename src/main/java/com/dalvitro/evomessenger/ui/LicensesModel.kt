package com.dalvitro.evomessenger.ui

/**
 * Third-party libraries and their licenses for the licenses screen. Defined locally, no network.
 */
object LicensesModel {
    /**
     * Fixed by hand and not derived from the build, so update it whenever a third-party library is
     * added or removed.
     */
    val entries = listOf(
        Entry("AndroidX · Jetpack Compose · Material 3", "Apache-2.0"),
        Entry("AndroidX CameraX", "Apache-2.0"),
        Entry("Kotlin · kotlinx.coroutines · kotlinx.serialization", "Apache-2.0"),
        Entry("OkHttp", "Apache-2.0"),
        Entry("ZXing core", "Apache-2.0"),
        Entry("Firebase Cloud Messaging", "Apache-2.0"),
        Entry("Material Symbols icons", "Apache-2.0"),
    )
    data class Entry(val name: String, val license: String)
}
