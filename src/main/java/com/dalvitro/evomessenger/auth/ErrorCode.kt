/*
 * Turns a server error body into one of these constants: parse decodes the text into ErrorBody,
 * takes its error string and matches it against each constant's code, so unrecognised responses
 * still yield a usable value.
 */
package com.dalvitro.evomessenger.auth

/**
 * The error codes a server error response carries in its `error` field.
 */
enum class ErrorCode(val code: String) {
    INVALID_REQUEST("invalid_request"),
    MESSAGE_TOO_LARGE("message_too_large"),
    UNAUTHENTICATED("unauthenticated"),
    NOT_FOUND("not_found"),
    UNKNOWN_REALM("unknown_realm"),
    SESSION_NOT_FOUND("session_not_found"),
    ROOM_NOT_FOUND("room_not_found"),
    USER_NOT_FOUND("user_not_found"),
    LLM_KEY_UNAVAILABLE("llm_key_unavailable"),
    REQUEST_NOT_FOUND("request_not_found"),
    QR_INVALID("qr_invalid"),
    ALREADY_FRIENDS("already_friends"),
    PHONE_TAKEN("phone_taken"),
    GROUP_FULL("group_full"),
    RATE_LIMITED("rate_limited"),
    FILE_TOO_LARGE("file_too_large"),
    FILE_TYPE_BLOCKED("file_type_blocked"),
    IMAGE_DIMENSIONS_EXCEEDED("image_dimensions_exceeded"),
    IMAGE_UNREADABLE("image_unreadable"),
    STORAGE_FULL("storage_full"),
    ALIAS_INVALID("alias_invalid"),
    ALIAS_LOCKED("alias_locked"),
    IDP_UNAVAILABLE("idp_unavailable"),
    INTERNAL_ERROR("internal_error");

    companion object {
        /** Parse a `{ "error": "<code>" }` body; unknown/absent → [INTERNAL_ERROR]. */
        fun parse(body: String): ErrorCode {
            val code = try {
                wireJson.decodeFromString(ErrorBody.serializer(), body).error
            } catch (e: Exception) {
                null
            }
            // A null or unmatched code finds no constant, so {"error":"rate_limited"} gives
            // RATE_LIMITED while {"error":"teapot"} or an empty body gives INTERNAL_ERROR.
            return entries.firstOrNull { it.code == code } ?: INTERNAL_ERROR
        }
    }
}
