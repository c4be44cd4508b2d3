/*
 * Application entry point that, at process start, sets up the app's SDKs, module registry, network
 * interceptors, accounts, push and player service, and tears some of them down on terminate.
 * Construction sets the static instance and marks startup timing through AppInstrumentation
 * start/end calls in init, attachBaseContext and onCreate. onCreate runs a fixed sequence.
 * Processes chosen by ProcessFilter return early, every other process sets up shared services, and
 * only the process named after the package binds the player service and registers global
 * receivers. appLogListener is built during construction and handed to AppLogManager, whose
 * callbacks finish monitor, security and push setup.
 */
package com.aldenor.android.bach.app

import android.app.ActivityManager
import android.content.Context
import android.support.multidex.MultiDexApplication
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.ChangeType
import com.aldenor.android.bach.app.net.UnauthorizedInterceptor
import com.aldenor.android.bach.app.startup.AppInfoProvider
import com.aldenor.android.bach.app.startup.AppLogManager
import com.aldenor.android.bach.app.startup.AppsFlyerInitializer
import com.aldenor.android.bach.app.startup.LeakGuard
import com.aldenor.android.bach.app.startup.MonitorManager
import com.aldenor.android.bach.app.startup.SecuritySdkManager
import com.aldenor.android.bach.app.startup.TtnetInitializer
import com.aldenor.android.bach.common.NotificationDispatcher
import com.aldenor.android.bach.common.net.NetImageLoadListener
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.common.utils.LaunchInitializer
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.debug.net.DebugInterceptor
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.playing.PlayerQualityListener
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.push.PushManager
import com.aldenor.android.bach.react.BachReactManager
import com.aldenor.android.bach.user.UserAccountService
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.AppStateReceiver
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.module.AppModule
import com.aldenor.android.common.module.ModuleContext
import com.aldenor.android.common.module.ModuleManager
import com.aldenor.android.common.module.PlayerModule
import com.aldenor.android.common.monitor.ImageLoadMonitor
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.aldenor.android.common.widget.image.LoaderMonitorListener
import com.aldenor.android.db.LavaDatabase
import com.bytedance.apm.agent.instrumentation.AppInstrumentation
import com.bytedance.common.utility.f
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.ss.android.common.applog.AppLog
import com.ss.android.deviceregister.d
import com.startup.process.ProcessFilter
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import org.json.JSONObject
import java.util.HashMap

open class BachApplication : MultiDexApplication() {
    /**
     * Kotlin runs init blocks and property initializers in source order, so this block runs first
     * and the one at the end of the class runs last; setting instance here makes app usable as
     * soon as the constructor returns.
     */
    init {
        AppInstrumentation.initStart()
        instance = this
    }

    companion object {
        var processName: String = ""
        /**
         * lateinit, so reading appContext or app before the constructor has run throws
         * UninitializedPropertyAccessException; appContext also needs the base context to be
         * attached.
         */
        private lateinit var instance: BachApplication

        val appContext: Context
            get() = instance.applicationContext

        val app: BachApplication
            get() = instance
    }

    override fun attachBaseContext(base: Context) {
        AppInstrumentation.attachBaseContextStart()
        super.attachBaseContext(base)
        // ErrorCode receives the base context here, before onCreate, so it is set up before any of
        // onCreate's steps run.
        ErrorCode.init(base)
        AppInstrumentation.attachBaseContextEnd()
    }

    /**
     * Looks for the runningAppProcesses entry with this pid and checks that its name equals the
     * package name. A process whose name differs, or a null process list, yields false. The local
     * processName shadows the companion's field and holds the package name.
     */
    fun isMainProcess(): Boolean {
        var pid = android.os.Process.myPid()
        val processName = packageName
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.runningAppProcesses?.forEach {
            if (pid == it.pid && it.processName == processName) {
                return true
            }
        }
        return false
    }

    override fun onCreate() {
        AppInstrumentation.onCreateStart()
        super.onCreate()

        // Processes that ProcessFilter skips get none of the setup below; onCreateEnd is still
        // called so the instrumentation start/end pair stays matched.
        if (ProcessFilter.shouldSkipInit(this)) {
            AppInstrumentation.onCreateEnd()
            return
        }

        // Installing any handler stops RxJava from passing undeliverable errors to the thread's
        // uncaught-exception handler, which would otherwise crash the process.
        RxJavaPlugins.setErrorHandler(Consumer<Throwable> {
            // errors reaching the global handler are ignored
        })

        // The host is bound before any registration; each register call pairs a module class with
        // a service class.
        ModuleManager.bindHost(ModuleContext("app", this))
        ModuleManager.register(AppModule::class.java, UserAccountService::class.java)
        ModuleManager.register(PlayerModule::class.java, PlayerQualityListener::class.java)

        LeakGuard.install(this)
        MonitorManager.initCrashReporting(this)

        // Both are appended to ApiFactory's shared interceptor list in this order.
        ApiFactory.interceptors.add(UnauthorizedInterceptor())
        ApiFactory.interceptors.add(DebugInterceptor())

        AppContextHolder.init(this, 1301.toString())
        registerActivityLifecycleCallbacks(SceneStack)

        FacebookSdk.sdkInitialize(applicationContext, null);
        AppEventsLogger.activateApp(this);

        // One AppInfoProvider instance is shared by the network initializer and AppLogManager.
        val appInfoProvider = AppInfoProvider(this)
        TtnetInitializer.init(appInfoProvider)

        ImagePipelineManager.initialize(this, listOf<LoaderMonitorListener>(NetImageLoadListener, ImageLoadMonitor))

        FacebookSdk.sdkInitialize(applicationContext);
        // AccountManager.init must come before getCurrentUser on the next line, which loads the
        // current user's playlists by userId.
        AccountManager.init(this)
        AccountRepository().loadUserWithPlaylists(AccountManager.getCurrentUser().userId, false)
        AppLogManager.init(appInfoProvider, appLogListener)
        AppsFlyerInitializer.initAppsFlyer(this)
        initPush()

        // Only the main process binds the player service, listens for app state and handles global
        // events; other processes that pass ProcessFilter still get all of the setup above.
        if (isMainProcess()) {
            PlayerController.bindService(AppContextHolder.getContext())
            AppStateReceiver.register(this)
            EventBus.register(GlobalEventHandler)
        }

        LaunchInitializer.init()
        // Download permission is reset when a user logs out or signs up, and every other change
        // type leaves it unchanged. The subscription is not disposed here, so it lasts as long as
        // the process.
        AccountManager.getUserChangeObservable()
            .subscribe {
                when (it.changeType) {
                    ChangeType.LOGOUT -> DeviceDownloadPermission.reset()
                    ChangeType.SIGNUP -> DeviceDownloadPermission.reset()
                    else -> Unit
                }
            }
        AppInstrumentation.onCreateEnd()
    }

    private fun initPush() {
        val context: Context = this

        PushManager.init(context, 1301)
        PushManager.setMessageHandler(NotificationDispatcher(context))
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // This can be called in a process that returned early from onCreate, where the image
        // pipeline was never set up.
        ImagePipelineManager.clearCachesIfInitialized(level)
    }

    override fun onTerminate() {
        super.onTerminate()
        DownloadManager.release(this)
        AppStateReceiver.unregister(this)
        LavaDatabase.getDatabase(this).close()
    }

    /**
     * Built during construction, before onCreate runs, so it already exists when onCreate passes
     * it to AppLogManager.init; each callback forwards to LaunchConfigManager.
     */
    private val appLogListener = object : AppLog.e {
        override fun b(dynamicParams: JSONObject?) {
            LaunchConfigManager.b(dynamicParams)
        }

        // Besides forwarding, this starts the monitor and the security SDK, then passes one empty
        // header map first to AppLog.a and later to the push call, so both receive the same
        // instance.
        override fun g() {
            LaunchConfigManager.g()
            MonitorManager.initMonitor(this@BachApplication)
            SecuritySdkManager.init(this@BachApplication)

            val customHeader = HashMap<String, String>()
            AppLog.a(customHeader)
            f.e("BachApplication", d.d())

            // Posted rather than run inline, so the immersion screen and the React update check
            // run later, on the main thread.
            MainThreadHandler.post(Runnable {
                LaunchConfigManager.showFirstLaunchImmersion()
                BachReactManager.checkUpdate2()
            })
            com.ss.android.pushmanager.a.a.a().a(this@BachApplication, customHeader)
        }

        override fun e(started: Boolean) {
            LaunchConfigManager.e(started)
        }
    }

    /**
     * Because it is last in the class, this runs after every property initializer, including
     * appLogListener, so initEnd marks the end of construction.
     */
    init {
        AppInstrumentation.initEnd()
    }
}
