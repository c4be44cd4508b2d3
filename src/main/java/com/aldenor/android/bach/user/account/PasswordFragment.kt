/*
 * Screen where the user enters an SMS verification code and, unless the action is quick login, a
 * new password of 6 to 20 characters. PasswordPresenter is built with the hosting LoginActivity
 * and this fragment. Input goes to the presenter through submitPassword, setAuthCode and
 * setCaptcha. Both text fields re-run the same validateInput used by the confirm button, but with
 * submission turned off, so the button's enabled state follows the input. A single 60-second
 * CountDownTimer drives the resend label. It is started through resetCountDown and cancelled on
 * stop, on cancelCountDown and on finishLogin.
 */
package com.aldenor.android.bach.user.account

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.aldenor.android.account.UserAction
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.user.account.listener.LoginCallback
import com.aldenor.android.bach.user.widget.CaptchaDialog
import com.aldenor.android.bach.user.widget.LoadingButton
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.bytedance.common.utility.DebugLogger
import kotlinx.android.synthetic.main.fragemtn_password.*
import kotlin.math.roundToInt

class PasswordFragment :
    BaseFragment<PasswordPresenter>(PageRegistry.passwordPage),
    LoginCallback {

    /**
     * verifyCodeInput, passwordInput and loadingButton are first set in onContentViewCreated. host
     * is first set in createPresenter. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var verifyCodeInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var host: LoginActivity
    private lateinit var loadingButton: LoadingButton

    /**
     * This is set only by bindViewModel.
     */
    private var viewModel: LoginViewModel? = null

    /**
     * The timer runs for 60 s and ticks every 1 s. It is one shared instance for the whole
     * fragment, so every start and cancel acts on the same timer.
     */
    private val countDownTimer = object :
        CountDownTimer(60000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            // Ticks can arrive after the fragment is detached or its view is destroyed. Returning
            // early keeps the code from touching tvCountDown then.
            if (isNotAdded || view == null) {
                return
            }
            // The remaining time is rounded to the nearest second. For example, 59400 ms becomes
            // 59.4, which shows 59, and 58600 ms becomes 58.6, which also shows 59.
            val second = (millisUntilFinished / 1000.0).roundToInt()
            tvCountDown.text = second.toString()
        }

        // When the countdown ends, the presenter's loading state is reset. The resend label itself
        // is not changed here.
        override fun onFinish() {
            DebugLogger.log(getLogTag(), "setCountDownTimer, onSuccess, onSuccess")
            presenter.resetLoadingState()
        }
    }

    override fun createPresenter(context: Context): PasswordPresenter {
        // This cast assumes the fragment is attached to a LoginActivity. Any other host throws
        // ClassCastException.
        host = context as LoginActivity
        return PasswordPresenter(context, this)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragemtn_password
    }

    override fun onInitViews() {
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        // The !! means the layout must contain all three ids. Two of the ids come from a different
        // R class.
        loadingButton = contentView.findViewById(R.id.ivSetPasswordConfirm)!!
        verifyCodeInput = contentView.findViewById(com.aldenor.android.chopin.R.id.etInputVerificationCode)!!
        passwordInput = contentView.findViewById(com.aldenor.android.chopin.R.id.etSetNewPassword)!!

        verifyCodeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState()
            }
        })

        passwordInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                presenter.setAuthCode(s?.toString() ?: "")
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A trimmed text longer than 20 characters shows the length toast on every such
                // edit, and also passes the text to setAuthCode.
                if ((s?.toString() ?: "").trim().length > 20) {
                    presenter.setAuthCode(s?.toString() ?: "")
                    ToastUtil.showMessage(R.string.password_length_desc)
                }
                updateButtonState()
            }
        })

        // With INVISIBLE, the hidden password field still keeps its place in the layout.
        if (presenter.userAction == UserAction.QUICK_LOGIN) {
            passwordInput.visibility = View.INVISIBLE
        } else {
            passwordInput.visibility = View.VISIBLE
        }

        loadingButton.setOnClickListener {
            DebugLogger.log(getLogTag(), "ivSetPasswordConfirm clicked!")
            val verifyCode =
                etInputVerificationCode.text.toString()
            val password =
                etSetNewPassword.text.toString()
            // The submit flag defaults to true, so valid input starts the button's loading state
            // and sends the code and password to the presenter.
            validateInput(verifyCode, password)
        }
        // Restart the countdown and request a new verification code
        tvCountDown.setOnClickListener {
            // Passing false makes the countdown view unclickable and shows 60 before the timer
            // starts, so it cannot be tapped again until a caller passes true to
            // toggleCountDownStatus. userAction!! throws if the presenter has no action set.
            resetCountDown(false)
            presenter.requestSendCode(presenter.phoneAccount, presenter.userAction!!)
        }
        presenter.submit()
    }

    override fun onStop() {
        super.onStop()
        countDownTimer.cancel()
    }

    fun finishLogin(time: Long) {
        loadingButton.stopLoading()
        countDownTimer.cancel()
        host.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The code must be non-empty. Except for quick login, the password length must be between 6
     * and 20 inclusive: 5 fails and 20 passes. A failed check shows a toast and returns false
     * whether or not submit is set.
     */
    private fun validateInput(
        verifyCode: String,
        password: String,
        submit: Boolean = true
    ): Boolean {
        if (verifyCode.isEmpty()) {
            ToastUtil.showMessage(R.string.password_sms_code_empty)
            return false
        }
        if (presenter.userAction != UserAction.QUICK_LOGIN) {
            if (password.length < 6 || password.length > 20) {
                ToastUtil.showMessage(R.string.password_length_desc)
                return false
            }
        }
        if (submit) {
            loadingButton.startLoading()
            presenter.submitPassword(presenter.phoneAccount, verifyCode, password)
        }
        return true
    }

    /**
     * With true, the countdown view becomes clickable and shows the resend text. With false, it
     * becomes unclickable and shows 60. In both cases the timer is then started.
     */
    fun resetCountDown(resend: Boolean) {
        toggleCountDownStatus(resend)
        startCountDown()
    }

    private fun startCountDown() {
        DebugLogger.log(getLogTag(), "start count down")
        countDownTimer.start()
    }

    fun cancelCountDown() {
        DebugLogger.log(getLogTag(), "cancel count down")
        countDownTimer.cancel()
    }

    fun onCountdownFinished() {
    }

    /**
     * Actions other than these three leave the title as it is.
     */
    fun setTitleForAction(userAction: UserAction) {
        when (userAction) {
            UserAction.REGISTER -> tvSetPasswordTitle
                .setText(R.string.phone_set_password_title_register)

            UserAction.RESET_PASSWORD -> tvSetPasswordTitle
                .setText(R.string.phone_set_password_title_reset_password)

            UserAction.QUICK_LOGIN -> tvSetPasswordTitle
                .setText(R.string.phone_set_password_title_login)

            else -> {
            }
        }
    }

    fun toggleCountDownStatus(resend: Boolean) {
        DebugLogger.log(getLogTag(), "toggleTvCountDownStatus , resend: $resend")
        if (resend) {
            loadingButton.stopLoading()
            tvCountDown.isClickable = true
            tvCountDown.setText(R.string.phone_register_verification_count_down_resend)
        } else {
            tvCountDown.isClickable = false
            tvCountDown.text = 60L.toString()
        }
    }

    /**
     * The phone account fills the placeholder in the string resource. The result is then parsed as
     * HTML, so any markup in the resource is rendered on the hint.
     */
    fun initPhoneNumberHint() {
        val phoneAccount = presenter.phoneAccount
        val phoneNumberHint = context!!.resources.getString(
            R.string.phone_register_set_password_number_hint
        )
        val stylePhoneNumberHints = String.format(phoneNumberHint, phoneAccount)
        DebugLogger.log(this.getLogTag(), "initPhoneNumberHint, stylePhoneNumberHints:$stylePhoneNumberHints")
        tvEnterVerificationCodeHint.text =
            formatHtml(stylePhoneNumberHints)
    }

    private fun formatHtml(htmlSource: String): Spanned {
        // On API 24 and later the overload that takes flags is used. Older versions only have the
        // single-argument form.
        return if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(
                htmlSource,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(htmlSource)
        }
    }

    /**
     * Called after each edit. Because validateInput shows its toasts even without submitting, an
     * empty code or a bad password length triggers a toast here too.
     */
    fun updateButtonState() {
        val verifyCode = verifyCodeInput.text.toString()
        val password = passwordInput.text.toString()
        loadingButton.setEnabled(validateInput(verifyCode, password, false))
    }

    fun hideLoading() {
        loadingButton.stopLoading()
    }

    /**
     * On confirm, the captcha is stored in the presenter and the confirm button is clicked in
     * code. This runs validateInput again and resubmits the inputs that are in the fields at that
     * moment.
     */
    fun showCaptchaDialog(captcha: String) {
        loadingButton.stopLoading()
        val dialog = CaptchaDialog(host)
        dialog.show(host, captcha, 0, object : CaptchaDialog.CaptchaCallback {
            override fun onConfirm(captcha: String, count: Int) {
                DebugLogger.log(getLogTag(), "captchaDialogCallback, on ok:$captcha")
                presenter.setCaptcha(false, captcha)
                loadingButton.performClick()
            }
        })
    }

    override fun bindViewModel(viewModel: LoginViewModel) {
        this.viewModel = viewModel
    }
}
