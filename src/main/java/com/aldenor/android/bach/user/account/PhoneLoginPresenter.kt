/*
 * Handles the password step of phone login and turns the account layer's reply into a dialog or a
 * toast on the login fragment. onCreate reads the phone account and region from the arguments and
 * registers for events. loginWithPhone keeps the record of the call it starts. onEvent handles
 * only the LoginEvent carrying that record. dismissLoading ends the subscription.
 */
package com.aldenor.android.bach.user.account

import android.content.Context
import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.LoginEvent
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.bach.user.log.PhoneLoginEvent
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.events.EventBus
import com.ss.android.messagebus.Subscriber

class PhoneLoginPresenter(
        context: Context,
        private val view: LoginFragment) : BasePresenter<MvpView>(context) {

    var phoneAccount: String = ""
        private set
    var password: String = ""
    var phoneRegion: String = ""
        private set

    /**
     * Null until loginWithPhone runs, so onEvent drops every LoginEvent that arrives before the
     * first request.
     */
    private var requestId: CallRecord? = null

    fun loginWithPhone(phoneNumber: String, password: String) {

        eventLog.logData(PhoneLoginEvent(phoneRegion.toString()))

        // Each call replaces the record, so only the reply to the latest request is handled.
        this.requestId = AccountManager.loginWithPhonePassword(phoneNumber, password, this.password)
    }

    override fun onCreate(arguments: Bundle?, saveInstanceState: Bundle?) {
        super.onCreate(arguments, saveInstanceState)
        phoneAccount = arguments?.getString("PHONE_ACCOUNT") ?: ""
        phoneRegion = arguments?.getString("PHONE_REGION") ?: ""

        // Without this registration onEvent is never called; dismissLoading undoes it.
        EventBus.register(this)
    }

    override fun dismissLoading() {
        EventBus.unregister(this)
        super.dismissLoading()
    }

    @Subscriber
    fun onEvent(event: LoginEvent) {
        // Replies to other callers' requests share the bus and are filtered out by the id
        // comparison.
        if (this.requestId == null || event.id != this.requestId) return

        if (event.error == ErrorCode.getUserWrongPassword()
                || event.error == ErrorCode.getUserPasswordErrorTryRetrievePassword()) {
            view.showRetrievePasswordDialog()
        } else if (event.error == ErrorCode.getUserNeedCaptcha()
                || event.error == ErrorCode.getUserWrongCaptcha()
                || event.error == ErrorCode.getUserInvalidCaptcha()) {
            // The `!!` throws if a captcha error arrives with no captcha attached.
            view.showCaptchaDialog(event.captcha!!)
        } else {
            // Every result not matched above shows its error message as a toast.
            ToastUtil.showMessage(event.error.message)
        }
    }

}
