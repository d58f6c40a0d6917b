package ru.prinoto.stickman.features.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import ru.prinoto.stickman.editor2.BaseActivity;

/**
 * Shows one of the HTML pages kept in the assets' html folder. The page name, without extension,
 * comes in the "tut_extra" extra, e.g. "editor_tutorial_en" opens html/editor_tutorial_en.html.
 */
public class HtmlTutorial extends BaseActivity {

    public static final String EXTRA_PAGE = "tut_extra";
    private static final String PAGES_DIR = "file:///android_asset/html/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String page = getIntent().getStringExtra(EXTRA_PAGE);
        if (TextUtils.isEmpty(page)) {
            finish();
            return;
        }

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(PAGES_DIR + page + ".html");
    }
}
