package com.dalvitro.evomessenger.auth

/** An API error response, carrying its structured code and status. */
class ApiException(val code: ErrorCode, val status: Int) : Exception(code.code)
