package ru.evmebex.core.tid

import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.evmebex.core.tid.ui.customTabs.TidCustomTabsUiData

/**
 * Reads the web surface's start intent and makes the intent that returns a cancellation to the
 * redirect URI.
 */
internal class TidAppLinkUtil(@Suppress("UNUSED_PARAMETER") context: Context) {

    companion object {
        const val EXTRA_HOST = "tid_host"
        const val EXTRA_CLIENT_ID = "tid_client_id"
        const val EXTRA_CODE_CHALLENGE = "tid_code_challenge"
        const val EXTRA_CODE_CHALLENGE_METHOD = "tid_code_challenge_method"
        const val EXTRA_REDIRECT_URI = "tid_redirect_uri"
        const val EXTRA_PHONE = "tid_phone"

        /** Query parameter with which a callback says how the sign-in ended. */
        const val STATUS_PARAM = "tid_status"
        const val STATUS_CANCELLED_BY_USER = "cancelled_by_user"
    }

    fun parseTidCustomTabsUiData(intent: Intent): TidCustomTabsUiData = TidCustomTabsUiData(
        host = intent.requireStringExtra(EXTRA_HOST),
        clientId = intent.requireStringExtra(EXTRA_CLIENT_ID),
        codeChallenge = intent.requireStringExtra(EXTRA_CODE_CHALLENGE),
        codeChallengeMethod = intent.requireStringExtra(EXTRA_CODE_CHALLENGE_METHOD),
        redirectUri = intent.requireStringExtra(EXTRA_REDIRECT_URI),
        phone = intent.getStringExtra(EXTRA_PHONE),
    )

    /** A VIEW intent of the redirect URI marked as cancelled by the user. */
    fun createBackAppCancelIntent(redirectUri: String): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse(redirectUri).buildUpon().appendQueryParameter(STATUS_PARAM, STATUS_CANCELLED_BY_USER).build()
    )

    private fun Intent.requireStringExtra(name: String): String =
        requireNotNull(getStringExtra(name)) { "T-ID web auth intent lacks $name" }
}
