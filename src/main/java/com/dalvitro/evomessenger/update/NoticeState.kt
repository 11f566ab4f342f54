package com.dalvitro.evomessenger.update

/** Result of a check for an update notice. */
sealed interface NoticeState {
    /** This build is the newest. */
    data object Latest : NoticeState
    /** A newer build [label] exists; [key] identifies the notice. */
    data class Available(val key: String, val label: String?) : NoticeState
    /** The check itself failed. */
    data object Failed : NoticeState
}
