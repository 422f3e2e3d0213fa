/*
 * Holds a code verifier together with its auth session redirect URI.
 */
package ru.evmebex.core.tid.codeVerifier

internal data class TidAuthSession(
    val codeVerifier: String,
    val authSessionRedirectUri: String,
)
