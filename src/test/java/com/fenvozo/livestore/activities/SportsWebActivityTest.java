package com.fenvozo.livestore.activities;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** What the app does, run through SportsWebActivity with the agenda served on agenda_url's port. */
@RunWith(RobolectricTestRunner.class)
public class SportsWebActivityTest {
    private static final String LOADING = "Carregando agenda de jogos…";
    private HttpServer server;
    /** Served as the agenda instead of stubs/agenda.json when set. */
    private String agenda;
    /** Requests whose path ends with this wait until release opens. */
    private String held = "none";
    /**
     * One latch for the whole test: a single countDown lets every held request through at once,
     * and it can't be closed again.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private SportsWebActivity activity;
    private View view;
    private WebView web;

    @Before public void serve() throws Exception {
        // The port is fixed, so the server must be stopped after each test, or the next bind to
        // 8080 fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // An interrupted wait returns without sending any response for that exchange.
            if (path.endsWith(held)) try { release.await(); } catch (InterruptedException e) { return; }
            // Only .json paths get the override, so logos still come from stubs; the path is
            // resolved against the working directory, and a missing file throws inside the
            // handler.
            byte[] body = agenda != null && path.endsWith(".json") ? agenda.getBytes("UTF-8") : Files.readAllBytes(Paths.get("stubs", path));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After public void stop() {
        // Opening the latch first lets any handler still waiting finish before the server shuts
        // down.
        release.countDown();
        server.stop(0);
    }

    private void start() {
        activity = Robolectric.buildActivity(SportsWebActivity.class).setup().get();
        // Child 0 is the WebView and child 1 the agenda, in the order onCreate adds them to the
        // FrameLayout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        view = root.getChildAt(1);
    }

    /** The texts the agenda view draws at height y, or all of them for y 0. */
    private List<String> drawn(int y) {
        // No bitmap is needed: the shadow records each drawText call with its text and baseline y,
        // which is what drawn filters on.
        Canvas c = new Canvas();
        view.draw(c);
        ShadowCanvas sc = shadowOf(c);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < sc.getTextHistoryCount(); i++)
            if (y == 0 || sc.getDrawnTextEvent(i).y == y) out.add(sc.getDrawnTextEvent(i).text);
        return out;
    }

    /** Idles the main looper until the screen shows text, as the worker threads post to it. */
    private List<String> await(String text) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; on a timeout it still returns the
        // current texts and leaves the assertion to fail.
        for (int i = 0; i < 100 && !drawn(0).contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return drawn(0);
    }

    private void press(int... codes) {
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
        }
    }

    @Test public void startShowsLoadingFullScreenAndLoadsTheAgenda() throws Exception {
        // Holding the agenda request keeps the loading text on screen until release opens.
        held = ".json";
        start();
        assertTrue(drawn(0).contains(LOADING));
        // Matching the decor view's width shows that the agenda fills the window.
        assertEquals(activity.getWindow().getDecorView().getWidth(), view.getWidth());
        release.countDown();
        assertFalse(await("Flamengo").contains(LOADING));
    }

    @Test public void agendaShowsFeaturedUpcomingAndARowOfFourWithTheFocusHighlighted() throws Exception {
        start();
        List<String> screen = await("Flamengo");
        assertEquals(List.of("Flamengo", "Palmeiras"), drawn(383));
        assertTrue(screen.containsAll(List.of("2  –  1", "Proximos juegos", "Boca Juniors", "Todos los juegos")));
        // Baseline 747 is the row of four matches, with two team names per match, so eight texts.
        assertEquals(List.of("Flamengo", "Palmeiras", "Boca Juniors", "River Plate", "Corinthians", "Santos", "Grêmio", "Internacional"), drawn(747));
        assertEquals(1, screen.stream().filter("SELECIONADO"::equals).count());
    }

    @Test public void tabsFilterTheMatchesAndOkJumpsToTheFirst() throws Exception {
        start();
        await("Flamengo");
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
        assertEquals(List.of("Flamengo", "Palmeiras", "Boca Juniors", "River Plate"), drawn(747));
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        assertEquals(List.of("Grêmio", "Internacional", "Universitario", "Alianza Lima"), drawn(747));
        // ENTER is pressed with the tabs focused, and the featured area at baseline 383 shows the
        // first match of the filtered list.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_ENTER);
        assertEquals(List.of("Grêmio", "Internacional"), drawn(383));
        assertTrue(drawn(0).contains("SELECIONADO"));
    }

    @Test public void leftAndRightMoveTheFocusAndTheRowFollows() throws Exception {
        start();
        await("Flamengo");
        // The featured teams follow the focus, and the row of four scrolls to keep the focused
        // match in it.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT);
        assertEquals(List.of("Nacional", "Olimpia"), drawn(383));
        assertEquals(List.of("Corinthians", "Santos", "Grêmio", "Internacional", "Nacional", "Olimpia", "Universitario", "Alianza Lima"), drawn(747));
    }

    @Test public void logosReplaceTheInitialBadgesOnceFetched() throws Exception {
        held = ".png";
        start();
        // With the logo requests held, each team is drawn as a one-letter badge.
        assertTrue(await("Flamengo").containsAll(List.of("F", "P", "B", "R")));
        release.countDown();
        for (int i = 0; i < 100 && drawn(0).contains("F"); i++) Thread.sleep(50);
        List<String> screen = drawn(0);
        assertFalse(screen.contains("F") || screen.contains("P") || screen.contains("B"));
        assertTrue(screen.contains("R"));
    }

    @Test public void okOpensTheMatchPageAndBackReturnsToTheAgenda() throws Exception {
        start();
        await("Flamengo");
        press(KEYCODE_ENTER);
        // The page address is the url field of the first match in the stub agenda.
        assertEquals("http://localhost:8080/jogo.html?id=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        press(KEYCODE_BACK);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(view.hasFocus());
        assertFalse(activity.isFinishing());
    }

    @Test public void aMatchWithoutUrlStaysOnTheAgenda() throws Exception {
        start();
        await("Flamengo");
        // The focus lands on a stub match that has no url, so openNativeGame shows a toast instead
        // of the page.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        assertEquals("Transmissão indisponível para este jogo.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test public void failedOrUnreadableFetchesShowTheErrorScreen() throws Exception {
        // With the server stopped, the connection fails and the loader posts its error text.
        server.stop(0);
        start();
        assertTrue(await("Não foi possível carregar a agenda de jogos.").contains("Verifique sua conexão e tente novamente."));
        serve();
        // A body that isn't JSON still reaches setData, which reports a processing error rather
        // than a load failure.
        agenda = "<html>not json</html>";
        start();
        assertTrue(await("Erro ao processar a agenda de jogos.").contains("Verifique sua conexão e tente novamente."));
    }

    @Test public void aWrappedAgendaLoadsAndAnEmptyFilterSaysSo() throws Exception {
        // An object with a matches array, rather than a bare array of matches.
        agenda = "{\"total\": 1, \"matches\": [{\"time1\": \"Alpha\", \"time2\": \"Beta\", \"status\": \"FT\"}]}";
        start();
        await("Alpha");
        assertEquals(List.of("Alpha", "Beta"), drawn(383));
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT);
        // Switching tabs leaves no match here, since the single match has status FT, so the view
        // draws its empty-filter message.
        assertTrue(drawn(0).contains("Nenhum jogo encontrado neste filtro."));
    }
}
