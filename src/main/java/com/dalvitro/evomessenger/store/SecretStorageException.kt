package com.dalvitro.evomessenger.store

/**
 * 암호화/복호화에 실패했다.
 */
class SecretStorageException(message: String, cause: Throwable? = null) : Exception(message, cause)
