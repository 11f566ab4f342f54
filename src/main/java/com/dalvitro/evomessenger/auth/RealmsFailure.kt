package com.dalvitro.evomessenger.auth

/**
 * Why GET /api/realms didn't produce a usable realm list. There is no 401
 * arm: the endpoint is unauthenticated.
 */
enum class RealmsFailure {
    UNREACHABLE,
    TIMEOUT,
    SERVER_ERROR,
    /**
     * Any non-200 status below 500, including other 2xx codes.
     */
    REJECTED,
    MALFORMED,
}
