package com.fenvozo.livestore.activities;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, on a 1600x900 screen against agenda_url, presses
 * the keys named in -Dkeys, writes the screen to target/screen.png and prints an open match's URL.
 * Surefire's default patterns leave it out of mvn test; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1600dp-h900dp-land-mdpi")
public class RunApp {
    @Test public void run() throws Exception {
        SportsWebActivity activity = Robolectric.buildActivity(SportsWebActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        idle();
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            int code = KeyEvent.class.getField("KEYCODE_" + key.trim()).getInt(null);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // The first draw asks for the logos that show; the second draws them once they are in.
        root.draw(new Canvas(screen));
        idle();
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebView web = (WebView) root.getChildAt(0);
        if (web.getVisibility() == View.VISIBLE) System.out.println("Match page: " + shadowOf(web).getLastLoadedUrl());
    }

    /** Gives the loader and the logo fetches two seconds to post to the UI thread. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
