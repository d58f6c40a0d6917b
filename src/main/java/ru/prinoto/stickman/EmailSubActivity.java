/*
 * Shows a newsletter signup page in a full-screen WebView with JavaScript enabled. The account
 * name is read from ShareFragment's preferences under "account_name". If it is present, it is
 * written into the page's e-mail field each time a page finishes loading.
 */
package ru.prinoto.stickman;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.share.ShareFragment;

public class EmailSubActivity extends BaseActivity {

    private static final String TAG = "emailAct";
    private static final int REQUEST_PERMISSION_ACCOUNT = 1;

    private static final String[] mAccountPermission = {
            android.Manifest.permission.GET_ACCOUNTS
    };

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        String emailAccount = ShareFragment.prefs().getString("account_name", null);
        loadPage(emailAccount);
    }

    /**
     * For a null or empty email, no WebViewClient is installed and the page simply loads without
     * prefill.
     */
    private void loadPage(@Nullable final String email) {
        if (!TextUtils.isEmpty(email)) {
            // prefill the subscription form with the account e-mail
            final String js = "javascript:document.getElementById('mc-EMAIL').value = " + JSONObject.quote(email) + ";";
            // The client is set before loadUrl so that onPageFinished fires for this very load.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.evaluateJavascript(js, (result) -> {
                    });
                }
            });
        }
        mWebView.loadUrl("https://signup.example/newsletter");
    }
}
