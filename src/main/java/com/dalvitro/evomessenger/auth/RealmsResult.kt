package com.dalvitro.evomessenger.auth

/**
 * One GET /api/realms attempt's classified outcome. `Empty` is a success
 * (HTTP 200, an empty JSON array), not a failure.
 */
sealed interface RealmsResult {
    /**
     * RealmsClassifier builds Loaded only from a non-empty list.
     */
    data class Loaded(val realms: List<Realm>) : RealmsResult

    data object Empty : RealmsResult

    data class Failed(val reason: RealmsFailure) : RealmsResult
}
