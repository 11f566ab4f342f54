package com.dalvitro.evomessenger.net

import java.io.OutputStream

/**
 * HTTP transport seam.
 */
fun interface Http {
    suspend fun call(request: HttpRequest): HttpResponse

    /**
     * Fetches [request] as a binary call and writes the body to [sink].
     * A body larger than [maxBytes] throws [DownloadTooLarge] before the sink is
     * opened. A non-200 response returns its status and body without opening
     * the sink.
     */
    suspend fun download(request: HttpRequest, maxBytes: Long, sink: () -> OutputStream): HttpResponse {
        // The request is copied with binary = true so that the transport fills res.bytes.
        val res = call(HttpRequest(request.method, request.path, request.headers, request.body, binary = true))
        if (res.status != 200) return HttpResponse(res.status, res.body)
        // The cap is checked only after the whole body is already in memory, so it limits what
        // reaches the sink, not what is fetched.
        if (res.bytes.size > maxBytes) throw DownloadTooLarge()
        sink().use { it.write(res.bytes) }
        // On success the content exists only in the sink, and the returned body is empty.
        return HttpResponse(200, "")
    }
}
