/*
 * Starts phone sign-up by requesting a QUICK_LOGIN SMS code for a number, and routes the response
 * to the RegisterFragment. The presenter registers on the EventBus in onCreate and unregisters in
 * dismissLoading. Its SmsCodeEvent handler acts only on the record returned by the latest request.
 * A captcha set through setCaptcha goes out with every later request until clearCaptcha empties
 * it.
 */
package com.aldenor.android.bach.user.account

import android.content.Context
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.SmsCodeEvent
import com.aldenor.android.account.UserAction
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.events.EventBus
import com.ss.android.messagebus.Subscriber
import com.aldenor.android.bach.common.base.BasePresenter

class RegisterPresenter(
        context: Context,
        private val view3: RegisterFragment
) : BasePresenter<MvpView>(context) {

    /**
     * Record of the latest code request; SmsCodeEvents carrying any other id are ignored.
     */
    private var quickLoginId: CallRecord? = null
    private var phoneNumber = ""
    private var captcha = ""

    fun setCaptcha(captcha: String) {
        this.captcha = captcha
    }

    override fun onCreate(bundle: Bundle?, extras: Bundle?) {
        super.onCreate(bundle, extras)
        EventBus.register(this)
    }

    override fun dismissLoading() {
        EventBus.unregister(this)
        super.dismissLoading()
    }

    fun clearCaptcha() {
        captcha = ""
    }

    /**
     * Shows loading before the call, and the matching SmsCodeEvent handler hides it.
     */
    fun requestQuickLogin(phoneNumber: String) {
        this.phoneNumber = phoneNumber
        view3.showLoading2()
        quickLoginId = AccountManager.sendCaptcha(phoneNumber, captcha, UserAction.QUICK_LOGIN)
    }

    @Subscriber
    fun onEvent(event: SmsCodeEvent) {
        if (event.id != quickLoginId) return
        view3.hideLoading()
        // A non-empty captcha takes precedence over the error code, so the captcha dialog opens
        // even when an error is also set.
        if (event.captcha != null && event.captcha.isNotEmpty()) {
            view3.showCaptchaDialog(event.captcha)
        } else {
            if (event.error == ErrorCode.getOk()) {
                view3.navigateToSetPassword(event.phone)
            } else if (event.error == ErrorCode.getUserMobileHasRegister()) {
                view3.navigateToInputPassword(event.phone)
            } else {
                ToastUtil.showMessage(event.error.message)
            }
        }
    }
}
