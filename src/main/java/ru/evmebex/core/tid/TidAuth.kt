package ru.evmebex.core.tid

import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.evmebex.core.tid.codeVerifier.TidAuthSession
import ru.evmebex.core.tid.codeVerifier.TidCodeVerifierStore
import ru.evmebex.core.tid.codeVerifier.TidCodeVerifierUtil
import ru.evmebex.core.tid.ui.customTabs.TidCustomTabsAuthActivity

/**
 * T-ID sign-in with PKCE: in the T-Bank app when it is installed, otherwise on the web surface.
 * Each flow starts with a fresh code verifier, saved for redirectUri before its challenge leaves.
 */
class TidAuth(
    private val context: Context,
    private val clientId: String,
    private val redirectUri: String,
    private val host: String,
    private val domains: List<String>,
) {

    companion object {
        /** Link domains on which the T-Bank app takes sign-in requests. */
        val tBankAppDefaultDomains: List<String> = listOf("www.tbank.ru", "www.tinkoff.ru")

        private const val APP_AUTH_PATH = "tid/auth"

        /** A link on a domain no app claims: whoever opens it is a browser. */
        private const val BROWSER_PROBE_URL = "https://example.org"
    }

    fun isTBankAppAuthAvailable(): Boolean = findTBankAppLink() != null

    /** Opens the app sign-in link in the T-Bank app; the app returns to callbackUrl. */
    fun createTBankAppAuthIntent(callbackUrl: Uri): Intent {
        val (link, appPackage) = checkNotNull(findTBankAppLink()) { "T-Bank app sign-in is not available" }
        val uri = link.buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("callback_url", callbackUrl.toString())
            .appendQueryParameter("code_challenge", startAuthSession())
            .appendQueryParameter("code_challenge_method", TidCodeVerifierUtil.getCodeVerifierChallengeMethod())
            .build()
        return Intent(Intent.ACTION_VIEW, uri).setPackage(appPackage)
    }

    /** The intent for the web surface; TidAppLinkUtil.parseTidCustomTabsUiData reads it back. */
    @Suppress("UNUSED_PARAMETER")
    fun createTidWebAuthIntent(mode: TidWebMode): Intent =
        Intent(context, TidCustomTabsAuthActivity::class.java)
            .putExtra(TidAppLinkUtil.EXTRA_HOST, host)
            .putExtra(TidAppLinkUtil.EXTRA_CLIENT_ID, clientId)
            .putExtra(TidAppLinkUtil.EXTRA_CODE_CHALLENGE, startAuthSession())
            .putExtra(TidAppLinkUtil.EXTRA_CODE_CHALLENGE_METHOD, TidCodeVerifierUtil.getCodeVerifierChallengeMethod())
            .putExtra(TidAppLinkUtil.EXTRA_REDIRECT_URI, redirectUri)

    /** The outcome a callback URI carries. */
    fun getStatusCode(uri: Uri): TidStatusCode = when {
        uri.getQueryParameter(TidAppLinkUtil.STATUS_PARAM) == TidAppLinkUtil.STATUS_CANCELLED_BY_USER ->
            TidStatusCode.CANCELLED_BY_USER
        !uri.getQueryParameter("code").isNullOrBlank() -> TidStatusCode.SUCCESS
        else -> TidStatusCode.FAILED
    }

    /** Saves a new code verifier for redirectUri and returns its challenge. */
    private fun startAuthSession(): String {
        val codeVerifier = TidCodeVerifierUtil.generateRandomCodeVerifier()
        TidCodeVerifierStore(context).saveAuthSession(TidAuthSession(codeVerifier, redirectUri))
        return TidCodeVerifierUtil.deriveCodeVerifierChallenge(codeVerifier)
    }

    /** The app sign-in link on the first domain that an installed app other than a browser opens. */
    private fun findTBankAppLink(): Pair<Uri, String>? {
        val browsers = viewHandlers(Uri.parse(BROWSER_PROBE_URL))
        for (domain in domains) {
            val link = Uri.Builder().scheme("https").authority(domain).path(APP_AUTH_PATH).build()
            val app = viewHandlers(link).firstOrNull { it !in browsers } ?: continue
            return link to app
        }
        return null
    }

    private fun viewHandlers(uri: Uri): Set<String> =
        context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE), 0)
            .mapTo(LinkedHashSet()) { it.activityInfo.packageName }
}
