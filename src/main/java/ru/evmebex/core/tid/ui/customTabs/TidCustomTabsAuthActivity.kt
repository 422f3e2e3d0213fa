/*
 * Runs a short-lived screen that opens a web sign-in page in Custom Tabs and then closes itself.
 * onCreate reads the launch intent into TidCustomTabsUiData through TidAppLinkUtil, picks a
 * package that offers the Custom Tabs service and asks TidCustomTabsAuthPresenter for the start
 * URI. Each path ends in finish(), either after the tab starts or after a cancellation intent for
 * redirectUri is sent back into this app.
 */
package ru.evmebex.core.tid.ui.customTabs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import ru.evmebex.core.tid.TidAppLinkUtil

internal class TidCustomTabsAuthActivity : Activity() {

    private val presenter by lazy {
        TidCustomTabsAuthPresenter()
    }
    /**
     * Lazy, so TidAppLinkUtil gets this Activity as its Context only when onCreate first needs it.
     */
    private val appLinkUtil by lazy {
        TidAppLinkUtil(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiData = appLinkUtil.parseTidCustomTabsUiData(intent)
        val customTabsPackages = getCustomTabsPackages()
        // Picks one package from the candidates, or null when none of those it checks offers the
        // service; null goes straight to cancellation.
        val preferredPackage = CustomTabsClient.getPackageName(this, customTabsPackages)
        if (preferredPackage == null) {
            finishWithCancellation(uiData.redirectUri)
            return
        }

        val authUri = presenter.buildCustomTabsAuthStartUri(uiData)
        launchCustomTabs(authUri, preferredPackage, uiData.redirectUri)
    }

    private fun launchCustomTabs(authUri: Uri, customTabsPackage: String, redirectUri: String) {
        // Pinning the intent to the chosen package keeps another browser from handling the launch,
        // and sending to an external default handler is switched on.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setSendToExternalDefaultHandlerEnabled(true)
            .build()
            .apply {
                intent.setPackage(customTabsPackage)
            }
        try {
            customTabsIntent.launchUrl(this, authUri)
            finish()
        } catch (exception: ActivityNotFoundException) {
            Log.e("T-ID", "error when trying to launch Custom Tabs", exception)
            finishWithCancellation(redirectUri)
        }
    }

    private fun getCustomTabsPackages(): List<String> {
        // Lists packages exposing the Custom Tabs service action; mapNotNull drops entries without
        // serviceInfo and distinct removes a package found twice.
        return packageManager.queryIntentServices(
            Intent("android.support.customtabs.action.CustomTabsService"),
            0
        )
            .mapNotNull { resolveInfo ->
                resolveInfo.serviceInfo?.packageName
            }
            .distinct()
    }

    private fun finishWithCancellation(redirectUri: String) {
        // setPackage limits the cancel intent to this app's own package, so no other app can
        // receive it.
        val returnIntent = appLinkUtil.createBackAppCancelIntent(redirectUri).apply {
            setPackage(packageName)
        }
        startActivitySafely(returnIntent)
        finish()
    }

    /**
     * A missing receiver is only logged, so finishWithCancellation still reaches finish().
     */
    private fun startActivitySafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            Log.e("T-ID", "error when trying to return auth cancellation result", exception)
        }
    }
}
