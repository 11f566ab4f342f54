package com.dalvitro.evomessenger.chat

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Counts bytes written, reporting the running total through [onWritten] after
 * every write. Any [IOException] is rethrown as [StorageWriteException].
 */
internal class CountingStorageStream(
    out: OutputStream,
    private val onWritten: (Long) -> Unit,
) : FilterOutputStream(out) {
    private var total = 0L
    override fun write(b: Int) = guard { out.write(b); advance(1) }
    /**
     * Passes the whole slice through in one call, unlike FilterOutputStream's default of writing
     * byte by byte.
     */
    override fun write(b: ByteArray, off: Int, len: Int) = guard { out.write(b, off, len); advance(len) }
    override fun close() = guard { super.close() }
    /**
     * onWritten receives the running total, not the increment. Bytes count only after the
     * underlying write returns.
     */
    private fun advance(n: Int) { total += n; onWritten(total) }
    private inline fun guard(block: () -> Unit) =
        try { block() } catch (e: IOException) { throw StorageWriteException() }
}
