/*
 * Holds the sign-in parameters read from the intent; only phone may be null.
 */
package ru.evmebex.core.tid.ui.customTabs

internal class TidCustomTabsUiData(
    val host: String,
    val clientId: String,
    val codeChallenge: String,
    val codeChallengeMethod: String,
    val redirectUri: String,
    val phone: String?
)
