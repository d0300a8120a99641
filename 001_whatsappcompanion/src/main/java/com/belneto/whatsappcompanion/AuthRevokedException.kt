package com.belneto.whatsappcompanion

/**
 * The server revoked this session (HTTP 401 with `X-Auth-Revoked: 1` or reason
 * `signed_in_elsewhere`); pollers sign out on it.
 */
class AuthRevokedException(message: String) : Exception(message)
