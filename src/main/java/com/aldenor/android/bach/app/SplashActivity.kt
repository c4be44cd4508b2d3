/*
 * Shows a pulsing logo while launch configuration loads, then hands off to MainActivity. onCreate
 * starts the view model's config load, observes its configLoaded value and runs an enter scale
 * animation. Each animation's end listener either launches the main screen or starts the other
 * animation, so the logo grows and shrinks until a result arrives. The config fetch and its
 * three-second timer start only after the storage permission request resolves. startMainActivity
 * waits for the first enter animation to end and runs at most once.
 */
package com.aldenor.android.bach.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationManagerCompat
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.react.BachReactManager
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.acp.AcpListener
import com.aldenor.android.common.acp.AcpOptions
import com.aldenor.android.common.acp.AcpRunner
import com.aldenor.android.common.arch.BaseActivity2
import com.bytedance.apm.agent.annotation.TraceTime
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation
import com.bytedance.apm.agent.tracing.TraceMachine
import com.bytedance.common.utility.DebugLogger
import com.ss.android.common.util.EventsSender
import com.ss.android.module.verify_applog.VerifyManager
import com.ss.android.pushmanager.appmanager.PushSettingManager

class SplashActivity : BaseActivity2(page = PageRegistry.splashPage) {
    private lateinit var logoView: ImageView

    /**
     * Set from each non-null configLoaded value, including false; the animation listeners read it
     * to choose between launching and looping.
     */
    private var configLoaded: Boolean = false
    /**
     * Becomes true when the first enter animation ends and is never cleared, so from then on any
     * configLoaded value launches the main screen.
     */
    private var animationEnded: Boolean = false
    /**
     * Guards startMainActivity, which the observer and both listeners can all call.
     */
    private var mainStarted: Boolean = false

    private val enterAnimator = AnimatorSet()
    private val exitAnimator = AnimatorSet()
    private lateinit var viewModel: SplashViewModel

    /**
     * The first end also unlocks startMainActivity; if the config is not loaded yet, this hands
     * off to the shrink animation instead.
     */
    private val enterListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            animationEnded = true
            if (configLoaded) {
                startMainActivity()
            } else {
                exitAnimator.start()
            }
        }
    }
    /**
     * Closes the loop: when shrinking ends, either launch or grow again, so the logo pulses in
     * two-second cycles while configLoaded stays false.
     */
    private val exitListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (configLoaded) {
                startMainActivity()
            } else {
                enterAnimator.start()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        PageInstrumentation.onAction("com.aldenor.android.bach.app.SplashActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.SplashActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        // When another activity sits below this one in its task, the splash closes at once without
        // loading anything or animating, and the trace is closed before returning.
        if (!isTaskRoot) {
            finish()
            ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.SplashActivity", "onCreate", false)
            return
        } else {
            logoView = findViewById(R.id.logo)!!
            LaunchConfigManager.configLoadStarted = false
            viewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
            viewModel.loadConfig()
            // Any non-null value calls startMainActivity, even false. Example: the fetch returns
            // false at 0.5 s while the enter animation is still running, so nothing happens and
            // the logo keeps pulsing; three seconds after fetchLaunchData the reset hands over
            // false again, animationEnded is now true, and the main screen starts.
            viewModel.configLoaded.observe(this, Observer {
                if (it == null) return@Observer
                configLoaded = it
                DebugLogger.debug("Launch", "#startMain ${LaunchConfigManager.hasValidChannel}, ${LaunchConfigManager.configReady}, ${LaunchConfigManager.configLoadStarted}")
                startMainActivity()
            })
            // Grows the logo from half to full size over one second, with X and Y scaling
            // together; the exit set below reverses this.
            val enterXAnim = ObjectAnimator.ofFloat(logoView, "scaleX", 0.5f, 1.0f)
            val enterYAnim = ObjectAnimator.ofFloat(logoView, "scaleY", 0.5f, 1.0f)
            enterAnimator.apply {
                duration = 1000
                interpolator = AccelerateDecelerateInterpolator()
                play(enterXAnim).with(enterYAnim)
                addListener(enterListener)
            }
            val exitXAnim = ObjectAnimator.ofFloat(logoView, "scaleX", 1f, 0.5f)
            val exitYAnim = ObjectAnimator.ofFloat(logoView, "scaleY", 1f, 0.5f)
            exitAnimator.apply {
                duration = 1000
                interpolator = AccelerateDecelerateInterpolator()
                play(exitXAnim).with(exitYAnim)
                addListener(exitListener)
            }
            // Only the end of this animation sets animationEnded, so startMainActivity cannot
            // proceed before then.
            enterAnimator.start()
            BachReactManager.checkUpdate2()

            // The config fetch is chained to this request's result, so a pending permission dialog
            // also delays the fetch and its timeout.
            requestStoragePermission()

            // Copies the current system notification setting into the push settings on each
            // launch.
            var am = NotificationManagerCompat.from(AppContextHolder.getContext()).areNotificationsEnabled()
            PushSettingManager.getInstance().setNotificationEnabled(AppContextHolder.getContext(), am)
            ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.SplashActivity", "onCreate", false)
        }
    }

    /**
     * Supplies the splash layout to the base activity.
     */
    override fun getOverlayLayoutRes() = R.layout.activity_splash

    /**
     * Brackets super.onResume with trace marks under the splash start scene.
     */
    @TraceTime(category = "start", scene = "splash")
    override fun onResume() {
        TraceMachine.enterMethod("splash", "com.aldenor.android.bach.app.SplashActivity", "onResume", "start")
        PageInstrumentation.onAction("com.aldenor.android.bach.app.SplashActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.SplashActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.SplashActivity", "onResume", false)
        TraceMachine.exitMethod()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.SplashActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the listeners stops an animator that ends after destruction from starting
        // MainActivity or restarting the other animation.
        enterAnimator.removeListener(enterListener)
        exitAnimator.removeListener(exitListener)
    }

    /**
     * Returns early until the first enter animation has ended and after the first launch, so only
     * one MainActivity is started however many callers reach it.
     */
    private fun startMainActivity() {
        if (!animationEnded) return
        if (mainStarted) return
        mainStarted = true
        val mainIntent = Intent(this, MainActivity::class.java)

        // Forwards the launching URI so links opened through the splash reach MainActivity.
        mainIntent.data = intent.data

        // In debug builds only, the event sender is pointed at the debug log host and enabled
        // before the main screen starts.
        if (GlobalConfig.isDebuggable) {
            val host = DebugConfig.logAppServerHost
            EventsSender.inst().setHost(host)
            EventsSender.inst().setSenderEnable(true)
            VerifyManager.configure("YOUR_APP_ID", "", true)
        }
        startActivity(mainIntent)
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    /**
     * Starts the user info and config requests; the delayed reset means a slow config request
     * cannot hold the splash open past this timer.
     */
    private fun fetchLaunchData() {
        AccountManager.fetchUserInfo()
        viewModel.fetchConfig()
        // Stop waiting for the config after three seconds
        logoView.postDelayed({
            viewModel.resetConfigLoaded()
        }, 3000)
    }

    /**
     * Asks for write access to external storage, with rationale and denial dialogs; whether it is
     * granted or denied, launch continues through fetchLaunchData.
     */
    fun requestStoragePermission() {
        AcpRunner.request(this, AcpOptions.Builder()
                .setPermissions(*arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"))
                .setRationalBtnText(getString(R.string.download_permission_def_rational_btn_text))
                .setRationalMessage(getString(R.string.download_permission_def_rational_message))
                .setDeniedCloseBtnText(getString(R.string.download_permission_def_denied_close_btn_text))
                .setDeniedSettingBtnText(getString(R.string.download_permission_def_denied_setting_btn_text))
                .setDeniedMessage(getString(R.string.download_permission_def_denied_message))
                .build(), object : AcpListener {
            override fun onGranted() {
                try {
                    // Any error from download setup is dropped, so the launch data is still
                    // fetched.
                    DownloadManager.init(applicationContext)
                } catch (t: Throwable) {
                }
                fetchLaunchData()
            }

            override fun onDenied(permissions: List<String>) {
                fetchLaunchData()
            }
        }
        )
    }

    companion object {}
}
