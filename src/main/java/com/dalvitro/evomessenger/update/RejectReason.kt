/*
 * Refusal reasons; SignatureVerifier.verify yields only MALFORMED_SIGNATURE or BAD_SIGNATURE.
 */
package com.dalvitro.evomessenger.update

enum class RejectReason { NO_SIGNATURE, MALFORMED_SIGNATURE, BAD_SIGNATURE, NOT_NEWER, NOT_LISTED }
