/*
 * Collects per-item visibility sessions across groups and turns them into results for reporting.
 * trackImpression creates or reuses one ImpressionState per item, binds it to the host view, files
 * the item under its group and records it in that group's LRU cache. The adapter observer marks
 * every known host dirty on any data change. getImpressions walks every group except the default
 * one, builds a JSON array of finished sessions for each, passes it to the subclass's buildResult
 * and then clears the sessions. An item is forgotten only when its timer is stopped and it has
 * left its group's cache.
 */
package com.bytedance.article.common.impression;

import android.annotation.TargetApi;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.bytedance.article.common.impression.ImpressionState.ImpressionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ImpressionManager records impression data for items if it becomes visible, until {@link
 * #getImpressions()} is invoked which will format the recorded data to return.
 *
 * It supports maintains multiple independent groups of impression data.
 */
public abstract class ImpressionManager<T> {

    private static final Object PLACEHOLDER = new Object();

    /* stores the impression data in corresponding categories */
    private Map<ImpressionGroup, List<ImpressionItem>> itemsByGroup = new HashMap<>();

    /* one cache per group; items recorded here recently are kept after their session is
     * reported, even when their timer is no longer running */
    private Map<ImpressionGroup, ImpressionCache<ImpressionItem>> cachesByGroup = new HashMap<>();

    /**
     * One state per item, shared by every host that shows it; entries are removed only during a
     * rolling collection.
     */
    private Map<ImpressionItem, ImpressionState> statesByItem = new HashMap<>();
    /**
     * Weak keys let discarded host views be collected; only the key set is read, and each stored
     * value is null.
     */
    private WeakHashMap<ImpressionHost, Object> hosts = new WeakHashMap<>();

    private WeakHashMap<ImpressionItem, JSONObject> extrasByItem = new WeakHashMap<>();

    /**
     * Capacity of each group's ImpressionCache, that is, how many recently tracked items a group
     * keeps after reporting.
     */
    private int maxCacheSize;

    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            for (ImpressionHost host : hosts.keySet()) {
                host.refreshImpression();
            }
        }
    };

    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // Every kind of adapter change, whatever its range, only marks hosts dirty; none
            // recomputes visibility immediately.
            notifyHosts();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            notifyHosts();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            notifyHosts();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            notifyHosts();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            notifyHosts();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            notifyHosts();
        }

        private void notifyHosts() {
            for (ImpressionHost host : hosts.keySet()) {
                host.refreshImpression();
            }
        }
    };

    /**
     * The size is not checked here; LruCache rejects a non-positive size when trackImpression
     * creates the first group's cache.
     */
    public ImpressionManager(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * @return a List of results available for reporting
     */
    public List<T> getImpressions() {
        // A rolling collection: reported sessions are cleared, so an immediate second call returns
        // only what accumulated since.
        return collectImpressions(true);
    }

    /** @return a List of results available for reporting */
    private List<T> collectImpressions(boolean roll) {
        List<T> impressions = new ArrayList<>();
        for (ImpressionGroup group : itemsByGroup.keySet()) {
            // The default group is never reported, and because buildGroupArray is skipped for it,
            // its sessions are never reset either.
            if ("__impression_default_group__".equals(group.getGroupId())) {
                continue;
            }
            JSONArray list = buildGroupArray(group, roll);
            if (list.length() > 0) {
                T item = buildResult(group, list);
                if (item != null) {
                    impressions.add(item);
                }
            }
        }
        return impressions;
    }

    /**
     * Emits one JSON object per item that has a finished, reportable session. When roll is true,
     * it also resets every visited session and prunes items whose timer is stopped and that the
     * group's cache no longer holds.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private JSONArray buildGroupArray(ImpressionGroup group, boolean roll) {
        JSONArray list = new JSONArray();
        List<ImpressionItem> items = itemsByGroup.get(group);
        if (items == null) {
            return list;
        }
        // The snapshot is taken once before the loop, so every keep-or-drop decision uses the
        // cache contents as of this call.
        Map<ImpressionItem, Object> snapshot = null;
        if (roll) {
            ImpressionCache<ImpressionItem> cache = cachesByGroup.get(group);
            if (cache != null) {
                snapshot = cache.snapshot();
            }
        }
        long timestamp = SystemClock.elapsedRealtime();
        long currentTimeMillis = System.currentTimeMillis();

        for (Iterator<ImpressionItem> iterator = items.iterator(); iterator.hasNext(); ) {
            ImpressionItem item = iterator.next();

            ImpressionState state = statesByItem.get(item);

            // Items without a state or a session are skipped entirely, and even under roll they
            // are neither reset nor removed.
            if (state == null) {
                continue;
            }

            ImpressionSession session = state.getSession();

            if (session == null) {
                continue;
            }

            onImpressionRecorded(item, state, roll);

            // Emitted only with a non-empty id, a reportable state, and a session that has a start
            // time and some accumulated duration.
            if (!TextUtils.isEmpty(item.getId()) && state.isReportable()
                    && session.startTime > 0 && session.duration > 0) {
                JSONObject object = new JSONObject();
                try {
                    object.put("id", item.getId());
                    object.put("type", item.getType());
                    // Converts the session start to wall-clock seconds: with currentTimeMillis
                    // 90,000, timestamp 70,000 and startTime 20,000, time is 90,000 − 50,000 =
                    // 40,000 ms, stored as 40.
                    long time = currentTimeMillis;
                    if (timestamp > session.startTime) {
                        time -= timestamp - session.startTime;
                    }
                    time /= 1000;
                    object.put("time", time);
                    long duration = session.duration;
                    long maxDuration = session.maxDuration;
                    if (duration > 0) {
                        object.put("duration", duration);
                    }
                    // Added once a session holds two or more segments: segments of 300 and 700
                    // give duration 1000 and max_duration 700.
                    if (maxDuration > 0 && duration != maxDuration) {
                        object.put("max_duration", maxDuration);
                    }
                    JSONObject extra = item.getExtra();
                    if (extra != null) {
                        // Extra keys are copied after the standard fields, so an extra named id,
                        // type, time or duration overwrites them; the map below is merged last and
                        // wins over both.
                        for (Iterator<?> keys = extra.keys(); keys.hasNext(); ) {
                            String key = (String) keys.next();
                            Object value = extra.opt(key);
                            object.put(key, value);
                        }
                    }
                    extra = extrasByItem.get(item);
                    if (extra != null) {
                        for (Iterator<?> keys = extra.keys(); keys.hasNext(); ) {
                            String key = (String) keys.next();
                            Object value = extra.opt(key);
                            object.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.put(object);
                // After reporting, the session is cleared, but the state and list entry survive
                // while the timer runs or the item is still cached; with no cache for the group, a
                // stopped item is always removed.
                if (roll) {
                    state.resetSession();
                    if (!state.isRunning()) {
                        if (snapshot == null || !snapshot.containsKey(item)) {
                            statesByItem.remove(item);
                            iterator.remove();
                        }
                    }
                }
            } else {
                // Sessions that were not emitted, such as those with no duration or a missing id,
                // are cleared by the same rule, so their time is discarded and not carried
                // forward.
                if (roll) {
                    state.resetSession();
                    if (!state.isRunning()) {
                        if (snapshot == null || !snapshot.containsKey(item)) {
                            statesByItem.remove(item);
                            iterator.remove();
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Registers the observer and fires it once so current hosts are marked dirty. A second
     * registration of the same observer throws IllegalStateException, which is swallowed, and the
     * immediate refresh is then skipped.
     */
    public void bindAdapter(RecyclerView.Adapter adapter) {
        try {
            adapter.registerAdapterDataObserver(adapterObserver);
            adapterObserver.onChanged();
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    public void trackImpression(@NonNull ImpressionGroup group, @NonNull ImpressionItem item, @NonNull ImpressionHost host) {
        trackImpression(group, item, host, null, null, true);
    }

    public void trackImpression(@NonNull ImpressionGroup group,
                                @NonNull ImpressionItem item, @NonNull ImpressionHost host,
                                @Nullable ImpressionListener listener, @Nullable ImpressionCallback callback, boolean reportable) {
        trackImpression(group, item, host, listener, callback, reportable, 0);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void trackImpression(@NonNull ImpressionGroup group,
                                @NonNull ImpressionItem item, @NonNull ImpressionHost host,
                                @Nullable ImpressionListener listener, @Nullable ImpressionCallback callback,
                                boolean reportable, @MonitorLevel int monitorLevel) {
        // Null arguments are silently ignored despite the annotations.
        if (group == null || item == null || host == null) {
            return;
        }

        // An existing state keeps its original thresholds, reportable flag and monitor level; only
        // the listener and callback are replaced, even with null.
        ImpressionState state = statesByItem.get(item);
        if (state == null) {
            state = new ImpressionState.ImpressionStateBuilder()
                    .withMinDuration(item.getMinDuration())
                    .withDelay(item.getDelay())
                    .withVisibleRatio(item.getVisibleRatio())
                    .withMonitorLevel(monitorLevel)
                    .withReportable(reportable)
                    .withListener(listener)
                    .withCallback(callback)
                    .build();
            statesByItem.put(item, state);
        } else {
            state.setListener(listener);
            state.setCallback(callback);
        }

        // Binding the shared state lets time from every host that displays this item build up in
        // one session.
        host.bindImpressionState(state);

        /* bind ImpressionManager to host*/
        if (!hosts.containsKey(host)) {
            hosts.put(host, null);
        }

        /* bind the given impression to the given group */
        List<ImpressionItem> list = itemsByGroup.get(group);
        if (list == null) {
            list = new ArrayList<>();
            itemsByGroup.put(group, list);
        }

        // Lookups rely on the item's equals and hashCode, so equal items share one state and one
        // list entry.
        if (!list.contains(item)) {
            list.add(item);
        }

        ImpressionCache<ImpressionItem> cache = cachesByGroup.get(group);
        if (cache == null) {
            cache = new ImpressionCache<>(maxCacheSize);
            cachesByGroup.put(group, cache);
        }
        // Recording on every call moves the item to the most-recent end of the LRU, which keeps it
        // from being pruned at the next rolling collection.
        cache.recordKey(item);
    }

    protected void onImpressionRecorded(ImpressionItem item, ImpressionState state, boolean roll) {

    }

    /**
     * Receives a non-empty array for one non-default group; returning null leaves that group out
     * of the results.
     */
    protected abstract T buildResult(ImpressionGroup group, JSONArray items);

    /**
     * The tracker only tells 0 apart from other values. With 0, window visibility changes can
     * start or end an impression; with any other value they only toggle scroll listening.
     */
    public @interface MonitorLevel {
    }
}
