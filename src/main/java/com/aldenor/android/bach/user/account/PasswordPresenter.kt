/*
 * Drives the password step of the phone sign-in flow for a PasswordFragment. onCreate registers
 * the presenter on the EventBus and reads the phone, region and action from the bundle.
 * submitPassword then sends a register, reset-password or quick-login request through
 * AccountManager and keeps the returned CallRecord. The @Subscriber handlers act only on events
 * whose id matches the stored record, and update the fragment from the result. Any captcha is sent
 * with the next request and cleared right after it, and dismissLoading unregisters the presenter
 * so later events no longer reach it.
 */
package com.aldenor.android.bach.user.account

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.RegisterEvent
import com.aldenor.android.account.ResetPasswordEvent
import com.aldenor.android.account.SmsCodeEvent
import com.aldenor.android.account.UserAction
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.user.log.SignUpIdentifyEvent
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.events.EventBus
import com.bytedance.common.utility.DebugLogger
import com.ss.android.messagebus.Subscriber

class PasswordPresenter(context: Context, private val view2: PasswordFragment) : BasePresenter<MvpView>(context) {

    /**
     * Filled from "PHONE_ACCOUNT" in onCreate, and empty if the bundle or key is missing; callers
     * outside the class can only read it.
     */
    var phoneAccount = ""
        private set
    /**
     * Null until onCreate runs; while it is null, submit skips the action branch and
     * submitPassword does nothing.
     */
    var userAction: UserAction? = null
        private set
    /**
     * Counts register attempts on this presenter instance and is reported in every
     * SignUpIdentifyEvent.
     */
    private var registerCount = 0

    /**
     * Records of the calls in flight; each event handler compares the event id with one of these
     * to skip responses to other calls.
     */
    private var sendCodeId: CallRecord? = null
    private var quickLoginId: CallRecord? = null
    private var resetPasswordId: CallRecord? = null

    private var authCode = ""
    /**
     * Set through setCaptcha, sent with the next AccountManager call, then emptied.
     */
    private var captcha = ""
    private var phoneRegion = ""

    //连续去注册的时间
    private var lastRegisterTime = SystemClock.currentThreadTimeMillis()

    /**
     * Registering on the EventBus first means responses to calls made later in this lifecycle can
     * reach the handlers; a missing or unknown "SET_PASSWORD_TYPE" falls through to QUICK_LOGIN,
     * e.g. a null bundle gives "" and so QUICK_LOGIN.
     */
    override fun onCreate(bundle: Bundle?, extras: Bundle?) {
        super.onCreate(bundle, extras)
        EventBus.register(this)
        phoneAccount = bundle?.getString("PHONE_ACCOUNT") ?: ""
        phoneRegion = bundle?.getString("PHONE_REGION") ?: ""
        userAction = when (bundle?.getString("SET_PASSWORD_TYPE") ?: "") {
            UserAction.RESET_PASSWORD.name -> UserAction.RESET_PASSWORD
            UserAction.REGISTER.name -> UserAction.REGISTER
            else -> UserAction.QUICK_LOGIN
        }
    }

    override fun dismissLoading() {
        EventBus.unregister(this)
        super.dismissLoading()
    }

    /**
     * Resets the countdown and hint views for any action; only RESET_PASSWORD sends a code right
     * away, and the title is set whenever userAction is non-null.
     */
    fun submit() {
        view2.resetCountDown(false)
        view2.initPhoneNumberHint()
        view2.onCountdownFinished()
        userAction?.let {
            if (userAction == UserAction.RESET_PASSWORD) {
                requestSendCode(phoneAccount, it)
            }
            view2.setTitleForAction(it)
        }
    }

    /**
     * Storing the record lets the SmsCodeEvent handler accept only this response; the captcha is
     * used once and then cleared.
     */
    fun requestSendCode(number: String, actionType: UserAction) {
        sendCodeId = AccountManager.sendCaptcha(number, captcha, actionType)
        setCaptcha(true, "")
    }

    /**
     * 重置调用完API后的loading状态
     */
    fun resetLoadingState() {
        view2.cancelCountDown()
        view2.toggleCountDownStatus(true)
    }

    fun setAuthCode(cache: String) {
        authCode = cache
    }

    /**
     * With clear set to true the captcha becomes empty and newCaptcha is ignored.
     */
    fun setCaptcha(clear: Boolean, newCaptcha: String) {
        captcha = if (clear) "" else newCaptcha
    }

    /**
     * Quick login takes no password, so the password argument is dropped on that path.
     */
    fun submitPassword(phoneNumber: String, authCode: String, password: String) {
        when (userAction) {
            UserAction.REGISTER -> registerAccount(phoneNumber, authCode, password)
            UserAction.RESET_PASSWORD -> resetPassword(phoneNumber, authCode, password)
            UserAction.QUICK_LOGIN -> quickLogin(phoneNumber, authCode)
            else -> {}
        }
    }

    /**
     * The result comes back as a RegisterEvent, which is matched through quickLoginId.
     */
    fun quickLogin(phoneNumber: String, authenticationCode: String) {
        DebugLogger.d(tag, "quickLogin, phoneNumber:$phoneNumber")
        quickLoginId = AccountManager.loginWithPhoneCode(phoneNumber, authenticationCode, captcha)
        setCaptcha(true, "")
    }

    fun registerAccount(phoneNumber: String, authenticationCode: String, password: String) {
        DebugLogger.d(tag, "registerAccount, phoneNumber:$phoneNumber")
        // The count goes up before logging, so the first attempt is reported as 1.
        registerCount++
        val timeCost = (SystemClock.currentThreadTimeMillis() - lastRegisterTime) / 1000
        // timeCost above is whole seconds by integer division, e.g. 4500 ms since the last mark
        // gives 4; moving the mark here makes the next attempt measure from this one.
        lastRegisterTime = SystemClock.currentThreadTimeMillis()
        val signUpIdentifyEvent = SignUpIdentifyEvent(phoneRegion, registerCount, timeCost)
        eventLog.logData(signUpIdentifyEvent)
        // Register shares quickLoginId with quickLogin, so the same RegisterEvent handler takes
        // both results.
        quickLoginId = AccountManager.registerWithPhone(phoneNumber, authenticationCode, password, captcha)
        setCaptcha(true, "")
    }

    fun resetPassword(phoneNumber: String, authCode: String, password: String) {
        DebugLogger.d(tag, "resetPassword,  phoneNumber:$phoneNumber")
        resetPasswordId = AccountManager.resetPassword(phoneNumber, authCode, password, captcha)
        setCaptcha(true, "")
    }

    /**
     * On an error the message is toasted; on success a dialog and a loading reset happen only when
     * the event carries a captcha.
     */
    @Subscriber
    fun onEvent(event: SmsCodeEvent) {
        if (event.id != sendCodeId) return
        view2.hideLoading()
        if (event.error != ErrorCode.getOk()) {
            ToastUtil.showMessage(event.error.message)
        } else {
            event.captcha?.let {
                view2.showCaptchaDialog(it)
                resetLoadingState()
            }
        }
    }

    /**
     * A wrong SMS code opens an alert, a required captcha opens the captcha dialog, success
     * finishes login with the returned user id, and any other error is toasted.
     */
    @Subscriber
    fun onEvent(event: RegisterEvent) {
        if (event.id != quickLoginId) return
        view2.hideLoading()
        when (event.error) {
            ErrorCode.getUserWrongSmsCode() -> AlertDialogBuilder(context)
                .setMessage(context.resources.getString(R.string.phone_set_password_wrong_code_message))
                .setPositiveButton(R.string.phone_set_password_error_dialog_ok, WrongCodeDialogListener)
                .show()
            ErrorCode.getUserNeedCaptcha() -> view2.showCaptchaDialog(event.captcha!!)
            ErrorCode.getOk() -> view2.finishLogin(event.userId)
            else -> ToastUtil.showMessage(event.error.message)
        }
    }

    @Subscriber
    fun onEvent(event: ResetPasswordEvent) {
        // The explicit null check stops an event with a null id from matching before any reset
        // request has been made.
        if (resetPasswordId == null || resetPasswordId != event.id) return
        view2.hideLoading()
        // The countdown is cancelled for every outcome; the branches below differ only in the flag
        // passed to resetCountDown and the follow-up UI.
        view2.cancelCountDown()
        when (event.error) {
            ErrorCode.getUserWrongSmsCode() -> {
                view2.resetCountDown(false)
                AlertDialogBuilder(context)
                    .setMessage(context.resources.getString(R.string.phone_set_password_wrong_code_message))
                    .setPositiveButton(R.string.phone_set_password_error_dialog_ok, ResetWrongCodeDialogListener)
                    .show()
            }
            ErrorCode.getUserWrongCaptcha(), ErrorCode.getUserNeedCaptcha() -> {
                view2.resetCountDown(false)
                view2.showCaptchaDialog(event.captcha!!)
            }
            ErrorCode.getOk() -> {
                view2.resetCountDown(false)
                view2.finishLogin(event.userId)
            }
            else -> {
                // Only unexpected errors pass true here; the other branches pass false.
                view2.resetCountDown(true)
                ToastUtil.showMessage(event.error.message)
            }
        }
    }
}
