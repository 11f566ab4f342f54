package com.dalvitro.evomessenger.net

/** @param bytes raw body for binary calls (see [HttpRequest.binary]); empty otherwise. */
class HttpResponse(val status: Int, val body: String, val bytes: ByteArray = byteArrayOf()) {
    /**
     * Only the status is printed, so body and bytes stay out of logs.
     */
    override fun toString(): String = "HttpResponse($status)"
}
