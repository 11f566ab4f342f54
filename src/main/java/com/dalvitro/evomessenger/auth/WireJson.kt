package com.dalvitro.evomessenger.auth

import kotlinx.serialization.json.Json

/**
 * The JSON codec of every server call and WebSocket frame. Unknown keys are skipped so a newer
 * server can add fields; defaults are not encoded, so an unset optional field stays off the wire.
 */
val wireJson: Json = Json { ignoreUnknownKeys = true }
