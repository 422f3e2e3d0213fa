/*
 * Carries an access token, its lifetime and optional ID and refresh tokens.
 */
package ru.evmebex.core.tid

data class TidTokenPayload(
    val accessToken: String,
    val expiresIn: Int,
    val idToken: String?,
    val refreshToken: String?,
)
