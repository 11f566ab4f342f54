package com.dalvitro.evomessenger.net

/**
 * Request value shape passed to the [Http] seam.
 *
 * @param binary the call site needs the body as [HttpResponse.bytes].
 * @param bodyBytes raw request body.
 */
class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val binary: Boolean = false,
    val bodyBytes: ByteArray? = null,
) {
    /**
     * Path, headers and bodies are left out so that logging a request never prints them.
     */
    override fun toString(): String = "HttpRequest($method)" // no headers/body in logs
}
