/*
 * Screen for entering a phone number to sign up or log in quickly. The region shown defaults to
 * China when the view is built and can be changed through RegionActivity. Confirming logs a
 * SignUpEvent, builds "+<code> <number>" and passes it to the presenter. The fragment also offers
 * the presenter a captcha dialog, button loading state and navigation to the set-password or
 * input-password page, each carrying the region code and phone.
 */
package com.aldenor.android.bach.user.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.aldenor.android.account.UserAction
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.setting.RegionActivity
import com.aldenor.android.bach.user.account.listener.LoginCallback
import com.aldenor.android.bach.user.log.SignUpEvent
import com.aldenor.android.bach.user.widget.CaptchaDialog
import com.aldenor.android.bach.user.widget.LoadingButton
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.locale.LocaleHelper
import com.bytedance.common.utility.f
import java.util.Locale

class RegisterFragment : BaseFragment<RegisterPresenter>(PageRegistry.registerPage, false), LoginCallback {

    private lateinit var numberInput: EditText
    private var confirmButton: LoadingButton? = null

    private lateinit var regionCodeView: TextView
    private lateinit var regionButton: View

    /**
     * Locale.getDefault() lasts only until onContentViewCreated sets China; only its country is
     * turned into a phone code.
     */
    private var region: Locale = Locale.getDefault()
    private lateinit var host: LoginActivity
    private lateinit var viewModel: LoginViewModel

    override fun createPresenter(context: Context): RegisterPresenter {
        // The cast throws unless the fragment is hosted by LoginActivity; the captcha dialog and
        // both navigation methods need host.
        host = context as LoginActivity
        return RegisterPresenter(context, this)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_register
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        numberInput = contentView.findViewById(R.id.etRegisterPhoneNumber)!!
        confirmButton = contentView.findViewById(R.id.rlConfirm)

        regionCodeView = contentView.findViewById(R.id.region_code)!!
        regionButton = contentView.findViewById(R.id.regionButton)!!

        // The request code 10111 must match the check in onActivityResult, or the picked region is
        // ignored.
        val showRegion = { view: View ->
            startActivityForResult(
                Intent(context, RegionActivity::class.java),
                10111
            )
        }

        // for country selection
        regionButton.setOnClickListener(showRegion)

        // This runs each time the content view is built, so a region picked before is replaced by
        // China then.
        region = Locale.CHINA
        regionCodeView.text = "+${LocaleHelper.getPhoneCode(context!!, region.country)}"

    }

    override fun onInitViews() {
        // The presenter starts with no stored captcha; only the dialog's confirm callback sets
        // one.
        presenter.clearCaptcha()
    }

    override fun onBindViews(contentView: View) {

        // The button stays disabled until the watcher below sees a non-empty number.
        confirmButton?.isEnabled = false
        numberInput.requestFocus()

        numberInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(content: Editable?) {
                f.c(getLogTag(), "afterTextChanged:$content")
                content ?: return
                f.c(getLogTag(), "phone number length:${content.length}")
                // Text is drawn at 28 while any character is present and at 20 when the field is
                // empty.
                numberInput.textSize = if (content.length > 0) 28f else 20f

                confirmButton?.let {
                    // Whitespace-only input counts as non-empty and enables the button; the click
                    // handler trims it later.
                    it.isEnabled = content.toString().isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // nothing
            }
        })

        confirmButton?.setOnClickListener {
            val text = numberInput.text?.toString()
            // An empty field never reaches here because the button is disabled; this branch covers
            // only a null Editable.
            text ?: run {
                ToastUtil.showMessage(R.string.alert_mobile_number_empty)
                return@setOnClickListener
            }
            val regionCode = LocaleHelper.getPhoneCode(context!!, region.country).toString()

            // With a code of 44 and input " 7700 ", phoneNum is "+44 7700": the number is trimmed
            // and one space separates it from the code.
            val phoneNum = "+$regionCode ${text.trim()}"
            SignUpEvent(regionCode.toString()).also {
                getPageTracker().logData(it)
            }
            presenter.requestQuickLogin(phoneNum)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10111 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The extra must be a Locale; a missing extra makes this cast throw.
                this.region = data.getSerializableExtra("region") as Locale
                regionCodeView.text = "+${LocaleHelper.getPhoneCode(context!!, region.country)}"
            }
        }
    }

    fun showCaptchaDialog(captcha: String) {
        val captchaDialog = CaptchaDialog(host as Context)
        captchaDialog.show(host, captcha, 0, object : CaptchaDialog.CaptchaCallback {
            override fun onConfirm(captcha: String, imeOptions: Int) {
                f.c(
                    getLogTag(),
                    "captchaDialogCallback, on ok:$captcha"
                )
                // The captcha is stored before the click so the repeated request includes it.
                presenter.setCaptcha(captcha)
                // Reruns the confirm handler with the current field text, sending the request
                // again without user input.
                confirmButton?.performClick()
            }
        })
    }

    /**
     * Bundle keys PHONE_REGION and PHONE_ACCOUNT are the same strings PhoneLoginPresenter.onCreate
     * reads.
     */
    fun navigateToSetPassword(phone: String) {

        val bundle = Bundle()
        // Only the numeric code is stored, without the "+" shown on screen.
        bundle.putString("PHONE_REGION", LocaleHelper.getPhoneCode(context!!, region.country).toString())
        bundle.putString("PHONE_ACCOUNT", phone)
        // The page receives the enum name as a string, not the enum value.
        bundle.putString("SET_PASSWORD_TYPE", UserAction.QUICK_LOGIN.name)

        host.moveToPage(
            LoginActivity.Page.RegisterSetPassword,
            bundle
        )
    }

    fun navigateToInputPassword(phone: String) {

        val bundle = Bundle()
        bundle.putString("PHONE_REGION", LocaleHelper.getPhoneCode(context!!, region.country).toString())
        bundle.putString("PHONE_ACCOUNT", phone)

        host.moveToPage(
            LoginActivity.Page.InputPassword,
            bundle
        )
    }

    /**
     * Shows the loading state on the confirm button; hideLoading stops it.
     */
    fun showLoading2() {
        confirmButton?.startLoading()
    }

    fun hideLoading() {
        confirmButton?.stopLoading()
    }

    override fun bindViewModel(model: LoginViewModel) {
        this.viewModel = model
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
