package com.fenvozo.livestore.activities;

import com.fenvozo.livestore.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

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
            // Read in a loop: InputStream.readAllBytes needs API 33, above the manifest's minimum.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
            final String raw = body.toString("UTF-8");
            view.post(new Runnable() { public void run() { view.setData(raw); }});
        } catch (Exception e) {
            view.post(new Runnable() { public void run() { view.setError("Não foi possível carregar a agenda de jogos."); }});
        }
    }
}
