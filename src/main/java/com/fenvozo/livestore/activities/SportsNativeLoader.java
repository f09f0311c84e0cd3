package com.fenvozo.livestore.activities;

import com.fenvozo.livestore.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the agenda JSON from the agenda_url setting off the UI thread and hands it to the view
 * on the UI thread.
 */
public class SportsNativeLoader implements Runnable {
    private final SportsNativeView view;

    public SportsNativeLoader(SportsNativeView view) { this.view = view; }

    @Override public void run() {
        try (InputStream in = new URL(view.getContext().getString(R.string.agenda_url)).openStream()) {
            // openStream throws for an HTTP error status as well as for a failed connection.
            final String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            view.post(new Runnable() { public void run() { view.setData(raw); }});
        } catch (Exception e) {
            view.post(new Runnable() { public void run() { view.setError("Não foi possível carregar a agenda de jogos."); }});
        }
    }
}
