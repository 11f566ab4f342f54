/*
 * Holds an APK name paired with its SHA-256 string; data-class equality compares both fields.
 */
package com.dalvitro.evomessenger.update

data class ApkEntry(val name: String, val sha256: String)
