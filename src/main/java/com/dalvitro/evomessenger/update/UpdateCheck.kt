/*
 * Sealed, so a when over these four cases is exhaustive; only Available carries data.
 */
package com.dalvitro.evomessenger.update

// Outcome of an update check.
sealed interface UpdateCheck {
    data class Available(val version: String, val apk: ApkEntry) : UpdateCheck
    data object Latest : UpdateCheck
    data object Failed : UpdateCheck
    data object Disabled : UpdateCheck
}
