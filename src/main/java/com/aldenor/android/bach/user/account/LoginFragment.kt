/*
 * Password step of phone login: shows the account held by PhoneLoginPresenter, collects a password
 * and asks the presenter to log in with both. It must run inside LoginActivity, which it uses as
 * the host for soft input, page moves and dialogs, and which hands it the shared LoginViewModel
 * through bindViewModel. The confirm button starts disabled, and a text watcher enables it once
 * the password length is acceptable. The retrieve-password link moves to the set-password page
 * with the phone details in its arguments.
 */
package com.aldenor.android.bach.user.account

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.aldenor.android.account.UserAction
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.aldenor.android.bach.user.account.listener.LoginCallback
import com.aldenor.android.bach.user.widget.CaptchaDialog
import com.aldenor.android.bach.user.widget.LoadingButton
import com.aldenor.android.common.PageRegistry
import com.bytedance.common.utility.f

class LoginFragment : BaseFragment<PhoneLoginPresenter>(PageRegistry.accountLoginPage, false), LoginCallback {

    /**
     * Set by LoginActivity.createFragment through bindViewModel. Nothing in this class reads it.
     */
    private lateinit var viewModel: LoginViewModel

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_input_password
    }

    private lateinit var host: LoginActivity

    override fun createPresenter(context: Context) = initPresenter(context)

    private lateinit var loginButton: LoadingButton

    protected fun initPresenter(context: Context): PhoneLoginPresenter {
        // The cast throws ClassCastException if the fragment is attached to anything other than
        // LoginActivity. Later view setup and the dialogs all need host.
        host = context as LoginActivity
        return PhoneLoginPresenter(context, this)
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        // Uses the ivConfirmPassword id from the com.aldenor.android.chopin R class, while the
        // text watcher finds its button through this module's R.
        loginButton = contentView.findViewById(com.aldenor.android.chopin.R.id.ivConfirmPassword)!!

        // Add edit view listener
        requireView().findViewById<EditText>(R.id.etInputPassword)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                f.c(getLogTag(), "onTextChanged:length:${s?.length ?: 0}, start:$start, before:$before, count:$count")
                // Inputs longer than 20 leave the button as it is; 6 or more enables it
                if (s == null || s.length > 20) {
                    return
                }
                // For example, 5 characters disable the button and 6 through 20 enable it. At 21
                // the early return keeps whatever state length 20 set.
                val isValidLength = s.length >= 6
                val button = requireView().findViewById<LoadingButton>(R.id.ivConfirmPassword)!!
                button.isEnabled = isValidLength
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<EditText>(R.id.etInputPassword)!!.requestFocus()
        // Focus and the keyboard go to the password field as soon as the view exists.
        host.updateSoftInput(requireView().findViewById(R.id.etInputPassword)!!, true)

        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // startLoading runs before the request. The password is the field's current text
                // and the account is the presenter's phoneAccount.
                loginButton.startLoading()
                (presenter as PhoneLoginPresenter).loginWithPhone((presenter as PhoneLoginPresenter).phoneAccount, requireView().findViewById<EditText>(R.id.etInputPassword)!!.text?.toString()!!)
            }
        })

        requireView().findViewById<TextView>(R.id.tvRetrievePassword)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The set-password page receives the region, the account and the RESET_PASSWORD
                // action name from the presenter's current values.
                val bundle = Bundle()
                bundle.putString(
                        "PHONE_REGION",
                        (presenter as PhoneLoginPresenter).phoneRegion)
                bundle.putString(
                        "PHONE_ACCOUNT",
                        (presenter as PhoneLoginPresenter).phoneAccount)
                bundle.putString(
                        "SET_PASSWORD_TYPE",
                        UserAction.RESET_PASSWORD.name)
                host.moveToPage(LoginActivity.Page.RegisterSetPassword, bundle)
            }
        })

        // Stays disabled until the watcher sees at least six characters.
        loginButton.isEnabled = false
        // A known account is shown and locked; an empty phoneAccount leaves the field editable.
        if ((presenter as PhoneLoginPresenter).phoneAccount != "") {
            requireView().findViewById<TextView>(R.id.tvAccountInput)!!.text = (presenter as PhoneLoginPresenter).phoneAccount
            requireView().findViewById<TextView>(R.id.tvAccountInput)!!.isEnabled = false
        } else {
            requireView().findViewById<TextView>(R.id.tvAccountInput)!!.isEnabled = true
        }
    }

    fun showCaptchaDialog(captcha: String) {
        val cd = CaptchaDialog(host)
        // The confirmed captcha text is stored in the presenter's password property.
        cd.show(host, captcha, 0, object : CaptchaDialog.CaptchaCallback{
            override fun onConfirm(captcha: String, index: Int) {
                f.c(getLogTag(), "captchaDialogCallback, on ok:$captcha")
                (presenter as PhoneLoginPresenter).password = captcha
            }
        })
    }

    override fun bindViewModel(model: LoginViewModel) {
        this.viewModel = model
    }

    fun showRetrievePasswordDialog() {
        // Does nothing if the fragment has no activity. Both buttons dismiss the dialog, and only
        // the positive one goes on to retrieve the password.
        activity?.let {
            AlertDialogBuilder(it).apply {
                val listener = object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            // Clicking the link reuses its listener, so this path builds the same
                            // Bundle and page move as a direct tap.
                            requireView().findViewById<TextView>(R.id.tvRetrievePassword)!!.performClick()
                        }
                    }
                }
                setMessage(R.string.phone_login_password_retrieve_password_dialog_message)
                        .setPositiveButton(R.string.phone_login_password_retrieve_password_dialog_allow, listener)
                        .setNegativeButton(R.string.phone_login_password_retrieve_password_dialog_not_allow, listener)
            }.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
