/*
 * Handles sign-in, registration, password reset and logout for the app's account by bridging the
 * account SDK clients, Facebook and Google sign-in, the WebView cookie store and UserRepository.
 * init must run first, because it creates the two SDK clients and the Google client that the other
 * calls use. Each request method creates a CallRecord, starts an asynchronous call and returns the
 * record at once. The outcome arrives later as an EventBus event carrying that record. A
 * successful login copies cookies to the configured API host, stores the user id and fetches the
 * profile, which then reaches currentUserState and SessionManager through updateUser.
 */
package com.aldenor.android.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AndroidRuntimeException
import android.util.SparseArray
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.CacheLiveData
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.R
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.db.User
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.bytedance.sdk.account.api.response.AccountCallback
import com.bytedance.sdk.account.api.response.AccountResult
import com.bytedance.sdk.account.api.response.ApiResponse
import com.bytedance.sdk.account.model.*
import com.bytedance.sdk.account.resetpassword.callback.*
import io.reactivex.Observable
import java.util.HashMap

/**
 * A singleton, so the Google client, the action cache and the cookie helpers are shared by every
 * caller for the life of the process.
 */
object AccountManager {

    /**
     * Both SDK clients are lateinit and set only in init, so any method that reaches them before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var accountApi: com.bytedance.sdk.account.a.e
    private lateinit var platformApi: com.bytedance.sdk.account.a.f

    @SuppressLint("StaticFieldLeak")
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Keys are the phone number followed by the action name, so number "555" with REGISTER gives
     * "555REGISTER". Only recordAction writes an entry, always true, and nothing removes it, so a
     * pair stays marked until the process ends.
     */
    private val userActionCache = hashMapOf<String, Boolean>()
    private var facebookAppId = "327"
    private var googleAppId = "347"

    fun getSessionKey(): String = UserRepository.getLoginUserId()

    /**
     * False only when the stored key reads "0", which is the user id that logout stores.
     */
    fun isLoggedIn(): Boolean = getSessionKey() != "0"

    /**
     * Written by fetchUserInfo on success and by updateUser, so after logout it holds an empty
     * User.
     */
    val currentUserState: CacheLiveData<User> = CacheLiveData<User>()

    fun getUserChangeObservable(): Observable<UserChangeEvent> = SessionManager.userChanges

    fun init(context: Context) {
        // The application context is passed here, so the clients do not hold on to an Activity
        // passed as context.
        accountApi = com.bytedance.sdk.account.c.b.a(context.applicationContext)
        platformApi = com.bytedance.sdk.account.c.b.b(context.applicationContext)

        val serverClientId = context.getString(R.string.server_client_id)
        // loginWithGoogle reads idToken and serverAuthCode from the signed-in account, and these
        // are filled only because the options request both for the same server client id.
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope("profile"))
                .requestIdToken(serverClientId)
                .requestServerAuthCode(serverClientId)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(context, signInOptions)
        com.ss.android.a.c.a(AccountConfig(context))
    }

    /**
     * Order matters: providers are signed out first, then cookies are cleared, then id 0 is stored
     * and an empty User is published with ChangeType.LOGOUT, so listeners see the logged-out state
     * last.
     */
    fun logout() {
        try {
            LoginManager.getInstance().logOut()
        } catch (exception: AndroidRuntimeException) {
            com.bytedance.common.utility.f.d(tag, "facebook logout error", exception)
        }
        googleSignInClient.signOut()
        // The result of this call is ignored, and logout goes on without waiting for it.
        accountApi.a(object : AccountCallback<AccountResult>() {
            override fun onResult(response: AccountResult?) {}
        })
        clearCookies()
        UserRepository.setLoginUserId("0".toLong())
        updateUser(User(), ChangeType.LOGOUT)
    }

    /**
     * Fetches the profile for the current session key. The key must be stored before this is
     * called, which is why every login path calls setLoginUserId first. The profile is published
     * with the given change type.
     */
    fun fetchUserInfo(
        action: ChangeType = ChangeType.UPDATE,
        forceRefresh: Boolean = false
    ) {
        UserRepository
            .fetchUser(getSessionKey(), forceRefresh)
            .addObserver(object : RequestObserver<User>() {
                override fun onResult(data: User?, error: ErrorCode) {
                    // On an error code or null data nothing is updated and no event is posted, so
                    // a failed fetch leaves the previous user in place.
                    if (error == ErrorCode.getOk() && data != null) {
                        currentUserState.value = data
                        updateUser(data, action)
                    }
                }
            })
    }

    /**
     * Unlike fetchUserInfo, this only returns the stream and leaves currentUserState and
     * SessionManager unchanged.
     */
    fun getUserObservable(): Observable<User> {
            val userId = getSessionKey()
            return UserRepository.fetchMyInfo(userId)
        }

    /**
     * Keeps the live data and SessionManager in step. getCurrentUser reads from SessionManager, so
     * a user set only on currentUserState would not be returned there.
     */
    fun updateUser(user: User, changeType: ChangeType = ChangeType.UPDATE) {
        currentUserState.value = user
        SessionManager.updateUser(user, changeType)
    }

    fun getCurrentUser(): User {
            return SessionManager.currentUser
        }

    /**
     * Returns the record at once. The result comes later as a SmsCodeEvent with the same record
     * and the action code that was sent, so callers match events to requests by record.
     */
    fun sendCaptcha(number: String, captcha: String, userAction: UserAction): CallRecord {
        // Each call changes the action cache, so the first send for a number and action gets a
        // different code from any resend.
        val actionCode = getActionCode(userAction, number)
        val record = CallRecord.newRecord()
        accountApi.a(
            number,
            captcha,
            actionCode,
            object : BindDataCallback() {

                override fun onSuccess(response: ApiResponse<ErrorDialogModel>?) {
                    // If the response or its data is null, no event is posted, and a caller
                    // waiting on this record gets no reply. The two other callbacks below behave
                    // the same way.
                    val data = response?.data ?: return
                    val mobile = data.mobile
                    EventBus.post(
                        SmsCodeEvent(record, actionCode, mobile)
                    )
                }

                override fun onError(response: ApiResponse<ErrorDialogModel>?, errorCode: Int) {
                    val data = response?.data ?: return
                    EventBus.post(
                        SmsCodeEvent(
                            record, actionCode, data.mobile, null,
                            ErrorCode.fromCodeWithMessage(data.errorCode, data.description)
                        )
                    )
                }

                // The message from the SDK travels in the event so the UI can ask for a captcha
                // and retry with it.
                override fun onNeedCaptcha(response: ApiResponse<ErrorDialogModel>?, message: String?) {
                    val data = response?.data ?: return
                    EventBus.post(
                        SmsCodeEvent(record, actionCode, data.mobile, message)
                    )
                }
            })

        return record
    }

    /**
     * Passes the length and callback straight to the client. The result goes only to the given
     * callback, not to EventBus.
     */
    fun refreshCaptcha(captchaLength: Int, refreshCaptchaCallback: ProfileDataCallback) {
        accountApi.a(captchaLength, refreshCaptchaCallback)
    }

    // The code differs between the first and the later requests for a number and action.
    private fun getActionCode(action: UserAction, number: String): Int {
        val actionName = action.name
        val cacheKey = number + actionName

        // Worked example: the first request for "555" with REGISTER finds no entry, marks
        // "555REGISTER" and returns 3. Each later request for that pair returns 2. RESET_PASSWORD
        // goes 4 then 5, and QUICK_LOGIN goes 24 then 25.
        val withCaptcha = userActionCache[cacheKey] ?: false
        if (!withCaptcha) {
            recordAction(number, action)
        }

        val code =
            if (withCaptcha) {
                when (action) {
                    UserAction.REGISTER -> 2
                    UserAction.RESET_PASSWORD -> 5
                    UserAction.QUICK_LOGIN -> 25
                }
            } else {
                when (action) {
                    UserAction.REGISTER -> 3
                    UserAction.RESET_PASSWORD -> 4
                    UserAction.QUICK_LOGIN -> 24
                }
            }
        return code
    }

    /**
     * Builds the same key as getActionCode. The two must stay in step, or lookups would miss the
     * entries written here.
     */
    private fun recordAction(number: String, action: UserAction) {
        val actionName = action.name
        val cacheKey = number + actionName
        userActionCache[cacheKey] = true
    }

    /**
     * Shared result handler for Google and Facebook logins. The platform is carried only so the
     * LoginEvent can report it.
     */
    class PlatformLoginCallback(
        private val requestId: CallRecord,
        private val platform: Platform
    ) : AccountCallback<AccountResult>() {

        companion object {
            /**
             * Holds every callback from construction until its result arrives, keyed by the
             * record's value. A second callback built with the same record value replaces the
             * first in the array.
             */
            private val pendingCallbacks = SparseArray<PlatformLoginCallback>()
        }

        private val tag = "FacebookSignUpCallback"

        init {
            // Registration happens in the constructor, so every callback created for a login is
            // tracked before the SDK call starts.
            pendingCallbacks.put(requestId.value, this)
        }

        override fun onResult(response: AccountResult) {
            // Removed before any branch runs, so both success and failure release the entry.
            pendingCallbacks.remove(requestId.value)

            // Cookies are copied and the user id is stored before fetchUserInfo, because that call
            // reads the id through getSessionKey.
            if (response.success) {
                val userInfo = response.userInfo
                syncCookies()
                UserRepository.setLoginUserId(userInfo.userId)
                // forceRefresh is true and the change type is LOGIN, unlike the phone flows, which
                // use the defaults.
                fetchUserInfo(ChangeType.LOGIN, true)
                EventBus.post(
                    LoginEvent(
                        requestId, userInfo.userId, platform,
                        isNew = userInfo.isNewUser
                    )
                )
            } else {
                com.bytedance.common.utility.f.d(tag, response.errorMsg)
                // A failed login is reported with user id 0, isNew false and the SDK's error code.
                EventBus.post(
                    LoginEvent(
                        requestId, 0.toLong(), platform, null,
                        ErrorCode.fromCode(response.errorCode), false
                    )
                )
            }
        }
    }

    fun loginWithGoogle(result: GoogleSignInAccount): CallRecord {
        val record = CallRecord.newRecord()
        val extraMap = HashMap<String, String>()
        // Missing tokens are sent as empty strings rather than null, so the map never holds null
        // values. The access-token argument is null and the expiry is 0.
        extraMap["code"] = result.idToken ?: ""
        extraMap["access_token_secret"] = result.serverAuthCode ?: ""
        platformApi.a(
            googleAppId, "google", null,
            0L, extraMap, // play-services-auth 16.0.1 keeps the account's expiry private
            PlatformLoginCallback(record, Platform.google)
        )
        return record
    }

    /**
     * Sends the Facebook token together with its expiry in seconds. The result arrives as a
     * LoginEvent through PlatformLoginCallback.
     */
    fun loginWithFacebook(result: LoginResult): CallRecord {
        val record = CallRecord.newRecord()
        val accessToken = result.accessToken
        val extraParams = HashMap<String, String>()
        // Facebook's expiry Date is in milliseconds, so dividing by 1000 gives seconds, for
        // example 1,700,000,000,000 ms becomes 1,700,000,000.
        platformApi.a(
            facebookAppId,
            "facebook",
            accessToken.token,
            accessToken.expires.time / 1000,
            extraParams,
            PlatformLoginCallback(record, Platform.facebook)
        )
        return record
    }

    /**
     * Logs in with an SMS verification code. Success posts a LoginEvent with the new user id and
     * the isNewUser flag from the response.
     */
    fun loginWithPhoneCode(phone: String, verifyCode: String, captcha: String): CallRecord {
        val record = CallRecord.newRecord()
        accountApi.a(
            phone,
            verifyCode,
            captcha,
            object : LoginDataCallback() {

                override fun onNeedCaptcha(response: ApiResponse<QuickLoginModel>?, message: String?) {
                    val data = response?.data ?: return
                    EventBus.post(
                        LoginEvent(
                            record, 0.toLong(), Platform.phone, message,
                            ErrorCode.fromCode(data.errorCode), false
                        )
                    )
                }

                override fun onSuccess(response: ApiResponse<QuickLoginModel>?) {
                    if (response == null) return
                    val data = response.data ?: return
                    val userInfo = data.response
                    val userId = userInfo.userId
                    val isNewUser = userInfo.isNewUser
                    syncCookies()
                    // Must come before fetchUserInfo, which looks up the profile through
                    // getSessionKey.
                    UserRepository.setLoginUserId(userId)
                    fetchUserInfo()
                    com.bytedance.common.utility.f.b(
                        tag, "login_account , $phone , $captcha, $isNewUser, $userId"
                    )
                    EventBus.post(
                        LoginEvent(
                            record, userId, Platform.phone, null,
                            ErrorCode.getOk(), isNewUser
                        )
                    )
                }

                // Errors from this login are posted as a RegisterEvent with user id 0. The
                // response's code and description are used when data is present, otherwise the
                // callback's errorCode.
                override fun onError(response: ApiResponse<QuickLoginModel>?, errorCode: Int) {
                    if (response?.data != null) {
                        val data = response.data
                        val result = RegisterEvent(
                            record, 0.toLong(), phone, null,
                            ErrorCode.fromCodeWithMessage(data.errorCode, data.description)
                        )
                        EventBus.post(result)
                    } else {
                        val result = RegisterEvent(
                            record,
                            0.toLong(), phone, null, ErrorCode.fromCode(errorCode)
                        )
                        EventBus.post(result)
                    }
                }
            })
        return record
    }

    /**
     * On success the new account is logged in at once: cookies are copied, the id is stored, the
     * profile is fetched and a LoginEvent, not a RegisterEvent, is posted.
     */
    fun registerWithPhone(
        phone: String,
        verifyCode: String,
        password: String,
        captcha: String
    ): CallRecord {
        val record = CallRecord.newRecord()
        accountApi.a(phone, verifyCode, password, captcha, object : AccountDataCallback() {

            override fun onSuccess(response: ApiResponse<RegisterModel>?) {
                if (response == null) return
                val data = response.data ?: return
                val userInfo = data.response
                val userId = userInfo.userId
                val isNewUser = userInfo.isNewUser
                syncCookies()
                UserRepository.setLoginUserId(userId)
                fetchUserInfo()
                com.bytedance.common.utility.f.b(
                    tag, "login_account , $phone , $captcha, $isNewUser, $userId"
                )
                EventBus.post(
                    LoginEvent(
                        record, userId, Platform.phone, null,
                        ErrorCode.getOk(), isNewUser
                    )
                )
            }

            override fun onError(response: ApiResponse<RegisterModel>?, errorCode: Int) {

                com.bytedance.common.utility.f.c(
                    tag,
                    "registerAccount, onError, onError:$errorCode, response:${response?.toString()}"
                )

                if (response?.data != null) {
                    val data = response.data
                    val result = RegisterEvent(
                        record, 0.toLong(), phone, null,
                        ErrorCode.fromCodeWithMessage(data.errorCode, data.description)
                    )
                    EventBus.post(result)
                } else {
                    val result = RegisterEvent(
                        record,
                        0.toLong(), phone, null, ErrorCode.fromCode(errorCode)
                    )
                    EventBus.post(result)
                }

            }

            override fun onNeedCaptcha(response: ApiResponse<RegisterModel>?, message: String?) {
                if (response == null) return
                val data = response.data ?: return
                val userInfo = data.response
                // The nested response may be missing here, so the user id falls back to 0 instead
                // of throwing.
                val userId = userInfo?.userId ?: 0L
                EventBus.post(
                    RegisterEvent(
                        record, userId, phone, message,
                        ErrorCode.fromCodeWithMessage(data.errorCode, data.description)
                    )
                )
            }
        })
        return record
    }

    /**
     * Follows the same success order as the other phone flows: cookies are copied, then the id is
     * stored, then the profile is fetched, then the event is posted.
     */
    fun loginWithPhonePassword(phone: String, password: String, captcha: String): CallRecord {
        val record = CallRecord.newRecord()
        accountApi.a(phone, password, captcha, object : SessionDataCallback() {

            override fun onSuccess(response: ApiResponse<LoginModel>?) {
                if (response == null) return
                val data = response.data ?: return
                syncCookies()
                val userInfo = data.response
                UserRepository.setLoginUserId(userInfo.userId)
                fetchUserInfo()
                val isNewUser = data.response.isNewUser
                val userId = data.response.userId
                com.bytedance.common.utility.f.b(
                    tag, "login_account , $phone , $captcha, $isNewUser, $userId"
                )
                EventBus.post(
                        LoginEvent(
                                record, userId, Platform.phone, null,
                                ErrorCode.getOk(), isNewUser
                        )
                )
            }

            // Both branches post a failed LoginEvent built from the callback's errorCode, not from
            // the response data.
            override fun onError(response: ApiResponse<LoginModel>?, errorCode: Int) {
                if (response?.data != null) {
                    val result = LoginEvent(
                            record, 0.toLong(), Platform.phone, null,
                            ErrorCode.fromCode(errorCode), false
                    )
                    EventBus.post(result)
                } else {
                    val result = LoginEvent(
                            record,
                            0.toLong(), Platform.phone, null, ErrorCode.fromCode(errorCode), false
                    )
                    EventBus.post(result)
                }

            }

            override fun onNeedCaptcha(response: ApiResponse<LoginModel>?, message: String?) {
                if (response == null) return
                val data = response.data ?: return
                val result = LoginEvent(
                        record,
                        0.toLong(), Platform.phone, message,
                        ErrorCode.fromCode(data.errorCode),
                        false
                )
                EventBus.post(result)

            }
        })
        return record
    }

    /**
     * A successful reset also logs the user in, in the same order as the login flows, and posts a
     * ResetPasswordEvent with the user id and the mobile number from the response.
     */
    fun resetPassword(phone: String, code: String, password: String, captcha: String): CallRecord {
        val record = CallRecord.newRecord()
        accountApi.a(phone, code, password, captcha, object : ResetPasswordQueryCallback() {

            override fun onSuccess(response: ApiResponse<SocialLoginModel>?) {
                if (response == null) return
                val data = response.data ?: return
                syncCookies()
                UserRepository.setLoginUserId(data.response.userId)
                fetchUserInfo()
                val userId = data.response.userId
                val mobile = data.mobile
                EventBus.post(
                        ResetPasswordEvent(
                                record, userId, mobile, null
                        )
                )
            }

            override fun onError(response: ApiResponse<SocialLoginModel>?, errorCode: Int) {
                if (response?.data != null) {
                    val data = response.data
                    val result = ResetPasswordEvent(
                            record, 0.toLong(), data.mobile, null,
                            ErrorCode.fromCodeWithMessage(data.errorCode, data.description)
                    )
                    EventBus.post(result)
                } else {
                    // Without response data, the event reports the phone number the caller passed
                    // in.
                    val result = ResetPasswordEvent(
                            record,
                            0.toLong(), phone, null,
                            ErrorCode.fromCode(errorCode)
                    )
                    EventBus.post(result)
                }
            }

            override fun onNeedCaptcha(response: ApiResponse<SocialLoginModel>?, message: String?) {
                if (response == null) return
                val data = response.data ?: return
                val userId = data.response.userId
                val mobile = data.mobile
                EventBus.post(
                        ResetPasswordEvent(
                                record, userId, mobile, message,
                                ErrorCode.fromCodeWithMessage(data.errorCode, data.description)
                        )
                )
            }
        })
        return record
    }

    /**
     * Requires init. The account that comes back from this sign-in flow is the input
     * loginWithGoogle expects.
     */
    fun getGoogleSignInIntent(): Intent = googleSignInClient.signInIntent

    // Copies the cookies of the default API host to the configured API host, except odin_tt.
    private fun syncCookies() {
        val apiUrl = ApiFactory.baseHost
        val apiUri = Uri.parse(apiUrl)
        // When the configured host is the fixed default host, the cookies are already where
        // requests go, so nothing is copied or flushed.
        if (apiUri.host == "api.anote-app.com") {
            return
        }
        val cookieManager = CookieManager.getInstance()
        val cookiesHeader = cookieManager.getCookie("https://api.anote-app.com")
        // The header is split on ";" and each part on "=". For "a=1; odin_tt=x; c=x=y", only "a=1"
        // is copied, because odin_tt is excluded and "c=x=y" splits into three parts.
        cookiesHeader?.let { header ->
            header.split(";").forEach { cookie ->
                val cookieStr = cookie.trim()
                val cookieItem = cookieStr.split("=")
                if (cookieItem.size == 2 && cookieItem[0] != "odin_tt") {
                    cookieManager.setCookie(apiUrl, cookieStr)
                }
            }
        }
        // From API 21 on, flush persists the change. Older versions use CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
            CookieSyncManager.getInstance().startSync()
        }
    }

    private fun clearCookies() {
        val cookieManager = CookieManager.getInstance()
        // The threshold here is above LOLLIPOP, while syncCookies uses LOLLIPOP or above, so on
        // API 21 exactly this method takes the CookieSyncManager path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null)
            cookieManager.removeSessionCookies(null)
            cookieManager.flush()
        } else {
            // CookieSyncManager.getInstance throws unless createInstance has run in the process,
            // so it is created here before sync is called.
            CookieSyncManager.createInstance(AppContextHolder.getContext())
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            CookieSyncManager.getInstance().sync()
            CookieSyncManager.getInstance().startSync()
        }
    }

    /**
     * Reads the cookies for the configured API host at each access. It gives an empty string when
     * there are none, and only the length goes to the utility call.
     */
    val cookieString: String
        get() {
            val baseUrl = ApiFactory.baseHost
            val cookie = CookieManager.getInstance().getCookie(baseUrl)
            val cookieStr = cookie ?: ""
            com.bytedance.common.utility.f.e(tag, "cookieStr length: ${cookieStr.length}")
            return cookieStr
        }

    /**
     * Returns the current value of the private TAG field, which is used by the calls in the logout
     * and phone-login flows.
     */
    val tag: String
        get() = this.TAG

    private var TAG = "AccountManager"
}
