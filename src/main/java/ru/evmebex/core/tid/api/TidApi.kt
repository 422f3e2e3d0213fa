/*
 * Builds the start URL of the web sign-in. The path comes from the host, then the OAuth 2
 * authorization-code query with PKCE.
 */
package ru.evmebex.core.tid.api

import android.net.Uri

internal object TidApi {

    private const val AUTHORIZE_PATH = "auth/authorize"

    /** The OAuth 2 authorization-code request with PKCE on host; the phone only when given. */
    @Suppress("LongParameterList")
    fun buildWebAuthStartUrl(
        host: String,
        clientId: String,
        codeChallenge: String,
        codeChallengeMethod: String,
        redirectUri: String,
        phone: String?,
    ): String = Uri.parse(host).buildUpon()
        .appendEncodedPath(AUTHORIZE_PATH)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", redirectUri)
        .appendQueryParameter("code_challenge", codeChallenge)
        .appendQueryParameter("code_challenge_method", codeChallengeMethod)
        .apply { if (phone != null) appendQueryParameter("phone", phone) }
        .build()
        .toString()
}
