/*
 * Fetches each listed room's messages newer than its last seen seq in parallel, the shared gate
 * capping fetches in flight, and returns one Result per room in input order.
 */
package com.dalvitro.evomessenger.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun ChatClient.catchUpRooms(
    rooms: List<String>,
    gate: Semaphore,
): List<Result<List<WireMessage>>> =
    coroutineScope {
        rooms.map { roomId ->
            async {
                gate.withPermit {
                    try {
                        Result.success(fetchSince(roomId))
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the scope tears down rather than recording a
                        // room failure.
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            }
        }.awaitAll()
    }
