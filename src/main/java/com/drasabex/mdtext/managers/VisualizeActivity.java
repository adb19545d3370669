package com.drasabex.mdtext.managers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;

import java.util.ArrayList;

/**
 * Shows one thing, chosen by the extra "visualize", under a toolbar titled from "title":
 * 3 a web page ("url") with the session's cookies ("cookies", else the session's own).
 */
public class VisualizeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualize);
        Bundle extras = getIntent().getExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_visualize);
        toolbar.setTitle(extras.getString("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewGroup content = (ViewGroup) findViewById(R.id.content_visualize);
        switch (extras.getInt("visualize")) {
            case 3:
                showPage(content, extras.getString("url"), extras.<Bundle>getParcelableArrayList("cookies"));
                break;
            default:
                break;
        }
    }

    private void showPage(ViewGroup content, String url, ArrayList<Bundle> cookies) {
        if (cookies == null) {
            cookies = SessionManager.getInstance().getCookies();
        }
        for (Bundle cookie : cookies) {
            CookieManager.getInstance().setCookie(url, cookie.getString("cookie"));
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        content.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MainActivity.touchSession(this);
    }
}
