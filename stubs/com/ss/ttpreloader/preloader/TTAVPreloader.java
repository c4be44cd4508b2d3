// Stand-in for the vendor's preloader (com.ss.ttpreloader, not served): downloads nothing; keeps the tasks added
// (handle by vid and resolution) and reports each as finished once started.
package com.ss.ttpreloader.preloader;

import com.ss.ttpreloader.listener.TTAVPreloaderListener;
import com.ss.ttvideoengine.e.a;
import java.util.HashMap;
import java.util.Map;

public class TTAVPreloader {
    private final TTAVPreloaderConfig config;
    private final Map<String, Long> handles = new HashMap<>();
    private final Map<Long, a> items = new HashMap<>();
    private TTAVPreloaderListener listener;
    private boolean started;
    private long nextHandle = 1;

    public TTAVPreloader(TTAVPreloaderConfig config) {
        this.config = config;
    }

    public static TTAVPreloaderConfig getDefaultConfig() {
        return new TTAVPreloaderConfig();
    }

    public void setPreloaderListener(TTAVPreloaderListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized long addTask(String vid, int resolution, int size, String videoKey, String taskKey) {
        String key = vid + "_" + resolution;
        Long handle = handles.get(key);
        if (handle == null) {
            handle = nextHandle++;
            handles.put(key, handle);
            items.put(handle, new a(vid, taskKey));
            if (started && listener != null) listener.onFinishTask(0, handle);
        }
        return handle;
    }

    /** -1 when no task is known for the vid */
    public synchronized long getTaskHandle(String vid, int resolution) {
        Long handle = handles.get(vid + "_" + resolution);
        return handle == null ? -1 : handle;
    }

    public synchronized a getPreloaderItem(long handle) {
        return items.get(handle);
    }
}
