/*
 * Measures network traffic for battery accounting. On each lifecycle callback it reads this
 * process's per-uid byte counters on a background executor and stores two cumulative records, one
 * for the foreground total and one for the background total. collect then takes the first and last
 * accumulated value of each kind within the requested slice and stores the differences in
 * BatteryStats. If background exceeds 5 MB or either delta is negative, it also sends a
 * battery_error status with the raw records. Everything is skipped when BatteryTracker is
 * disabled.
 */
package com.bytedance.apm.battery.monitor;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.bytedance.apm.thread.TaskExecutor;
import com.bytedance.apm.battery.core.BatteryProvider;
import com.bytedance.apm.battery.core.BatteryStats;
import com.bytedance.apm.battery.core.BatteryTracker;
import com.bytedance.frameworks.core.monitor.model.MonitorRecord;
import com.bytedance.framwork.core.monitor.MonitorReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 用于流量的耗电检测
 */

public class TrafficMonitor extends BatteryMonitor {

    public TrafficMonitor() {
        super("traffic");
    }

    @Override
    public void collect(final BatteryStats stats, List<MonitorRecord> list, int start, int end) {
        // When tracking is disabled, both traffic values are set to 0 instead.
        if (BatteryTracker.isEnabled()) {
            // Zero doubles as the "no record seen yet" marker. For foreground values 0, 100 and
            // 300, frontStart stays 0 on the first record, becomes 100 on the second, and front
            // ends up 300 - 100 = 200.
            long frontStart = 0, frontEnd = 0, backgroundStart = 0, backgroundEnd = 0;

            // The slice runs from start inclusive to end exclusive.
            for (int i = start; i < end; i++) {
                MonitorRecord r = list.get(i);
                // Only records of this monitor's type with a non-negative accumulated value take
                // part.
                if (TextUtils.equals(type, r.type)
                        && r.getAccumulated() >= 0) {
                    if (r.isFront()) {
                        if (frontStart == 0) {
                            frontStart = r.getAccumulated();
                        }
                        frontEnd = r.getAccumulated();
                    } else {
                        if (backgroundStart == 0) {
                            backgroundStart = r.getAccumulated();
                        }
                        backgroundEnd = r.getAccumulated();
                    }
                }
            }

            // Each total is the last snapshot minus the first one. With no matching records both
            // totals are 0. If a later snapshot is smaller than an earlier one, the result is
            // negative and triggers the report below.
            long front = frontEnd - frontStart;
            long background = backgroundEnd - backgroundStart;
            stats.setFrontTraffic(front);
            stats.setBackgroundTraffic(background);

            // The threshold is 5 * 1024 * 1024 = 5,242,880 bytes of background traffic.
            if (background > 5 * 1024 * 1024 || background < 0 || front < 0) {
                try {
                    JSONObject exception = new JSONObject();

                    // The matching records are serialized into one string and stored under
                    // "extra", so the report carries the raw snapshots that produced the totals.
                    StringBuffer extra = new StringBuffer();
                    extra.append("[");
                    for (int i = start; i < end; i++) {
                        MonitorRecord r = list.get(i);
                        if (TextUtils.equals(type, r.type)
                                && r.getAccumulated() >= 0) {
                            JSONObject temp = new JSONObject();
                            temp.put("front", r.isFront());
                            temp.put("accu", r.getAccumulated());
                            temp.put("startUUID", r.getStartUuid());
                            temp.put("processName", r.getProcessName());
                            temp.put("timestamp", r.getTimestamp());

                            extra.append(temp.toString());
                            extra.append(",");
                        }
                    }
                    extra.append("]");
                    exception.put("extra", extra.toString());
                    exception.put("eatra_start", start);
                    exception.put("extra_end", end);

                    // The status codes are checked in order: 11 means background is over the
                    // limit, 12 means background is negative, and 13 is left for a negative front
                    // value when background is in range.
                    if (background > 5 * 1024 * 1024) {
                        MonitorReporter.monitorStatus("battery_error", 11, exception);
                    } else if (background < 0) {
                        MonitorReporter.monitorStatus("battery_error", 12, exception);
                    } else {
                        MonitorReporter.monitorStatus("battery_error", 13, exception);
                    }

                } catch (Exception e) {
                }
            }

        } else {
            stats.setFrontTraffic(0);
            stats.setBackgroundTraffic(0);
        }
    }

    /**
     * Each lifecycle callback takes a snapshot, so every foreground or background interval is
     * bounded by a pair of records that collect can subtract.
     */
    @Override
    public void onStart() {
        recordTrafficSnapshot();
    }

    @Override
    public void onStop() {
        recordTrafficSnapshot();
    }

    @Override
    public void onRestart() {
        recordTrafficSnapshot();
    }

    /**
     * 进入前后台时记录流量当前的值
     */
    private void recordTrafficSnapshot() {
        // The file is read on TaskExecutor, so the records' timestamps reflect when the task runs,
        // not when the callback fired.
        if (BatteryTracker.isEnabled()) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                      // If readLines fails it returns null, and iterating over null throws; that
                      // exception is caught here, so no records are added for that snapshot.
                      try {
                          Pair<Long, Long> rcv_send = readTrafficStats(BatteryProvider.getInstance().getContext());
                          // The first value of the pair is the foreground total and the second is
                          // the background total. The boolean argument tells the two records
                          // apart.
                          MonitorRecord record = new MonitorRecord(true, System.currentTimeMillis(), type, rcv_send.first);
                          BatteryTracker.addRecord(record);

                          record = new MonitorRecord(false, System.currentTimeMillis(), type, rcv_send.second);
                          BatteryTracker.addRecord(record);

                      } catch (Exception e) {

                      }
                }
            });
        }
    }

    public static Pair<Long, Long> readTrafficStats(Context context) {

        // Only lines whose uid column matches this process's uid are summed.
        int uid = android.os.Process.myUid();
        long frontRcvBytes = 0, frontSendBytes = 0;
        long backgroundRcvBytes = 0, backgroundSendBytes = 0;

        List<String> uidlines = readLines(new File("/proc/net/xt_qtaguid/stats"), "utf-8");
        for (String line : uidlines) {
            // Columns are split on single spaces. Column 3 holds the uid, column 4 the counter
            // set, and columns 5 and 7 the received and sent bytes.
            String[] fields = line.split(" ");
            try {
                // A line whose uid column is not an integer, such as the header line, throws
                // NumberFormatException and is skipped.
                if (uid == Integer.parseInt(fields[3])) {
                    long rcvBytes = Long.parseLong(fields[5]);
                    long sendBytes = Long.parseLong(fields[7]);
                    // Any non-zero counter set is summed as foreground; set 0 is summed as
                    // background.
                    if (Long.valueOf(fields[4]) != 0) {
                        frontRcvBytes += rcvBytes;
                        frontSendBytes += sendBytes;
                    } else {
                        backgroundRcvBytes += rcvBytes;
                        backgroundSendBytes += sendBytes;
                    }
                }

            } catch (NumberFormatException ex) {

            }
        }

        // Each total adds received and sent bytes together.
        long frontTraffic = frontRcvBytes + frontSendBytes;
        long backgroundTraffic = backgroundRcvBytes + backgroundSendBytes;

        // Negative sums, which can only come from overflow, are clamped to 0.
        if (frontTraffic < 0)
            frontTraffic = 0;
        if (backgroundTraffic < 0) {
            backgroundTraffic = 0;
        }
        return new Pair<>(frontTraffic, backgroundTraffic);
    }

    /**
     * Returns every line of the file, or null when the file is null or an IOException occurs.
     */
    public static List<String> readLines(File file, String charset) {
        BufferedReader reader = null;
        List<String> dataList;

        if (file == null)
            return null;
        try {
            dataList = new ArrayList<>();
            String line = null;
            int i = 1;
            // A null or blank charset falls back to FileReader and the platform default encoding.
            if (charset == null || charset.trim().length() == 0) {
                reader = new BufferedReader(new FileReader(file));
            } else {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            }
            while ((line = reader.readLine()) != null) {
                // i starts at 1 and only grows, so the check passes for each line and every line
                // is kept.
                if ((i++) >= 0) {
                    dataList.add(line);
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // The reader is closed on both the normal and the IOException path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dataList;
    }

    /**
     * A delay of 0 is reported to the BatteryMonitor base for this monitor.
     */
    @Override
    protected long getSampleDelay() {
        return 0;
    }
}
