/*
 * Checks how SessionManager reacts to 401 replies from a MockWebServer. Its tokens live in an
 * in-memory KeyValueStore behind a real TokenStore. session() builds the manager over
 * OkHttpTransport and adopts a first token pair. The test queues the server's replies ahead of
 * time, and MockWebServer serves them in order.
 */
package com.dalvitro.evomessenger.auth

import com.dalvitro.evomessenger.net.OkHttpTransport
import com.dalvitro.evomessenger.store.KeyValueStore
import com.dalvitro.evomessenger.store.TokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    /** An in-memory store for the session. */
    private class MapStore : KeyValueStore {
        /**
         * A plain HashMap, so put merges its values over any earlier ones and remove ignores keys
         * that are absent.
         */
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(values: Map<String, String>) { map.putAll(values) }
        override fun remove(keys: Set<String>) { keys.forEach(map::remove) }
    }

    /**
     * Builds the token JSON with an access expiry far in the future, so the adopted token is not
     * already expired when the first request goes out.
     */
    private fun tokens(access: String, refresh: String) =
        """{"accessToken":"$access","accessExpiresAt":"2999-01-01T00:00:00Z","refreshToken":"$refresh","userId":"u1","realm":"personal"}"""

    private fun session(server: MockWebServer): SessionManager {
        // server.url("") ends in a slash, so trimming it gives a base URL that joins with paths
        // such as "/api/rooms" without a doubled slash.
        val s = SessionManager(OkHttpTransport(server.url("").toString().trimEnd('/'), OkHttpClient()), TokenStore(MapStore()))
        assertEquals(true, s.adopt(wireJson.decodeFromString(TokenResponse.serializer(), tokens("a1", "r1"))))
        return s
    }

    @Test fun aSecond401SignsOut() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setBody(tokens("a2", "r2")))
            server.enqueue(MockResponse().setResponseCode(401))
            val s = session(server)
            // The request must throw SignedOut, because reaching error() fails the test. After
            // that, signedIn must read false.
            try {
                s.request("GET", "/api/rooms")
                error("expected SignedOut")
            } catch (_: SignedOut) {
            }
            assertFalse(s.signedIn.value)
        }
    }
}
