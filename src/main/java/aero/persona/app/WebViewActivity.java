package aero.persona.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;

public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    /**
     * The latest created instance. onDestroy clears it only if it still points to that instance,
     * so a newer instance is not lost.
     */
    private static WebViewActivity currentInstance;

    /**
     * Closes the open in-app WebView, if any, with RESULT_OK.
     */
    public static void closeCurrent() {
        // Copied to a local so the posted lambda keeps this instance even if the field changes
        // before it runs.
        WebViewActivity activity = currentInstance;
        if (activity == null) return;
        // The plugin may call this from any thread, so setting the result and finishing are posted
        // to this activity's UI thread.
        activity.runOnUiThread(() -> {
            activity.safeSetResult(RESULT_OK);
            activity.finish();
        });
    }

    /**
     * Records whether a result code has been chosen, so finish falls back to RESULT_CANCELED only
     * when none was.
     */
    private boolean resultWasSet = false;

    private void safeSetResult(int code) {
        resultWasSet = true;
        super.setResult(code);
    }

    /** User cancelled via the close button or hardware back. */
    private void cancelAuth() {
        // Resolves the plugin's call as a user cancel right away. onTidWebViewFinished then finds
        // nothing pending.
        TidAuthPlugin.consumeCancel();
        safeSetResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels the authorization; it does not navigate back within the web page.
        cancelAuth();
    }

    @Override
    protected void onDestroy() {
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, the splash screen view is removed as soon as its exit
            // starts, with no exit animation.
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> splashScreenView.remove());
        }

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.personaDark));

        MaterialToolbar toolbar = new MaterialToolbar(this);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(com.google.android.material.R.drawable.mtrl_ic_cancel);
        toolbar.setNavigationContentDescription(R.string.close);
        toolbar.setNavigationOnClickListener(v -> cancelAuth());
        root.addView(toolbar, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        WebView webView = new WebView(this);
        webView.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        // A height of 0 with weight 1 lets the WebView fill all the space below the toolbar.
        root.addView(webView, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        ));
        setContentView(root);

        // On Android 15 and later, the root is padded by the system bar insets, so the toolbar and
        // page stay clear of the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                androidx.core.graphics.Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom);
                // Returning CONSUMED stops the child views from applying the same insets again.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.personaDark));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.personaDark));

        String url = getIntent().getStringExtra("url");
        if (url != null && !url.isEmpty()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Disable multi-window behavior
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress == 100) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.personaDark));
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                private boolean handleUrl(String urlStr) {
                    if (urlStr == null || urlStr.isEmpty()) return false;

                    // A fixed locale keeps the prefix checks independent of the device language.
                    String lower = urlStr.toLowerCase(java.util.Locale.US);

                    // Hand aid:// links to an external handler app.
                    if (lower.startsWith("aid://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            Log.w(TAG, "aid:// handler not found", e);
                        }
                        // Returns true even when no app handles the link, so the WebView never
                        // tries to load it.
                        return true;
                    }

                    if (isOurAppReturnUrl(urlStr)) {
                        if (TidAuthPlugin.consumeCallbackUrl(urlStr)) {
                            safeSetResult(RESULT_OK);
                            finish();
                            return true;
                        }
                        // The plugin rejected the URL, for example an app-host http URL, which
                        // isAuthorizedCallback does not accept. The page still closes with
                        // RESULT_OK without loading it.
                        finishAfterBankCallback("override", urlStr);
                        return true;
                    }

                    String scheme = Uri.parse(urlStr).getScheme();
                    if (scheme != null) {
                        scheme = scheme.toLowerCase(java.util.Locale.US);
                        if (!scheme.equals("http")
                            && !scheme.equals("https")
                            && !scheme.equals("about")
                            && !scheme.equals("blob")
                            && !scheme.equals("data")) {
                            Log.w(TAG, "blocked external scheme: " + urlStr);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }

                @Override
                public void onPageStarted(WebView view, String urlStr, Bitmap favicon) {
                    if (isOurAppReturnUrl(urlStr)) {
                        if (TidAuthPlugin.consumeCallbackUrl(urlStr)) {
                            safeSetResult(RESULT_OK);
                            finish();
                            return;
                        }
                        finishAfterBankCallback("page_started", urlStr);
                    }
                }
            });

            webView.loadUrl(url);
        } else {
            // No URL supplied. Close the page and let the caller interpret that as cancellation.
            safeSetResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * A personaaero: URL, or an http(s) URL on persona.aero whose path starts
     * with /loading or /app or that carries a provider parameter.
     */
    private boolean isOurAppReturnUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String lower = url.toLowerCase(java.util.Locale.US);
        // The second prefix covers the first, so "personaaero:authorized" without slashes also
        // matches.
        if (lower.startsWith("personaaero://") || lower.startsWith("personaaero:")) {
            return true;
        }

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            scheme = scheme.toLowerCase(java.util.Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) return false;
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(java.util.Locale.US);
            // Accepts the exact host or any subdomain. The leading dot rejects a host that only
            // ends in the same letters without a dot in front.
            if (!host.equals("persona.aero") && !host.endsWith(".persona.aero")) return false;
            String path = uri.getPath() != null ? uri.getPath() : "";
            // These are prefix checks, so /app/x and /apps both match, and a provider parameter
            // matches on any path.
            if (path.startsWith("/loading")) return true;
            if (path.startsWith("/app")) return true;
            if (uri.getQueryParameter("provider") != null) return true;
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Return URL reached but not consumed by the plugin; close without loading it. */
    private void finishAfterBankCallback(String source, String url) {
        Log.d(TAG, "bank auth return (" + source + "): " + url);
        safeSetResult(RESULT_OK);
        finish();
    }

    @Override
    public void finish() {
        // Every finish through this method leaves a result code, RESULT_CANCELED unless
        // safeSetResult chose one first.
        if (!resultWasSet) {
            setResult(RESULT_CANCELED);
            resultWasSet = true;
        }
        super.finish();
    }
}
