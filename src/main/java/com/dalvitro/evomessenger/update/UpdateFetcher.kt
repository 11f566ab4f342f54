package com.dalvitro.evomessenger.update

import java.io.File

/**
 * Network access for the engine. Bytes returned are *untrusted* until the
 * engine verifies them.
 */
interface UpdateFetcher {
    /** GET [url] as UTF-8 text, refusing anything larger than [maxBytes]. */
    fun text(url: String, maxBytes: Int): String?

    /** GET [url] streamed to [dest], refusing more than [maxBytes]. */
    fun file(url: String, dest: File, maxBytes: Long): Boolean
}
