/*
 * Turns TidCustomTabsUiData into the Uri that the Custom Tabs screen opens, passing every field,
 * phone even when null, to TidApi.buildWebAuthStartUrl and parsing the string it returns.
 */
package ru.evmebex.core.tid.ui.customTabs

import android.net.Uri
import ru.evmebex.core.tid.api.TidApi

internal class TidCustomTabsAuthPresenter {
    fun buildCustomTabsAuthStartUri(uiData: TidCustomTabsUiData): Uri {
        return Uri.parse(
            TidApi.buildWebAuthStartUrl(
                host = uiData.host,
                clientId = uiData.clientId,
                codeChallenge = uiData.codeChallenge,
                codeChallengeMethod = uiData.codeChallengeMethod,
                redirectUri = uiData.redirectUri,
                phone = uiData.phone
            )
        )
    }
}
