package com.dalvitro.evomessenger.ui

/**
 * State of the account photo row. Idle is the resting row; Preview holds picked image bytes not yet
 * uploaded; Uploading and Removing are a request in flight.
 */
sealed interface PhotoPhase {
    data object Idle : PhotoPhase
    /**
     * This is not a data class, so equality is by instance, and toString keeps the image bytes out
     * of logs.
     */
    class Preview(val bytes: ByteArray) : PhotoPhase {
        override fun toString(): String = "Preview()"
    }
    data object Uploading : PhotoPhase
    data object Removing : PhotoPhase
}
