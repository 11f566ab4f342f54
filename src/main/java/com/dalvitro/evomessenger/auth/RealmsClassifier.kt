package com.dalvitro.evomessenger.auth

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Maps a GET /api/realms response or transport failure to a [RealmsResult].
 * The endpoint is unauthenticated, so there is no signed-out outcome here.
 */
object RealmsClassifier {
    fun fromResponse(status: Int, body: String): RealmsResult =
        when {
            // Tested first, so any status from 500 up is SERVER_ERROR; every other non-200,
            // including other 2xx codes, is REJECTED.
            status >= 500 -> RealmsResult.Failed(RealmsFailure.SERVER_ERROR)
            status != 200 -> RealmsResult.Failed(RealmsFailure.REJECTED)
            else ->
                try {
                    val realms = wireJson.decodeFromString(ListSerializer(Realm.serializer()), body)
                    // An empty array is a success, reported as Empty.
                    if (realms.isEmpty()) RealmsResult.Empty else RealmsResult.Loaded(realms)
                } catch (_: SerializationException) {
                    RealmsResult.Failed(RealmsFailure.MALFORMED)
                } catch (_: IllegalArgumentException) {
                    RealmsResult.Failed(RealmsFailure.MALFORMED)
                }
        }

    /**
     * Timeouts and interrupted I/O map to TIMEOUT; any other I/O failure
     * maps to UNREACHABLE.
     */
    fun fromException(e: IOException): RealmsResult =
        RealmsResult.Failed(
            when (e) {
                is SocketTimeoutException, is InterruptedIOException -> RealmsFailure.TIMEOUT
                else -> RealmsFailure.UNREACHABLE
            },
        )
}
