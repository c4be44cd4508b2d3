/*
 * Hosts the login flow as fragment pages and runs the third-party sign-ins for them. onCreate gets
 * the shared LoginViewModel, opens UnionLogin as the root page and registers the Facebook
 * callback. createFragment hands that same model to each page that implements LoginCallback.
 * Facebook results come back through callbackManager in onActivityResult, and Google results come
 * back through request code 10001 to handleSignInResult; both show the progress dialog and pass
 * the account to the view model. The activity learns of success only from a LoginEvent on the
 * EventBus, which dismisses the dialog, opens ProfileActivity for new users and finishes.
 */
package com.aldenor.android.bach.user.account

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuItem
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.LoginEvent
import com.aldenor.android.account.Platform
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.setting.FragmentPageActivity
import com.aldenor.android.bach.user.account.listener.LoginCallback
import com.aldenor.android.bach.user.log.EnterSignUpEvent
import com.aldenor.android.bach.user.log.LoginSuccessEvent
import com.aldenor.android.bach.user.log.LoginThirdPartEvent
import com.aldenor.android.bach.user.profile.ProfileActivity
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.widget.LoadingDialog
import com.bytedance.common.utility.f
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.ss.android.messagebus.Subscriber

/**
 * 登录页面。
 */
class LoginActivity : FragmentPageActivity<LoginActivity.Page>(
        PageRegistry.loginPage), LoginCallback {

    /**
     * The scene logger is built from the current page state when the activity object is
     * constructed. Every analytics event in this class goes through it.
     */
    private val analytics = SceneLoggerFactory.create(getCurrentState())
    private lateinit var loginModel: LoginViewModel

    /**
     * Receives Facebook SDK results only because onActivityResult forwards every request code
     * other than 10001 to it.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    private val facebookCallback: FacebookCallback<LoginResult> = object : FacebookCallback<LoginResult> {
        // Shows the progress dialog before handing the result to the view model. In this class the
        // dialog is closed by onLoginSuccess or by the dismiss overloads.
        override fun onSuccess(result: LoginResult) {
            showProgress()
            loginModel.handleFacebookResult(result)
            analytics.logData(LoginThirdPartEvent(
                Platform.facebook, LoginThirdPartEvent.Result.success))
        }

        // Cancel and error (below) differ only in the toast text and the logged result. Neither
        // reaches the view model.
        override fun onCancel() {
            dismiss()
            ToastUtil.showMessage(R.string.action_cancel)
            analytics.logData(LoginThirdPartEvent(
                Platform.facebook, LoginThirdPartEvent.Result.cancel))
        }

        override fun onError(error: FacebookException?) {
            dismiss()
            ToastUtil.showMessage(R.string.FACEBOOK_LOGIN_ERROR)
            analytics.logData(LoginThirdPartEvent(
                Platform.facebook, LoginThirdPartEvent.Result.error))
        }
    }

    override fun getContentLayoutRes(): Int
        = R.layout.activity_login

    override fun getContainerId(): Int
        = R.id.pageContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before moveToPage because createFragment reads loginModel when it builds a
        // page, and reading the lateinit before this line would throw.
        loginModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        moveToPage(Page.UnionLogin, isRoot = true)
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
        // The lateinit dialog is set only here, so showProgress and dismiss work only after
        // onCreate. The user can cancel it with back or an outside tap.
        mProgressView = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(true)
            setCancelable(true)
        }
        EventBus.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginManager.getInstance().unregisterCallback(callbackManager)
        EventBus.unregister(this)
    }

    @Subscriber
    fun onLoginEvent(event: LoginEvent) {
        // A userId of zero or below is ignored: nothing is logged, the dialog stays up and the
        // activity stays open.
        if (event.userId > 0) {
            val region = AppContextHolder.getLocale().country
            analytics.logData(LoginSuccessEvent(
                region, event.platform, event.isNew))
            onLoginSuccess(event.userId, event.isNew)
        }
    }

    override fun onStart() {
        super.onStart()
        analytics.logData(EnterSignUpEvent())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_cancel) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menuInflater.inflate(R.menu.menu_login, menu)
        return true
    }

    /**
     * LoginDirect and RegisterPhone both build a RegisterFragment. The when has no else branch, so
     * every new Page constant needs a case here.
     */
    override fun createFragment(page: Page, args: Bundle?): Fragment {
        val fragment: Fragment = when (page) {
            Page.RegisterPhone -> RegisterFragment()
            Page.InputPassword -> LoginFragment()
            Page.RegisterSetPassword -> PasswordFragment()
            Page.UnionLogin -> UnionFragment()
            Page.LoginDirect -> RegisterFragment()
        }

        // Always leaves the fragment with a non-null arguments Bundle, which the !! below relies
        // on.
        if (args != null)  fragment.arguments = args
        else fragment.arguments = Bundle()

        if (fragment is LoginCallback) {
            fragment.bindViewModel(loginModel)
        }

        // Written after the caller's args are attached, so it replaces any "from_page" entry they
        // carried.
        fragment.arguments!!.putParcelable(
            "from_page", getCurrentState())
        return fragment
    }

    private lateinit var mProgressView: LoadingDialog

    fun showProgress() {
        if (!mProgressView.isShowing) {
            mProgressView.show()
        }
    }

    /**
     * The CallRecord is not read, so any call closes the dialog.
     */
    override fun dismiss(id: CallRecord) {
        mProgressView.dismiss()
    }

    /**
     * userId is not used here. Only isNew decides whether ProfileActivity opens before this
     * activity finishes.
     */
    fun onLoginSuccess(userId: Long, isNew: Boolean) {
        mProgressView.dismiss()
        if (isNew) {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        finish()
    }

    /**
     * Once the user is logged in, back finishes the activity instead of running the superclass
     * back handling.
     */
    override fun onBackPressed() {
        if (AccountManager.isLoggedIn()) finish()
        else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 10001: result of the Google sign-in started in startGoogleSignIn
        if (requestCode == 10001) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // Passing ApiException::class.java makes getResult rethrow a failed sign-in as that
            // type, so the catch below handles both cancel and error.
            val account = completedTask.getResult(ApiException::class.java)
            account!!

            showProgress()
            loginModel.handleGoogleAccount(account)
            analytics.logData(LoginThirdPartEvent(
                Platform.google, LoginThirdPartEvent.Result.success))
        } catch (e: ApiException) {
            f.d("Login", "signInResult:failed code=" + e.statusCode + ", code:", e)
            // Cancellation is told apart from other failures only by comparing the status code
            // with Status.RESULT_CANCELED.
            if (e.statusCode == Status.RESULT_CANCELED.statusCode) {
                analytics.logData(LoginThirdPartEvent(
                    Platform.google, LoginThirdPartEvent.Result.cancel))
                ToastUtil.showMessage(R.string.alert_google_login_canceled)
            } else {
                analytics.logData(LoginThirdPartEvent(
                    Platform.google, LoginThirdPartEvent.Result.error))
                ToastUtil.showMessage(R.string.alert_google_login_failed)
            }
        }
    }

    fun startGoogleSignIn() {
        val gServiceAvailability = GoogleApiAvailability.getInstance()
        // An exception from the availability check becomes a fixed code that is not
        // ConnectionResult.SUCCESS, so it takes the failure branch below.
        val resultCode = try {
            gServiceAvailability.isGooglePlayServicesAvailable(this)
        } catch (e: Exception) {
            16
        }

        if (resultCode != ConnectionResult.SUCCESS) {
            // Problems the user can resolve get the Play services error dialog; anything else
            // shows only the failure toast. In both cases sign-in is not started.
            if (gServiceAvailability.isUserResolvableError(resultCode)) {
                gServiceAvailability.getErrorDialog(
                    this, resultCode, 2404
                ).show()
            } else {
                ToastUtil.showMessage(R.string.alert_google_login_failed)
            }
        } else {
            // This request code must match the 10001 checked in onActivityResult.
            startActivityForResult(AccountManager.getGoogleSignInIntent(), 10001)
        }
    }

    fun onLoginRequested() {
        loginModel.loginWithFacebook(this, true)
    }

    /**
     * Left empty because the activity creates loginModel itself in onCreate and only passes it on
     * to pages.
     */
    override fun bindViewModel(model: LoginViewModel) {
    }

    enum class Page {
        UnionLogin, InputPassword, RegisterPhone, RegisterSetPassword, LoginDirect
    }

    companion object
}
