package com.dalvitro.evomessenger.net

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The [Http] seam over OkHttp: the URL is [baseUrl] + path. Every status comes back as a
 * response; only a transport failure throws (IOException). The call runs on OkHttp's threads and
 * is cancelled with the calling coroutine.
 */
class OkHttpTransport(private val baseUrl: String, private val client: OkHttpClient) : Http {

    override suspend fun call(request: HttpRequest): HttpResponse {
        val builder = Request.Builder().url(baseUrl + request.path)
        request.headers.forEach { (k, v) -> builder.header(k, v) }
        builder.method(request.method, bodyOf(request))
        val call = client.newCall(builder.build())
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    val res = try {
                        response.use {
                            val body = it.body ?: return@use HttpResponse(it.code, "")
                            // A binary call keeps the raw bytes; a text call decodes the body.
                            if (request.binary) HttpResponse(it.code, "", body.bytes())
                            else HttpResponse(it.code, body.string())
                        }
                    } catch (e: IOException) {
                        cont.resumeWithException(e)
                        return
                    }
                    cont.resume(res)
                }
            })
        }
    }

    /** Raw bytes, else a JSON string; POST/PUT/PATCH without either still need an (empty) body. */
    private fun bodyOf(request: HttpRequest): RequestBody? = when {
        request.bodyBytes != null -> request.bodyBytes.toRequestBody()
        request.body != null -> request.body.toRequestBody(JSON)
        request.method in BODY_METHODS -> ByteArray(0).toRequestBody()
        else -> null
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val BODY_METHODS = setOf("POST", "PUT", "PATCH")
    }
}
