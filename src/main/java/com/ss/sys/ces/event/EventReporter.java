/*
 * Stores JSON events locally and uploads them in batches. saveEvents parses a payload into one or
 * more objects and stamps each with a time, the device, install, user and app ids, os, version
 * code and IP. It then inserts each into the EventStore under a time-prefixed key. uploadPending
 * queries recent events and posts them through HttpUploader, and SaveThread runs these two steps
 * in that order off the caller's thread. The store and the application context are shared statics,
 * created lazily and resolved through ActivityThread when no context is given.
 */
package com.ss.sys.ces.event;

import android.app.Application;
import android.content.Context;

import com.ss.android.common.applog.NetUtil;
import com.ss.sys.ces.store.EventStore;
import com.ss.sys.ces.net.HttpUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventReporter {
  /**
   * 60 * 60 * 7 = 25200 seconds; uploadPending passes a cutoff this far before now.
   */
  public static int maxAgeSeconds = 60 * 60 * 7;
  /**
   * Largest number of events requested from the store per upload.
   */
  public static int batchSize = 100;
  private static EventStore eventStore;
  private static Context appContext;
  private static boolean uploading;
  
  public EventReporter() {
    eventStore = EventStore.getInstance(getAppContext());
  }
  
  public static class SaveThread extends Thread {
    private String payload;
    
    public SaveThread(String argPayload) {
      payload = argPayload;
    }
    
    @Override
    public void run() {
      saveEvents(payload);
      
      uploadPending(null);
    }
  }

  /**
   * Uses the payload's "time" when it is present and nonzero. If it is missing, non-numeric or 0,
   * the current epoch second is written back into the payload, so the stored JSON and the key
   * carry the same time.
   */
  private static long getOrSetTime(JSONObject payload) {
    long payloadTime = 0;
    
    try {
      payloadTime = payload.getLong("time");
    } catch (Throwable t) {
    }
    if (payloadTime == 0) {
      payloadTime = System.currentTimeMillis() / 1000;
      
      try {
        payload.put("time", payloadTime);
      } catch (JSONException e) {
      }
    }
    
    return payloadTime;
  }
  
  
  public static Context getAppContext() {
    if (appContext != null) {
      return appContext;
    }
    
    try {
      java.lang.reflect.Method counter = Class.forName("android.app.ActivityThread")
      .getMethod("currentApplication");
      appContext = ((Application) counter.invoke(null)).getApplicationContext();
      
      return appContext;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    
    return null;
  }
  
  public static void uploadPending(Context ctx) {
    if (ctx == null) {
      ctx = getAppContext();
      if (ctx == null) {
        return;
      }
    }
    
    long start = 0;
    start = System.currentTimeMillis()/1000;

    // For example, at second 100000 the cutoff is 100000 - 25200 = 74800, passed with the
    // comparison ">?".
    long timeEnd = System.currentTimeMillis()/1000 - maxAgeSeconds;
    String data = getStore().queryEvents(timeEnd, ">?", batchSize);
    // An empty result from the store means there is nothing to send, so no request is made.
    if (data.equals("")) {
      return;
    }
    
    byte[] compressed = data.getBytes();
    
    HttpUploader client = new HttpUploader(ctx);
    client.upload("POST", "JSON", compressed);
    
    HttpUploader.uploadStartTime = start;
    HttpUploader.uploadTimeEnd = timeEnd;
  }
  
  public static void saveEvents(String payload) {
    if (payload == null || payload.equals("")) {
      return;
    }
    
    try {
      // A top-level object is saved as one event and an array element by element; any other value
      // is ignored. A non-object array element throws, and the catch ends the loop with the
      // earlier elements already saved.
      Object json = new JSONTokener(payload).nextValue();
      if (json instanceof JSONObject) {
        saveEvent((JSONObject)json);
      } else if (json instanceof JSONArray) {
        JSONArray arr = (JSONArray) json;
        for (int i = 0; i < arr.length(); i++) {
          saveEvent((JSONObject) arr.get(i));
        }
      }
    } catch (Throwable t) {
      
    }
  }
  
  public static boolean removeEvents(long timeEnd, String timeCut) {
    boolean success = true;
    
    try {
      getStore().deleteEvents(timeEnd, timeCut);
    } catch (Throwable t) {
      t.printStackTrace();
      
      success = false;
    }
    
    return success;
  }
  
  /**
   * Blank or non-numeric ids become 0; for example, the user id "" is always stored as 0.
   */
  private static long parseLongSafe(String text) {
    try {
      return Long.parseLong(text);
    } catch (Throwable t) {
      return 0l;
    }
  }
  
  public static EventStore getStore() {
    // The lock ensures concurrent callers create only one store here; the constructor also assigns
    // this field.
    synchronized (EventReporter.class) {
      if (eventStore == null) {
        eventStore = EventStore.getInstance(getAppContext());
      }
    }
    
    return eventStore;
  }
  
  private static boolean saveEvent(JSONObject payload) {
    boolean success = true;
    
    try {
      long payloadTime = getOrSetTime(payload);
      
      payload.put("did", parseLongSafe(AppInfo.getDeviceId()));
      payload.put("iid", parseLongSafe(AppInfo.getInstallId()));
      payload.put("uid", parseLongSafe(AppInfo.getUserId()));
      payload.put("aid", parseLongSafe(AppInfo.getAppId()));
      payload.put("os", "0");
      payload.put("version_code", parseLongSafe(AppInfo.getVersionCode()));
      payload.put("ip", NetUtil.getIp());
      
      String json = payload.toString();
      
      // The key is the event second plus an id from EventStore; for example, time 1000 gives
      // "1000_" followed by that id.
      String key = payloadTime + "_" + EventStore.nextId();
      getStore().insertEvent(key, payloadTime, json);
    } catch (Throwable t) {
      t.printStackTrace();
      
      success = false;
    }
    
    return success;
  }
}
