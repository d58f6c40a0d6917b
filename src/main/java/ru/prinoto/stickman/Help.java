/*
 * Opens an activity whose whole content is a new WebView; nothing is loaded into it here.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.webkit.WebView;

import ru.prinoto.stickman.editor2.BaseActivity;

public class Help extends BaseActivity {

    private WebView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = new WebView(this);
        setContentView(mView);
    }
}
