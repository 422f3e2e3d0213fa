package ru.evmebex.core.tid.codeVerifier

import android.content.Context

/**
 * Keeps the code verifier of each redirect URI's auth session while the app is away at the
 * sign-in, so that the code can be exchanged when the callback comes back.
 */
class TidCodeVerifierStore(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    internal fun saveAuthSession(session: TidAuthSession) {
        preferences.edit().putString(session.authSessionRedirectUri, session.codeVerifier).apply()
    }

    /** Throws IllegalStateException when no session was started for redirectUri. */
    internal fun getAuthSession(redirectUri: String): TidAuthSession {
        val codeVerifier = checkNotNull(preferences.getString(redirectUri, null)) {
            "No T-ID auth session for $redirectUri"
        }
        return TidAuthSession(codeVerifier, redirectUri)
    }

    private companion object {
        const val PREFERENCES_NAME = "tid_code_verifier"
    }
}
