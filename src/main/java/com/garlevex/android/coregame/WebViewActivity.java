package com.garlevex.android.coregame;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page named by the Intent's "url" extra, such as the game's info page. */
public class WebViewActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WebView web_view = new WebView(this);
        setContentView(web_view);
        web_view.loadUrl(getIntent().getStringExtra("url"));
    }
}
