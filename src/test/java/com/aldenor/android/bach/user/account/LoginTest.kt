package com.aldenor.android.bach.user.account

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.app.Running.idle
import com.aldenor.android.bach.app.Running.toastText
import com.aldenor.android.bach.app.Running.waitFor
import com.aldenor.android.bach.user.profile.ProfileActivity
import com.aldenor.android.common.module.AppModule
import com.aldenor.android.common.module.ModuleManager
import com.aldenor.android.common.router.IntentNavigator
import com.aldenor.android.common.router.SceneState
import com.aldenor.android.server.ApiServer
import com.aldenor.android.server.PassportEndpoints
import com.google.gson.JsonObject
import com.facebook.FacebookActivity
import com.facebook.login.FacebookSignInService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Log-in from the app's start: My Music's log-in (UserAccountService.launch) opens LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = ApiServer.shared

    @Before
    fun start() = Running.freshStart(app)

    /** A test that logs in waits until the app has its user: a post to the current user still queued as the test
     *  ends is dropped with the looper, and that LiveData then takes no post in the class's later tests. */
    @After
    fun tidyUp() = Running.tidyUp()

    @Test
    fun phoneCodeLogsInANewUserWhoGoesOnToTheProfile() {
        val login = openLogin()
        val password = askCode(login, "5550100")
        password.view!!.findViewById<EditText>(R.id.etInputVerificationCode)!!.setText(sentCode("+86 5550100"))
        password.view!!.findViewById<android.view.View>(R.id.ivSetPasswordConfirm)!!.performClick()
        waitFor { login.isFinishing }
        assertTrue(AccountManager.isLoggedIn())
        assertEquals(ProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The new account is signed up with the API under its id (on the code's error path), and the app has that user.
        val uid = server.store.rows("accounts").single { it.get("mobile").asString == "+86 5550100" }.get("user_id").asString
        waitFor { server.store.find("users", uid) != null && AccountManager.currentUserState.value?.userId == uid }
    }

    @Test
    fun aWrongCodeShowsTheWrongCodeDialog() {
        val login = openLogin()
        val password = askCode(login, "5550101")
        val wrong = if (sentCode("+86 5550101") == "123456") "654321" else "123456"
        password.view!!.findViewById<EditText>(R.id.etInputVerificationCode)!!.setText(wrong)
        password.view!!.findViewById<android.view.View>(R.id.ivSetPasswordConfirm)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(app.getString(R.string.phone_set_password_wrong_code_message), message)
        assertFalse(AccountManager.isLoggedIn())
        assertFalse(login.isFinishing)
    }

    @Test
    fun anEmptyPhoneFieldSendsNoCode() {
        val login = openLogin()
        login.findViewById<android.view.View>(R.id.btnSignUpFree)!!.performClick()
        idle()
        val register = page(login) as RegisterFragment
        val confirm = register.view!!.findViewById<android.view.View>(R.id.rlConfirm)!!
        assertFalse(confirm.isEnabled)
        // Blanks enable the button; the number sent is then empty and the service refuses it.
        register.view!!.findViewById<EditText>(R.id.etRegisterPhoneNumber)!!.setText("  ")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        // the service's own words for the refusal
        assertEquals("the mobile number is empty", toastText())
        assertTrue(server.store.rows("sms_codes").isEmpty())
        assertTrue(page(login) is RegisterFragment)
        // a refusal under a code the app has not met yet keeps the service's words as well
        assertEquals("try again later", com.aldenor.android.common.ErrorCode.fromCodeWithMessage(1301, "try again later").message)
    }

    @Test
    fun aRegisteredNumberLogsInWithItsPassword() {
        val login = openLogin()
        val page = askCode(login, "5550199")
        assertTrue(page is LoginFragment)
        val input = page.view!!.findViewById<EditText>(R.id.etInputPassword)!!
        input.setText("sesame42")
        page.view!!.findViewById<android.view.View>(R.id.ivConfirmPassword)!!.performClick()
        waitFor { login.isFinishing }
        assertEquals("1001", UserRepository.getLoginUserId())
        assertNull(shadowOf(app).nextStartedActivity)
        // Her own playlist, from My Music, is hers to edit; its owner opens her own homepage, the editable one.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
        val rainyDay = { shown(main) { it is TextView && it.text.toString() == "Rainy Day" } }
        waitFor { rainyDay() != null }
        tap(rainyDay()!!)
        waitFor { shown(main) { it.id == R.id.ivEdit } != null }
        tap(shown(main) { it is TextView && it.id == R.id.tvCollectionArtist && it.text.toString() == "Mira" }!!)
        waitFor { shown(main) { it.id == R.id.user_tvEdit } != null }
    }

    @Test
    fun theSessionEndsWithAnUnauthorizedAnswer() {
        AccountManager.loginWithPhonePassword("+86 5550199", "sesame42", "")
        waitFor { AccountManager.isLoggedIn() && server.store.rows("sessions").isNotEmpty() && AccountManager.currentUserState.value != null }
        // The server ends the session: the next call answers 401 and the app logs out.
        server.store.table("sessions").remove(0)
        AccountManager.fetchUserInfo(forceRefresh = true)
        waitFor { !AccountManager.isLoggedIn() && AccountManager.currentUserState.value?.userId == "" }
    }

    @Test
    fun aForgottenPasswordIsResetWithACodeAndLogsIn() {
        // Bayu's account, with a number of its own: the app asks a captcha for a number's second code request in a process.
        server.store.table("accounts").add(JsonObject().apply {
            addProperty("user_id", "1002"); addProperty("mobile", "+86 5550198"); addProperty("password", "sesame43")
        })
        val login = openLogin()
        val page = askCode(login, "5550198")
        page.view!!.findViewById<android.view.View>(R.id.tvRetrievePassword)!!.performClick()
        // The reset page sends a code to the number at once.
        waitFor { page(login) is PasswordFragment && server.store.rows("sms_codes").isNotEmpty() }
        val reset = page(login)!!.view!!
        reset.findViewById<EditText>(R.id.etInputVerificationCode)!!.setText(sentCode("+86 5550198"))
        reset.findViewById<EditText>(R.id.etSetNewPassword)!!.setText("lantern7")
        reset.findViewById<android.view.View>(R.id.ivSetPasswordConfirm)!!.performClick()
        waitFor { login.isFinishing }
        assertTrue(AccountManager.isLoggedIn())
        waitFor { AccountManager.currentUserState.value?.nickname == "Bayu" }
        assertEquals("lantern7", server.store.rows("accounts").single { it.get("mobile").asString == "+86 5550198" }.get("password").asString)
    }

    @Test
    fun facebookSignInLogsInANewUserThroughTheAccountService() {
        val login = openLogin()
        login.findViewById<android.view.View>(R.id.btnSignUpWithFacebook)!!.performClick()
        val asked = shadowOf(login).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, asked.intent.component!!.className)
        // Facebook's sign-in service answers: signed in; the app hands the token on to the account service.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, FacebookSignInService.answer(asked.intent, "10215"))
        waitFor { login.isFinishing }
        assertTrue(AccountManager.isLoggedIn())
        // The account service made the account, and the new user is signed up with the API under its id; the app has that user.
        val uid = server.store.rows("accounts").single { it.get("platform")?.asString == "facebook:fb.10215" }.get("user_id").asString
        waitFor { server.store.find("users", uid) != null && AccountManager.currentUserState.value?.userId == uid }
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()
        assertTrue(started.contains(ProfileActivity::class.java.name))
    }

    @Test
    fun googleSignInWithoutPlayServicesOffersToGetThem() {
        val login = openLogin()
        login.findViewById<android.view.View>(R.id.btnSignUpWithGoogle)!!.performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertTrue(generateSequence { shadowOf(login).nextStartedActivityForResult }.none { it.requestCode == 10001 })
        assertTrue(server.store.rows("accounts").none { it.get("platform")?.asString?.startsWith("google") == true })
    }

    /** The account module (registered by the app's start) launches its log-in screen. */
    private fun openLogin(): LoginActivity {
        val navigator = object : IntentNavigator {
            override fun navigate(intent: Intent, sceneState: SceneState?) {
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        ModuleManager.create(AppModule::class.java).blockingGet().launch(app, navigator)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertTrue(page(login) is UnionFragment)
        return login
    }

    /** Enters the number on the phone page and confirms; answers the page that follows. */
    private fun askCode(login: LoginActivity, number: String): Fragment {
        login.findViewById<android.view.View>(R.id.btnSignUpFree)!!.performClick()
        idle()
        val register = page(login) as RegisterFragment
        register.view!!.findViewById<EditText>(R.id.etRegisterPhoneNumber)!!.setText(number)
        register.view!!.findViewById<android.view.View>(R.id.rlConfirm)!!.performClick()
        waitFor { page(login) !is RegisterFragment }
        return page(login)!!
    }

    /** The shown view under [view] that [match]es. */
    private fun shown(view: View, match: (View) -> Boolean): View? = when {
        !view.isShown -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { shown(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /** Taps the view as a finger would: the nearest view around it that takes clicks. */
    private fun tap(view: View) {
        var target = view
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        idle()
    }

    /** The code the service sent to the phone. */
    private fun sentCode(mobile: String): String = PassportEndpoints.lastCode(server.store, mobile)!!

    private fun page(login: Activity): Fragment? =
        (login as LoginActivity).supportFragmentManager.findFragmentById(R.id.pageContainer)
}
