package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The launcher activity: the agenda view full screen, and the match page in a WebView kept hidden
 * behind it until a match is opened.
 */
public class SportsWebActivity extends Activity {
    private SportsNativeView agenda;
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setVisibility(View.GONE);
        agenda = new SportsNativeView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(web);
        root.addView(agenda);
        setContentView(root);
        agenda.loadGames();
    }

    public void openNativeGame(JSONObject match) {
        String url = match.optString("url", "");
        if (url.isEmpty()) {
            Toast.makeText(this, "Transmissão indisponível para este jogo.", Toast.LENGTH_SHORT).show();
            return;
        }
        agenda.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(url);
        web.requestFocus();
    }

    @Override public void onBackPressed() {
        if (web.getVisibility() != View.VISIBLE) { super.onBackPressed(); return; }
        // A blank page stops the match's stream, which would otherwise play on behind the agenda.
        web.loadUrl("about:blank");
        web.setVisibility(View.GONE);
        agenda.setVisibility(View.VISIBLE);
        agenda.restoreFocus();
    }
}
