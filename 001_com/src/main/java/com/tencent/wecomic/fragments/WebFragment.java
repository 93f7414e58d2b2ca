/*
 * Hosts a WebView that loads the page link from the arguments and bridges page prompts to the app.
 * Prompts from pages on the page link's host are parsed as URIs and sent to the Router. When the
 * router answers 404, they fall back to a scheme-based action lookup. currentUrl is updated by the
 * URL-loading hooks and is reported to the page before each step back through web history.
 * Subclasses adjust behaviour through the hooks isJavaScriptEnabled, configureSettings,
 * onTitleChanged, shouldOverrideUrl and onWecomicsUri.
 */
package com.tencent.wecomic.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.tencent.wecomic.R;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.urirouter.core.Router;
import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.util2.MediaUtils;

import app.config.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends RouterArgsFragment {

    /**
     * This holds the last URL seen by shouldOverrideUrlLoading. It stays empty until the first
     * intercepted navigation, and while it is empty syncBackConfig sends nothing.
     */
    protected String currentUrl = "";
    protected String pageLink;
    protected String title;
    protected ProgressBar progressBar;
    protected WebView webView;
    protected View backButton;
    /**
     * This is the pending file-chooser callback. It is answered and cleared in onActivityResult,
     * or when a new chooser request replaces it.
     */
    protected ValueCallback<Uri[]> filePathCallback;
    /**
     * This flag is read only in onFindViews, so setLoadEnabled(false) must be called before the
     * views are created to stop the initial load.
     */
    protected boolean loadEnabled = true;

    /**
     * Handle wecomics prompt messages.
     */
    private void handleWecomicsPrompt(WebView webView, Uri uri) {
        if (uri != null && "wecomics".equals(uri.getScheme())) {
            if (Logger.DEBUG) logI("Handle wecomics prompt, uri = " + uri);
            onWecomicsUri(uri);
            WebAction action;
            // For host "event", the action is looked up from the path, e.g. path "/x". Any other
            // host is itself the lookup key.
            if ("event".equals(uri.getHost())) {
                action = WebAction.fromPath(uri.getPath());
            } else {
                action = WebAction.fromHost(uri.getHost());
            }
            action.handle(this, webView, uri);
        }
    }

    protected void onWecomicsUri(Uri uri) {
    }

    /**
     * Whether the given page url belongs to the same host as the page link.
     */
    private boolean isTrustedOrigin(String url) {
        // Only hosts are compared, ignoring letter case, so scheme, port and path may differ. A
        // null url, a null page link or a URL without a host gives false.
        if (url == null || pageLink == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(pageLink).getHost());
    }

    /**
     * notify js on webview back when page back is triggered
     */
    private void syncBackConfig() {
        if (TextUtils.isEmpty(currentUrl)) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("url", currentUrl);
            String data = json.toString();
            // The URL passes through JSONObject, so it reaches the script as an escaped string
            // literal rather than raw text.
            webView.loadUrl("javascript:weco.event(\"setWebviewBackConfig\"," + data + ");");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void onImageLongPress() {
        WebView.HitTestResult result = webView.getHitTestResult();

        // A null hit result is treated as UNKNOWN_TYPE, so nothing is saved.
        int type = result != null
                ? result.getType() : WebView.HitTestResult.UNKNOWN_TYPE;

        // Both plain images and images inside links qualify. For these types getExtra() holds the
        // image URL handed to MediaUtils.
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            MediaUtils.saveImage(getContext(), result.getExtra());
        }
    }

    @Override
    protected String getTitleStr() {
        return title;
    }

    public boolean isLoadEnabled() {
        return loadEnabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 100 is the request code that onShowFileChooser uses when it starts the chooser.
            if (requestCode == 100) {
                if (filePathCallback == null) {
                    return;
                }
                Uri uri = data.getData();
                Uri[] result = new Uri[1];
                result[0] = uri;
                filePathCallback.onReceiveValue(result);
                // After answering, the callback is cleared, so a later result for code 100 returns
                // early until a new chooser request stores another one.
                filePathCallback = null;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 100) {
            if (filePathCallback == null) {
                return;
            }
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onClearViews() {
        // The WebView is detached from its parent before destroy() is called.
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.setTag(null);
        webView.clearHistory();
        webView.destroy();

        webView = null;
        backButton = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.title = args.getString("_title");
            this.pageLink = args.getString("_page_link");
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
    @Override
    protected void onFindViews(View contentView) {
        // Progress
        progressBar = contentView.findViewById(R.id.pb_loading_web);

        // Back button
        backButton = contentView.findViewById(R.id.web_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Web history takes priority. Back steps within the page while possible and only
                // closes the fragment when the WebView has no history left.
                if (webView.canGoBack()) {
                    syncBackConfig();
                    webView.goBack();
                } else {
                    performNavBack(false);
                }
            }
        });

        // Web view
        webView = contentView.findViewById(R.id.wv_widget);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is shown for progress 0 to 99 and hidden at 100.
                if (newProgress >= 0 && newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (message == null || message.length() == 0) { // ignore
                    result.confirm();
                    return true;
                }

                // A prompt from a page on a different host than the page link is cancelled instead
                // of routed.
                if (!isTrustedOrigin(url)) {
                    result.cancel();
                    return true;
                }

                // The prompt message itself is the URI to route; defaultValue is not used.
                final Uri uri = Uri.parse(message);
                if (Logger.DEBUG) logI("uri = " + uri);
                Router router = new Router(getContext(), uri);
                router.setMode(2);
                router.setFlag(false);
                router.setCallback(new RouteCallback() {
                    @Override
                    public void onSuccess(RouteRequest request) {
                        // no-op
                    }

                    @Override
                    public void onError(RouteRequest request, int responseCode) {
                        // Only a 404 from the router falls back to handleWecomicsPrompt. Other
                        // errors are dropped.
                        if (responseCode == 404) {
                            handleWecomicsPrompt(view, uri);
                        }
                    }
                }).start();
                // The prompt is confirmed once routing has been started. Returning true tells the
                // WebView this client handled the prompt.
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                onTitleChanged(t);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending request is answered with a one-element array holding null before
                // the new callback replaces it, so it is not left open.
                if (WebFragment.this.filePathCallback != null) {
                    WebFragment.this.filePathCallback.onReceiveValue(new Uri[1]);
                    WebFragment.this.filePathCallback = null;
                }
                WebFragment.this.filePathCallback = filePathCallback;
                try {
                    Intent intent = fileChooserParams.createIntent();
                    if (intent != null) {
                        startActivityForResult(intent, 100);
                    }
                } catch (ActivityNotFoundException e) {
                    // If no activity can handle the chooser intent, the callback is answered and
                    // cleared, and false is returned.
                    if (WebFragment.this.filePathCallback != null) {
                        WebFragment.this.filePathCallback.onReceiveValue(new Uri[1]);
                    }
                    WebFragment.this.filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        webView.setOnLongClickListener(v -> {
            onImageLongPress();
            // Returning false leaves the long click unconsumed, so the WebView's own long-press
            // handling still runs.
            return false;
        });

        webView.setWebViewClient(new WebViewClient() {

            // The request-based overload is used on API 24 and later, and the string overload on
            // older releases. Both record currentUrl and defer to shouldOverrideUrl.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                Uri targetUri = webResourceRequest.getUrl();
                if (Logger.DEBUG) logI("shouldOverrideUrlLoading, request=" + targetUri);
                if (targetUri != null) {
                    currentUrl = targetUri.toString();
                }
                return shouldOverrideUrl(webView, targetUri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (Logger.DEBUG) logI("shouldOverrideUrlLoading, url=" + url);
                if (url != null) {
                    currentUrl = url;
                }
                return shouldOverrideUrl(webView, Uri.parse(url));
            }
        });

        // Settings
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // JavaScript is set from the hook before configureSettings runs, so a subclass can still
        // change it there.
        settings.setJavaScriptEnabled(isJavaScriptEnabled());
        configureSettings(settings);

        // Load page link
        if (pageLink != null && loadEnabled) {
            // The page is loaded once, during view creation. With no page link, or with loading
            // disabled, nothing is loaded.
            webView.loadUrl(pageLink);
        }
    }

    protected boolean isJavaScriptEnabled() {
        return true;
    }

    protected void configureSettings(WebSettings webSettings) {
    }

    protected void onTitleChanged(String newTitle) {
    }

    protected boolean shouldOverrideUrl(WebView webView, Uri targetUri) {
        // The default of false lets the WebView load every URL itself. A subclass returns true to
        // take over a navigation.
        return false;
    }

    @Override
    public boolean onNavBack(boolean fromNavView) {
        // Back follows the same rule as the on-screen button: it reports currentUrl and goes back
        // in web history first, and defers to the base class only when no history is left.
        if (webView.canGoBack()) {
            syncBackConfig();
            webView.goBack();
            return true;
        } else {
            return super.onNavBack(fromNavView);
        }
    }

    public void setLoadEnabled(boolean enable) {
        loadEnabled = enable;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "WebPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_web;
    }

    @Override
    protected boolean isBackIconOfCloseImg() {
        return true;
    }

}
