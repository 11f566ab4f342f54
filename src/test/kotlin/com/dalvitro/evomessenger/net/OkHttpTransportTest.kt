package com.dalvitro.evomessenger.net

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OkHttpTransportTest {
    private val client = OkHttpClient()

    @Test fun sendsBodyAndHeadersAndReturnsEveryStatus() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(404).setBody("""{"error":"not_found"}"""))
            val http = OkHttpTransport(server.url("").toString().trimEnd('/'), client)
            val res = http.call(HttpRequest("POST", "/api/x", mapOf("Authorization" to "Bearer t"), """{"a":1}"""))
            assertEquals(404, res.status)
            assertEquals("""{"error":"not_found"}""", res.body)
            val sent = server.takeRequest()
            assertEquals("/api/x", sent.path)
            assertEquals("Bearer t", sent.getHeader("Authorization"))
            assertEquals("""{"a":1}""", sent.body.readUtf8())
        }
    }

    @Test fun binaryCallFillsBytesAndRawBodyGoesOut() = runBlocking {
        MockWebServer().use { server ->
            val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0)
            server.enqueue(MockResponse().setBody(Buffer().write(png)))
            val http = OkHttpTransport(server.url("").toString().trimEnd('/'), client)
            val res = http.call(HttpRequest("PUT", "/img", binary = true, bodyBytes = png))
            assertEquals(200, res.status)
            assertArrayEquals(png, res.bytes)
            assertArrayEquals(png, server.takeRequest().body.readByteArray())
        }
    }

    @Test(expected = IOException::class)
    fun transportFailureThrows(): Unit = runBlocking {
        val server = MockWebServer().apply { start() }
        val base = server.url("").toString().trimEnd('/')
        server.shutdown()
        OkHttpTransport(base, client).call(HttpRequest("GET", "/api/realms"))
    }
}
