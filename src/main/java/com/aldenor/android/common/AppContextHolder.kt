/*
 * Holds process-wide application state in a singleton. init keeps the Application in a weak
 * reference and reads package version, SIM country, a device string, manifest meta-data and the
 * current process name into private fields, which the getters then return. The other helpers
 * (screen metrics, storage, network, locale, permissions) look up the Application through getApp
 * on every call. init must run before any of them, because getApp asserts that the reference is
 * set and throws otherwise. Until init runs, the getters return their initial defaults.
 */
package com.aldenor.android.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.bytedance.common.utility.f
import java.lang.ref.WeakReference
import java.util.Locale

object AppContextHolder {

    private var isMainProcess: Boolean = false
    /**
     * Weak so the holder does not keep the Application alive by itself; it starts empty, so getApp
     * fails until init replaces it.
     */
    private var appRef: WeakReference<Application> = WeakReference(null)
    private var versionName: String = ""
    private var packageName: String = ""
    private var packageInfo: PackageInfo? = null
    private var simCountry: String = ""
    private var deviceInfo: String = ""
    private var versionCode: Int = 0
    private var updateVersionCode: Int = 0
    private var channel: String = "unknown"
    private var appId: String = ""
    /**
     * Resolved on first access and then kept, so it reflects the metrics of that moment, unlike
     * getDensity and dp2px, which read the current resources on every call.
     */
    val display: DisplayMetrics by lazy {
        getApp().resources.displayMetrics
    }
    private var processName: String = ""

    /**
     * The !! turns a cleared or never-set reference into a NullPointerException, so every caller
     * depends on init having run.
     */
    fun getApp(): Application = appRef.get()!!

    fun getContext(): Context = getApp()

    fun getApplication(): Application = getApp()

    fun getVersionName() = versionName

    fun getVersionCode() = versionCode

    fun getPackageName() = packageName

    fun getAppName(): String {
        return try {
            // Any failure loading the string resource yields a fixed fallback name instead of an
            // exception.
            getApp().getString(R.string.app_name) ?: ""
        } catch (ex: Exception) {
            "Drift"
        }
    }

    fun getSimCountry() = simCountry

    fun getDeviceInfo() = deviceInfo

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getUpdateVersionCode() = updateVersionCode

    fun getChannel() = channel

    fun getAppId() = appId

    fun getProcessName() = processName

    fun isMainProcess() = isMainProcess

    fun init(context: Application, appId: String) {
        this.appId = appId
        appRef = WeakReference(context)
        packageName = context.packageName
        val packageManager = context.packageManager
        // A NameNotFoundException here is not caught, so it would propagate out of init and leave
        // all later fields at their defaults.
        packageInfo = packageManager.getPackageInfo(packageName, 0)
        val packageInfo = packageInfo
        if (packageInfo != null) {
            versionName = packageInfo.versionName ?: ""
            versionCode = packageInfo.versionCode
        }

        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A null ISO code from the telephony service becomes "unknown".
        simCountry = telManager.simCountryIso ?: "unknown"
        // Model, OS release and manufacturer joined with " . ", e.g. model M1, release 10 and
        // manufacturer X give "M1 . 10 . X".
        deviceInfo = "${Build.MODEL} . ${Build.VERSION.RELEASE} . ${Build.MANUFACTURER}"

        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        if (appInfo != null) {
            // A missing meta-data bundle or missing keys leave 0 for UPDATE_VERSION_CODE and
            // "unknown" for CHANNEL.
            updateVersionCode = appInfo.metaData?.getInt("UPDATE_VERSION_CODE", 0) ?: 0
            channel = appInfo.metaData?.getString("CHANNEL", "unknown") ?: "unknown"
        }

        // Get process info
        val pid = Process.myPid()
        val am = getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningApps = am.runningAppProcesses
        if (runningApps != null) {
            // Finds this process's entry by pid. It counts as the main process only when its name
            // equals the package name, so a secondary process named like "pkg:push" gives false.
            // If no entry matches, processName and isMainProcess keep their defaults.
            for (procInfo in runningApps) {
                if (pid == procInfo.pid) {
                    f.b("AppUtil", "isMainProcess " + processName + ", " + pid + ", " + packageName)
                    processName = procInfo.processName
                    isMainProcess = processName == packageName
                }
            }
        }
    }

    fun getStatusBarHeight(): Int {
        return try {
            val resource = getApp().resources
            // getIdentifier returns 0 when the framework dimension is not found, and resolving id
            // 0 then throws, so that case also falls back to 30dp converted through dp2px.
            val resourceId: Int = resource.getIdentifier("status_bar_height", "dimen", "android")
            resource.getDimensionPixelSize(resourceId)
        } catch (e: Exception) {
            dp2px(30f)
        }
    }

    fun isExternalStorageWritable(): Boolean {
        return try {
            val state = Environment.getExternalStorageState()
            // Writable only in the fully mounted state; a read-only mount counts as not writable.
            Environment.MEDIA_MOUNTED == state
        } catch (e: Throwable) {
            f.d("AppUtil", "isExternalStorageWritable", e)
            false
        }
    }

    fun isExternalStorageReadable(): Boolean {
        return try {
            val state = Environment.getExternalStorageState()
            Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
        } catch (e: Throwable) {
            f.d("AppUtil", "isExternalStorageReadable", e)
            false
        }
    }

    fun getExternalStorageSpace(): Pair<Long, Long>? {
        // Returns usable and total bytes of the external storage root, or null when storage is not
        // readable or the file calls throw.
        if (!isExternalStorageReadable()) return null

        return try {
            val sdcardFile = Environment.getExternalStorageDirectory()
            Pair(sdcardFile.usableSpace, sdcardFile.totalSpace)
        } catch (e: Throwable) {
            null
        }
    }

    fun getWindowMetrics(): DisplayMetrics {
        val manager = getApp().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Fills a fresh DisplayMetrics from the default display on each call, unlike the cached
        // display property.
        return DisplayMetrics().apply {
            manager.defaultDisplay.getMetrics(this)
        }
    }

    fun getDensity(): Float {
        return getApp().resources.displayMetrics.density
    }

    fun dp2px(dp: Float): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28; at density 1.5 it gives 15.5, so 15.
        return (dp * getApp().resources.displayMetrics.density + 0.5f).toInt()
    }

    fun checkPermission(context: Context, permission: String): Int {
        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // applicationInfo is asserted non-null; any exception here is caught below and control
            // falls through to the final ContextCompat check.
            val targetSdkVersion: Int = packageInfo
                .applicationInfo!!
                .targetSdkVersion
            // On API 23 and up, an app targeting M or higher is checked with ContextCompat and an
            // older target with PermissionChecker. Below API 23 control skips this block and
            // reaches the ContextCompat check at the end.
            if (Build.VERSION.SDK_INT >= 23) {
                return if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    Log.i("AppUtil", "targetSdkVersion >= Build.VERSION_CODES.M")
                    ContextCompat.checkSelfPermission(context, permission)
                } else {
                    PermissionChecker.checkSelfPermission(context, permission)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ContextCompat.checkSelfPermission(context, permission)
    }

    fun isNetworkAvailable(): Boolean {
        val connectManager = getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectManager.activeNetworkInfo
        return (networkInfo != null && networkInfo.isAvailable)
    }

    fun isMobileNetworkAvailable(): Boolean {
        val connectManager = getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectManager.activeNetworkInfo
        return networkInfo != null
                && networkInfo.type == ConnectivityManager.TYPE_MOBILE
                && networkInfo.isAvailable
    }

    fun isWifiConnected(): Boolean {
        val connectManager = getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectManager.activeNetworkInfo
        // True whenever an active network exists and its type is anything other than mobile;
        // availability is not checked here.
        return networkInfo != null && networkInfo.type != ConnectivityManager.TYPE_MOBILE
    }

    fun getNetworkType(): Int {
        val connectManager = getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectManager.activeNetworkInfo
        // -1 means there is no active network or it is not available; otherwise the
        // ConnectivityManager type constant is returned, e.g. TYPE_MOBILE.
        if (networkInfo == null || !networkInfo.isAvailable) {
            return -1
        }
        return networkInfo.type
    }

    fun getLocale(): Locale {
        val resources = getApp().resources
        val configuration = resources.configuration
        var locale: Locale
        // From API 26 the first entry of the configuration's locale list is used, falling back to
        // the single locale field when the list is empty.
        if (Build.VERSION.SDK_INT >= 26) {
            locale = if (configuration.locales.isEmpty) {
                configuration.locale
            } else {
                configuration.locales.get(0)
            }
        } else {
            locale = configuration.locale
        }
        return locale
    }

    fun getStringRes(resId: Int): String? = getApp().getString(resId)

    fun exitApp() {
        // Terminates the whole VM process with status 0.
        System.exit(0)
    }
}
