package com.dalvitro.evomessenger.update

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

// Transport for the release channel: no HTTPS-to-HTTP redirects, bounded timeouts
// and reads, and the final URL is re-checked to be https.
class OkHttpFetcher(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followSslRedirects(false)
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()
) : UpdateFetcher {

    // Bounded streaming read: an oversized feed fails closed.
    override fun text(url: String, maxBytes: Int): String? = runCatching {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful || !resp.request.url.isHttps) return null
            val body = resp.body ?: return null
            val src = body.source()
            // Buffers up to one byte past the cap; a shorter body just stops at end of stream.
            src.request(maxBytes.toLong() + 1)
            // More than maxBytes buffered means the body is oversized, e.g. cap 1024 with 1025
            // bytes buffered returns null.
            if (src.buffer.size > maxBytes) return null
            src.buffer.readUtf8()
        }
    }.getOrNull()

    // Bounded streaming download to dest over https only; an empty body counts as failure.
    override fun file(url: String, dest: File, maxBytes: Long): Boolean = runCatching {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful || !resp.request.url.isHttps) return false
            var total = 0L
            val body = resp.body ?: return false
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Checked before writing, so the chunk that crosses the cap is never
                        // written to dest.
                        if (total > maxBytes) return false
                        out.write(buf, 0, n)
                    }
                }
            }
            // A successful https response with zero bytes still returns false.
            total > 0
        }
    }.getOrDefault(false)
}
