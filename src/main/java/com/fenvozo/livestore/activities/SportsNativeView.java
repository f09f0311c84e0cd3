/*
 * A full-screen Android view that draws a football schedule on a fixed 1600x900 design canvas,
 * scales it to the screen, and lets a D-pad move between filter tabs and match cards. Raw JSON
 * enters through setData, or setError reports a failure, and loadGames starts a SportsNativeLoader
 * thread that is given this view. rebuildVisible filters the games into visible by the selected
 * tab and clamps the focus and scroll indices that onDraw and onKeyDown share. Team logos are
 * downloaded on a small pool into a synchronized cache, and each finished download triggers a
 * redraw. Every drawing helper uses one Paint, so each resets the paint state it depends on.
 */
package com.fenvozo.livestore.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsNativeView extends View {
    private static final int BG = Color.rgb(2, 12, 27);
    private static final int PANEL = Color.rgb(10, 25, 43);
    private static final int PANEL_2 = Color.rgb(13, 31, 51);
    private static final int BORDER = Color.rgb(40, 61, 82);
    private static final int WHITE = Color.rgb(245, 247, 251);
    private static final int MUTED = Color.rgb(157, 168, 184);
    private static final int ORANGE = Color.rgb(255, 142, 0);
    private static final int RED = Color.rgb(255, 58, 67);

    private final SportsWebActivity activity;
    /**
     * Shared by every draw call, so shader, style, alignment and shadow left by one helper carry
     * into the next unless that helper resets them.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ArrayList<JSONObject> visible = new ArrayList<>();
    /**
     * Keyed by logo URL; synchronized because pool threads write entries while onDraw reads them
     * on the UI thread.
     */
    private final Map<String, Bitmap> logoCache = Collections.synchronizedMap(new HashMap<String,Bitmap>());
    /**
     * Holds URLs whose download is in flight, so one URL is fetched at most once at a time.
     */
    private final Set<String> loadingLogos = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService imagePool = Executors.newFixedThreadPool(3);

    private JSONArray games = new JSONArray();
    private boolean loading = true;
    private int filter = 0;       // 0 hoy, 1 en vivo, 2 próximos, 3 resultados
    private int focusZone = 1;    // 0 categorias, 1 partidos
    /**
     * Index into visible of the focused game; it picks the featured card, is skipped in the side
     * list and is highlighted in the card row.
     */
    private int focusIndex = 0;
    /**
     * Index in visible of the first of the four cards in the bottom row.
     */
    private int scrollStart = 0;
    /**
     * When non-null, onDraw shows this message instead of the games; setData clears it.
     */
    private String error;

    public SportsNativeView(SportsWebActivity activity) {
        super(activity);
        this.activity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(BG);
        setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Also clears any gradient shader and resets stroke width, so a gradient drawn earlier does
     * not tint the text.
     */
    private void txt(int color, float size, boolean bold) {
        p.setShader(null);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(bold? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1);
    }
    private void text(Canvas c, String s, float x, float y, Paint.Align a) {
        p.setTextAlign(a);
        c.drawText(s==null?"":s, x, y, p);
    }
    private void center(Canvas c, String s, float x, float y) { text(c,s,x,y,Paint.Align.CENTER); }
    private void left(Canvas c, String s, float x, float y) { text(c,s,x,y,Paint.Align.LEFT); }
    private void rr(Canvas c, RectF r, float rd, int color) {
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(color); c.drawRoundRect(r, rd, rd, p);
    }
    /**
     * Restores FILL afterwards so later shapes are not drawn as outlines; the stroke width is left
     * as set.
     */
    private void stroke(Canvas c, RectF r, float rd, int color, float w) {
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w); p.setColor(color); c.drawRoundRect(r, rd, rd, p); p.setStyle(Paint.Style.FILL);
    }
    /**
     * Drops one character at a time until the prefix plus an ellipsis fits. It stops at one
     * character, so very narrow widths can still overflow. Example: "Internacional" too wide for w
     * may end up as "Internac…".
     */
    private String fit(String s, float w) {
        if (s == null) return "";
        if (p.measureText(s) <= w) return s;
        int n = s.length();
        while (n > 1 && p.measureText(s.substring(0,n) + "…") > w) n--;
        return s.substring(0,n)+"…";
    }

    /**
     * Prefers the nested times.time1/time2 "nome", then the flat time1/time2 field, then "Time 1"
     * or "Time 2".
     */
    private String getTeam(JSONObject m, boolean home) {
        JSONObject times = m.optJSONObject("times");
        if (times != null) {
            JSONObject t = times.optJSONObject(home ? "time1" : "time2");
            if (t != null) {
                String n = t.optString("nome", "");
                if (!n.isEmpty()) return n;
            }
        }
        return m.optString(home ? "time1" : "time2", home ? "Time 1" : "Time 2");
    }
    private String getLogo(JSONObject m, boolean home) {
        JSONObject times = m.optJSONObject("times");
        if (times != null) {
            JSONObject t = times.optJSONObject(home ? "time1" : "time2");
            if (t != null) {
                // Tries img_url, then imagem, then the flat img_time1_url/img_time2_url; an empty
                // result means no logo to fetch.
                String url = t.optString("img_url", t.optString("imagem", ""));
                if (!url.isEmpty()) return url;
            }
        }
        return m.optString(home ? "img_time1_url" : "img_time2_url", "");
    }
    private String getScore(JSONObject m, boolean home) {
        JSONObject times = m.optJSONObject("times");
        if (times != null) {
            JSONObject t = times.optJSONObject(home ? "time1" : "time2");
            // Once the nested team object exists its placar is used, defaulting to "0", and the
            // flat placar fields are not read.
            if (t != null) return t.optString("placar", "0");
        }
        return m.optString(home ? "placar_time1" : "placar_time2", "0");
    }
    /**
     * Upper-cased so the status checks ignore case; a missing status becomes AGENDADO, which
     * counts as upcoming.
     */
    private String getStatus(JSONObject m) { return m.optString("status", "AGENDADO").toUpperCase(Locale.ROOT); }
    private boolean isFinished(String s) {
        return s.contains("FIM") || s.contains("ENCERR") || s.contains("FINAL") || s.equals("FT");
    }
    private boolean isLive(String s) {
        // Finished wins over live, so a status with both "FINAL" and an apostrophe is finished.
        // The apostrophe matches minute marks such as "45'". Each status lands in exactly one of
        // live, upcoming or finished.
        return !isFinished(s) && (s.contains("INTERVALO") || s.equals("INT") || s.contains("EN VIVO") || s.contains("'"));
    }
    private boolean isUpcoming(String s) { return !isLive(s) && !isFinished(s); }

    private void rebuildVisible() {
        visible.clear();
        for (int i=0; i<games.length(); i++) {
            JSONObject m = games.optJSONObject(i);
            if (m == null) continue;
            String s = getStatus(m);
            boolean ok = false;
            if (filter == 0) ok = true;
            else if (filter == 1) ok = isLive(s);
            else if (filter == 2) ok = isUpcoming(s);
            else if (filter == 3) ok = isFinished(s);
            if (ok) visible.add(m);
        }
        if (visible.isEmpty()) {
            focusIndex = 0; scrollStart = 0;
        } else {
            focusIndex = Math.max(0, Math.min(focusIndex, visible.size()-1));
            // Keeps the focused card first in the row unless that would leave empty slots. Example
            // with 10 games: focus 8 gives start min(8,6)=6, showing 6 to 9; focus 2 gives start
            // 2.
            scrollStart = Math.max(0, Math.min(focusIndex, visible.size()-4));
        }
    }

    private Bitmap cachedLogo(String url) {
        if (url == null || url.isEmpty()) return null;
        Bitmap b = logoCache.get(url);
        // A miss returns null right away and the caller draws a placeholder; the bitmap appears on
        // a later frame.
        if (b != null) return b;
        // add returns false while the URL is already loading, so the many onDraw frames before it
        // finishes do not queue duplicate downloads.
        if (loadingLogos.add(url)) {
            imagePool.execute(new Runnable() { public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    if (bm != null) logoCache.put(url, bm);
                } catch (Throwable ignored) {}
                loadingLogos.remove(url);
                // Runs on the pool thread, so postInvalidate is used to schedule the redraw that
                // picks up the cached bitmap.
                postInvalidate();
            }});
        }
        return null;
    }
    /** The view leaves the window when its activity is destroyed: stop the logo pool's threads. */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imagePool.shutdownNow();
    }
    private void drawLogo(Canvas c, JSONObject m, boolean home, float cx, float cy, float r) {
        Bitmap b = cachedLogo(getLogo(m, home));
        if (b != null) {
            float size = r*2;
            // Fits the bitmap inside a 2r square with its aspect ratio kept. Example: a 200x100
            // logo with r=74 gets scale min(148/200,148/100)=0.74 and is drawn 148x74.
            float scale = Math.min(size / b.getWidth(), size / b.getHeight());
            float w = b.getWidth()*scale;
            float h = b.getHeight()*scale;
            c.drawBitmap(b, null, new RectF(cx-w/2,cy-h/2,cx+w/2,cy+h/2), p);
            return;
        }
        // Placeholder while no logo is cached: a blue gradient circle for the home side, red for
        // the away side, with the team's first letter.
        p.setShader(new LinearGradient(cx-r,cy-r,cx+r,cy+r, home?Color.rgb(24,96,170):Color.rgb(188,55,25), home?Color.rgb(8,42,90):Color.rgb(75,20,17), Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,r,p);
        p.setShader(null);
        txt(WHITE, r*0.72f, true);
        String name = getTeam(m, home).trim();
        String ini = name.isEmpty()? "?" : name.substring(0,1).toUpperCase(Locale.ROOT);
        center(c, ini, cx, cy+r*0.26f);
    }

    private void drawHeader(Canvas c) {
        // All coordinates are in the 1600x900 design space; onDraw applies the scaling.
        p.setShader(new LinearGradient(0,0,0,102,Color.rgb(2,10,22),Color.rgb(3,15,31),Shader.TileMode.CLAMP));
        c.drawRect(0,0,1600,102,p); p.setShader(null);
        stroke(c, new RectF(40,26,88,74),24,ORANGE,3f);
        txt(WHITE,28,true); center(c,"⚽",64,61);
        txt(WHITE,31,true); left(c,"PRTV",105,65);
        txt(ORANGE,31,true); left(c,"Premium",245,65);

        String[] labels = {"Hoy","En Vivo","Próximos","Resultados"};
        for(int i=0;i<4;i++){
            // Tabs sit 170 units apart from x=515; the selected one is filled and gets a thicker
            // border while the tab row has focus.
            float x=515+i*170;
            RectF r=new RectF(x,25,x+142,78);
            if(filter==i){
                rr(c,r,22,Color.rgb(43,29,17));
                stroke(c,r,22,ORANGE,focusZone==0?3:1.5f);
                p.setShadowLayer(15,0,0,ORANGE);
            }
            txt(filter==i?WHITE:MUTED,22,true); center(c,labels[i],r.centerX(),59);
            // Cleared after each label so the glow set above lights only the selected tab's text.
            p.clearShadowLayer();
        }
        rr(c,new RectF(1430,25,1484,79),27,Color.rgb(15,29,47));
        stroke(c,new RectF(1430,25,1484,79),27,BORDER,1.5f);
        txt(WHITE,30,false); center(c,"⌕",1457,62);
        rr(c,new RectF(1500,25,1554,79),27,Color.rgb(15,29,47));
        stroke(c,new RectF(1500,25,1554,79),27,BORDER,1.5f);
        txt(WHITE,29,false); center(c,"☆",1527,63);
    }

    private void drawFeatured(Canvas c,JSONObject m){
        RectF card=new RectF(40,108,1048,505);
        p.setShader(new LinearGradient(card.left,card.top,card.right,card.bottom,Color.rgb(6,42,77),Color.rgb(67,28,13),Shader.TileMode.CLAMP));
        c.drawRoundRect(card,22,22,p); p.setShader(null);
        stroke(c,card,22,focusZone==1?ORANGE:BORDER,focusZone==1?3:1.5f);
        String status=getStatus(m); boolean live=isLive(status);
        // Red for live, muted for finished, orange for upcoming; the same rule colours the status
        // on the bottom cards.
        int accent=live?RED:(isFinished(status)?MUTED:ORANGE);
        RectF badge=new RectF(432,133,654,177);
        rr(c,badge,22,Color.argb(205,42,14,22)); stroke(c,badge,22,accent,1.2f);
        p.setColor(accent); c.drawCircle(456,155,9,p);
        txt(accent,20,true); center(c,fit(live?"EN VIVO • "+status:status,175),550,163);

        drawLogo(c,m,true,235,270,74); drawLogo(c,m,false,855,270,74);
        txt(WHITE,74,true); center(c,getScore(m,true)+"  –  "+getScore(m,false),545,296);
        txt(MUTED,20,false); center(c,fit(m.optString("competicao","Futebol"),360),545,340);
        txt(WHITE,31,true); center(c,fit(getTeam(m,true),330),235,383); center(c,fit(getTeam(m,false),330),855,383);

        RectF btn=new RectF(395,416,695,475);
        p.setShader(new LinearGradient(btn.left,btn.top,btn.right,btn.bottom,Color.rgb(255,112,0),Color.rgb(255,158,0),Shader.TileMode.CLAMP));
        c.drawRoundRect(btn,25,25,p); p.setShader(null); stroke(c,btn,25,Color.rgb(255,197,85),2);
        txt(WHITE,24,true); center(c,"VER AHORA   ▶",btn.centerX(),453);
    }

    private void drawUpcoming(Canvas c){
        RectF card=new RectF(1065,108,1560,505);
        rr(c,card,21,Color.rgb(5,19,35)); stroke(c,card,21,BORDER,1.5f);
        txt(WHITE,28,true); left(c,"Proximos juegos",1090,150);
        int y=170,count=0;
        for(int i=0;i<visible.size()&&count<3;i++){
            // The focused game already fills the featured card, so it is skipped here unless it is
            // the only game.
            if(i==focusIndex && visible.size()>1) continue;
            JSONObject m=visible.get(i); RectF r=new RectF(1082,y+count*105,1543,y+88+count*105);
            rr(c,r,17,PANEL_2); stroke(c,r,17,Color.rgb(35,54,74),1.2f);
            drawLogo(c,m,true,1126,r.top+44,25); drawLogo(c,m,false,1499,r.top+44,25);
            txt(WHITE,14,true); left(c,fit(getTeam(m,true),120),1162,r.top+37);
            // The away name is right-aligned ending at x=1460; txt does not reset alignment, so it
            // is set here directly.
            p.setTextAlign(Paint.Align.RIGHT); c.drawText(fit(getTeam(m,false),78),1460,r.top+37,p);
            txt(ORANGE,20,true); center(c,m.optString("horario","--:--"),1345,r.top+38);
            txt(MUTED,13,false); center(c,fit(m.optString("competicao","Futebol"),160),1345,r.top+64);
            count++;
        }
        if(count==0){ txt(MUTED,18,false); center(c,"Nenhum outro jogo neste filtro",card.centerX(),310); }
    }

    private void drawMatchCard(Canvas c,JSONObject m,int abs,float x){
        RectF card=new RectF(x,575,x+365,817);
        // A card is highlighted only when focus is in the match zone and this card's index in
        // visible equals focusIndex.
        boolean focus=focusZone==1&&abs==focusIndex;
        rr(c,card,20,focus?Color.rgb(49,31,22):PANEL); if(focus) p.setShadowLayer(20,0,0,ORANGE);
        stroke(c,card,20,focus?ORANGE:BORDER,focus?4:1.5f); p.clearShadowLayer();
        if(focus){ txt(ORANGE,13,true); center(c,"SELECIONADO",card.centerX(),565); }
        txt(WHITE,15,true); center(c,fit(m.optString("competicao","Futebol"),270),card.centerX(),610);
        float lx=x+73,rx=x+292,ly=676;
        drawLogo(c,m,true,lx,ly,39); drawLogo(c,m,false,rx,ly,39);
        txt(WHITE,32,true); center(c,getScore(m,true)+" - "+getScore(m,false),card.centerX(),683);
        String s=getStatus(m); txt(isLive(s)?RED:(isFinished(s)?MUTED:ORANGE),14,true); center(c,fit(s,170),card.centerX(),710);
        txt(WHITE,16,true); center(c,fit(getTeam(m,true),130),lx,747); center(c,fit(getTeam(m,false),130),rx,747);
        stroke(c,new RectF(card.centerX()-25,763,card.centerX()+25,813),25,focus?ORANGE:MUTED,focus?3:1.5f);
        txt(WHITE,22,true); center(c,"▶",card.centerX()+2,796);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.drawColor(BG);
        // Uniform scale with letterboxing. Example: 1280x1024 gives scale min(0.8,1.138)=0.8, dx=0
        // and dy=(1024-720)/2=152; 1920x1080 gives 1.2 with no offset.
        float scale=Math.min(getWidth()/1600f,getHeight()/900f);
        float dx=(getWidth()-1600*scale)/2f,dy=(getHeight()-900*scale)/2f;
        int save=c.save(); c.translate(dx,dy); c.scale(scale,scale);
        drawHeader(c);
        // Each early return restores the canvas first, so the translate and scale do not leak past
        // this draw.
        if(loading){ txt(WHITE,27,true); center(c,"Carregando agenda de jogos…",800,450); c.restoreToCount(save); return; }
        if(error!=null){ txt(RED,25,true); center(c,error,800,430); txt(MUTED,17,false); center(c,"Verifique sua conexão e tente novamente.",800,465); c.restoreToCount(save); return; }
        if(visible.isEmpty()){ txt(WHITE,25,true); center(c,"Nenhum jogo encontrado neste filtro.",800,440); txt(MUTED,16,false); center(c,"Use ← → para escoger otra categoria.",800,474); c.restoreToCount(save); return; }
        drawFeatured(c,visible.get(focusIndex)); drawUpcoming(c);
        txt(WHITE,26,true); left(c,"Todos los juegos",40,552);
        // Up to four cards starting at scrollStart, spaced 390 units apart, stopping at the end of
        // visible.
        for(int i=0;i<4;i++){ int abs=scrollStart+i; if(abs>=visible.size()) break; drawMatchCard(c,visible.get(abs),abs,40+i*390); }
        txt(MUTED,15,false); left(c,"◁  △  ▽  ▷   Navegar",1190,867);
        txt(WHITE,15,false); left(c,"OK   Selecionar",1420,867);
        c.restoreToCount(save);
    }

    @Override public boolean onKeyDown(int code,KeyEvent e){
        // Up moves focus to the filter tabs, down to the match cards.
        if(code==KeyEvent.KEYCODE_DPAD_UP) focusZone=0;
        else if(code==KeyEvent.KEYCODE_DPAD_DOWN) focusZone=1;
        else if(code==KeyEvent.KEYCODE_DPAD_LEFT){
            // In the tab zone left and right change the filter, clamped to 0..3; in the match zone
            // they move focusIndex, clamped to visible.
            if(focusZone==0) filter=Math.max(0,filter-1); else focusIndex=Math.max(0,focusIndex-1);
        } else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){
            if(focusZone==0) filter=Math.min(3,filter+1); else focusIndex=Math.min(Math.max(0,visible.size()-1),focusIndex+1);
        } else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER||code==KeyEvent.KEYCODE_SPACE){
            // OK on a tab jumps to the first match; OK in the match zone opens the focused game
            // through the activity, and does nothing when the list is empty.
            if(focusZone==0){ focusIndex=0; focusZone=1; }
            else if(!visible.isEmpty()) activity.openNativeGame(visible.get(focusIndex));
        } else return super.onKeyDown(code,e);
        // Every handled key rebuilds visible because the filter may have changed, which also
        // re-clamps focusIndex and scrollStart.
        rebuildVisible(); invalidate(); return true;
    }

    /**
     * loading stays true, showing the loading message, until setData or setError is called.
     */
    public void loadGames(){ loading=true; invalidate(); new Thread(new SportsNativeLoader(this),"SportsNativeLoader").start(); }
    public void restoreFocus(){ requestFocus(); invalidate(); }
    public void setData(String raw){
        try{
            String s=raw.trim();
            // An object reply uses the first array found under these keys, in this order; if none
            // is present the schedule is empty rather than an error.
            if(!s.startsWith("[")){ JSONObject o=new JSONObject(s); JSONArray arr=null; String[] ks={"jogos","games","data","results","matches"}; for(String k:ks){ JSONArray a=o.optJSONArray(k); if(a!=null){arr=a;break;} } games=arr==null?new JSONArray():arr; }
            else games=new JSONArray(s);
            loading=false; error=null; rebuildVisible(); requestFocus(); invalidate();
        } catch(Throwable t){ setError("Erro ao processar a agenda de jogos."); }
    }
    public void setError(String msg){ loading=false; error=msg; invalidate(); requestFocus(); }
}
