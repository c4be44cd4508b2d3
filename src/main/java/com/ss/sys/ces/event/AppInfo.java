/*
 * Supplies identifiers for event records as strings, and each getter returns "" on any failure.
 * Device, install and app ids are read from SdkCore's static fields, and the user id is always "".
 * The version code comes from the package info of the Application, which is found through
 * reflection and then cached.
 */
package com.ss.sys.ces.event;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.ss.sys.ces.SdkCore;

public class AppInfo {
  private static Context context;
  private static Application application;
  
  public static String getDeviceId() {
    String deviceId = "";
    
    try {
      deviceId = SdkCore.deviceId;
    } catch (Throwable t) {
    }
    
    return deviceId;
  }
  
  public static String getInstallId() {
    String installId = "";
    
    try {
      installId = SdkCore.installId;
    } catch (Throwable t) {
    }
    
    return installId;
  }
  
  public static String getUserId() {
    String userId = "";
    
    return userId;
  }
  
  public static String getAppId() {
    String appId = "";
    
    try {
      long appIdNumber = SdkCore.appId;
      // An app id of 0 is treated as unset, so the result stays "".
      if (appIdNumber != 0) {
        appId = Long.toString(appIdNumber);
      }
    } catch (Throwable t) {
    }
    
    return appId;
  }
  
  public static String getVersionCode() {
    try {
      Context ctx = getApplication().getApplicationContext();
      PackageInfo info = ctx.getPackageManager()
      .getPackageInfo(ctx.getPackageName(), 0);
      
      return "" + info.versionCode;
    } catch (Throwable t) {
      return "";
    }
  }
  
  
  
  /**
   * Looks up the current Application through ActivityThread.currentApplication and keeps it in the
   * static field. It returns null if the lookup throws, and getVersionCode then turns that into
   * "".
   */
  private static Application getApplication() {
    if (application != null) {
      return application;
    }
    
    try {
      java.lang.reflect.Method counter = Class.forName("android.app.ActivityThread")
      .getMethod("currentApplication");
      application = ((Application) counter.invoke(null));
      
      return application;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    
    return null;
  }
}
