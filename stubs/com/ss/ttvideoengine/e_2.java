// Stand-in for the vendor's video engine TTVideoEngine (com.ss.ttvideoengine, not served; minified name e_2): decodes
// nothing; keeps the source, options and playback state (prepare/play/pause/stop/seek, position by the clock) and
// reports them to its listener on the main looper as an engine would. A media id with a URL provider and an info
// listener first has its video model fetched from the provider's URL (JSON: video_list of definition, main_url,
// spadea; video_duration gives the duration) and handed to the info listener, which may take it instead of playing.
package com.ss.ttvideoengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.Surface;
import com.ss.ttvideoengine.log.VideoEventManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class e_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SparseIntArray options = new SparseIntArray();
    private h listener;
    private i infoListener;
    private com.ss.ttvideoengine.d.j netClient;
    private a_2 urlProvider;
    private Resolution resolution = Resolution.Standard;
    private Surface surface;
    private String tag = "";
    private String cacheDir;
    private String localUrl;
    private String decryptionKey;
    private String videoId;
    private int playerVersion;
    private String auth;
    private boolean looping;
    private boolean asyncInit;
    private boolean hardware;
    private boolean prepared;
    private boolean released;
    /** 0 stopped, 1 playing, 2 paused */
    private int state;
    private int position;
    private int duration;
    private long startedAt;

    public e_2(Context context, int type) {
    }

    public void f(String tag) { this.tag = tag; }

    public void a(int key, int value) { options.put(key, value); }

    public void a(Resolution resolution) { this.resolution = resolution; }

    public void a(boolean looping) { this.looping = looping; }

    public void b(boolean asyncInit) { this.asyncInit = asyncInit; }

    public void c(boolean hardware) { this.hardware = hardware; }

    public void a(h listener) { this.listener = listener; }

    public void a(i infoListener) { this.infoListener = infoListener; }

    public void a(com.ss.ttvideoengine.d.j client) { this.netClient = client; }

    public void a(Surface surface) { this.surface = surface; }

    public void a(android.view.SurfaceHolder holder) { this.surface = holder != null ? holder.getSurface() : null; }

    public void b(String cacheDir) { this.cacheDir = cacheDir; }

    /** decryption key of the local file */
    public void c(String key) { this.decryptionKey = key; }

    /** plays a local file */
    public void e(String url) {
        newSource();
        localUrl = url;
    }

    public void a(int playerVersion, String auth) {
        this.playerVersion = playerVersion;
        this.auth = auth;
    }

    /** plays a media id through the play API */
    public void d(String videoId) {
        newSource();
        this.videoId = videoId;
    }

    public void a(a_2 provider) { this.urlProvider = provider; }

    private boolean modelFetched;

    /** fetches the video model on a worker thread; the info listener gets it on the main looper */
    private void fetchVideoModel(final String url) {
        modelFetched = true;
        new Thread(new Runnable() {
            @Override public void run() {
                final com.ss.ttvideoengine.c.g model = new com.ss.ttvideoengine.c.g();
                String failure = null;
                int seconds = 0;
                try {
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    try {
                        java.io.InputStream in = conn.getInputStream();
                        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
                        JSONObject json = new JSONObject(body.toString("UTF-8"));
                        seconds = (int) Math.round(json.optDouble("video_duration", 0) * 1000);
                        JSONArray list = json.optJSONArray("video_list");
                        for (int k = 0; list != null && k < list.length(); k++) {
                            JSONObject v = list.getJSONObject(k);
                            com.ss.ttvideoengine.c.f info = new com.ss.ttvideoengine.c.f();
                            info.y = v.optString("definition");
                            info.f = info.y;
                            info.mMainUrl = v.optString("main_url");
                            info.mSpadea = v.optString("spadea");
                            model.a.g.add(info);
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    failure = String.valueOf(e);
                }
                final String error = failure;
                final int length = seconds;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (released) return;
                        duration = length;
                        if (error != null) {
                            if (listener != null) listener.a(new com.ss.ttvideoengine.f.a("kTTVideoErrorDomainFetchingInfo", -9990, 0, error));
                        } else if (infoListener == null || !infoListener.a(model)) {
                            e();
                        }
                    }
                });
            }
        }, "video-model").start();
    }

    private void newSource() {
        modelFetched = false;
        localUrl = null;
        videoId = null;
        prepared = false;
        position = 0;
        duration = 0;
    }

    /** the source being played */
    public Object p() {
        if (localUrl != null) return localUrl;
        return urlProvider != null ? urlProvider.a(null, 0) : videoId;
    }

    /** play */
    public void e() {
        if (released || state == 1 || (localUrl == null && videoId == null)) return;
        if (localUrl == null && urlProvider != null && infoListener != null && !modelFetched) {
            fetchVideoModel(urlProvider.a(null, 0));
            return;
        }
        final boolean prepare = !prepared;
        prepared = true;
        startedAt = SystemClock.uptimeMillis();
        state = 1;
        main.post(new Runnable() {
            @Override public void run() {
                if (listener == null) return;
                if (prepare) {
                    listener.a(e_2.this);
                    listener.b(e_2.this);
                    listener.c(e_2.this);
                }
                listener.b(e_2.this, 1);
                listener.d(e_2.this, 1);
            }
        });
    }

    /** pause */
    public void f() {
        if (state != 1) return;
        position = m();
        state = 2;
        postState(2);
    }

    /** stop */
    public void g() {
        if (state == 0) return;
        try {
            VideoEventManager.instance.addEvent(new JSONObject().put("tag", tag).put("source", String.valueOf(p()))
                    .put("watch_duration", m()));
        } catch (Exception ignored) {
        }
        state = 0;
        position = 0;
        prepared = false;
        postState(0);
    }

    /** release */
    public void h() {
        state = 0;
        listener = null;
        released = true;
        main.removeCallbacksAndMessages(null);
    }

    private void postState(final int newState) {
        main.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.b(e_2.this, newState);
            }
        });
    }

    /** playback state: 0 stopped, 1 playing, 2 paused */
    public int l() { return state; }

    /** load state: 1 playable once prepared, 3 error once released */
    public int k() { return released ? 3 : prepared ? 1 : 0; }

    /** whether it plays */
    public boolean d(boolean unused) { return state == 1; }

    /** video width and height: unknown (0) since nothing is decoded */
    public int n() { return 0; }

    public int o() { return 0; }

    /** duration in ms: the video model's video_duration; unknown (0) for a local file, which is not decoded */
    public int j() { return duration; }

    /** position in ms */
    public int m() {
        int now = state == 1 ? position + (int) (SystemClock.uptimeMillis() - startedAt) : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** seek */
    public void a(int msec, final d_2 callback) {
        position = Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
        main.post(new Runnable() {
            @Override public void run() {
                if (callback != null) callback.a(!released);
            }
        });
    }
}
