/*
 * First login screen, offering sign-up with Facebook, Google or a phone number. Each button logs a
 * ClickSignUpEvent for its platform and then hands off to the host LoginActivity. Facebook calls
 * onLoginRequested, Google calls startGoogleSignIn and the phone button moves to the RegisterPhone
 * page. In debuggable builds the phone button is forced visible. dismiss forwards the call record
 * to the host.
 */
package com.aldenor.android.bach.user.account

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.aldenor.android.account.Platform
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.user.account.listener.LoginCallback
import com.aldenor.android.bach.user.log.ClickSignUpEvent
import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.PageRegistry

class UnionFragment : BaseFragment2(PageRegistry.loginUnionPage, false), LoginCallback {
    private lateinit var host: LoginActivity
    private lateinit var viewModel: LoginViewModel

    /**
     * The safe cast leaves host unset when the context is not a LoginActivity; any click or
     * dismiss then throws an uninitialized-property error.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        (context as? LoginActivity)?.let {
            host = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayout>(R.id.btnSignUpWithFacebook)!!.setOnClickListener {
            // Each handler logs its event before acting, so the click is recorded even if the host
            // step fails.
            getPageTracker().logData(ClickSignUpEvent(Platform.facebook))
            host.onLoginRequested()
        }
        view.findViewById<LinearLayout>(R.id.btnSignUpWithGoogle)!!.setOnClickListener {
            getPageTracker().logData(ClickSignUpEvent(Platform.google))
            host.startGoogleSignIn()
        }

        view.findViewById<Button>(R.id.btnSignUpFree)!!.setOnClickListener {
            getPageTracker().logData(ClickSignUpEvent(Platform.phone))
            host.moveToPage(LoginActivity.Page.RegisterPhone)
        }

        // Debug builds only force the button visible; in other builds the visibility from the
        // layout file stands.
        if (GlobalConfig.isDebuggable) {
            view.findViewById<Button>(R.id.btnSignUpFree)!!.apply {
                visibility = View.VISIBLE
            }
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_login_union
    }

    override fun bindViewModel(model: LoginViewModel) {
        this.viewModel = model
    }

    /**
     * The fragment keeps no state of its own for the call and passes the record straight to the
     * host.
     */
    override fun dismiss(id: CallRecord) {
        host.dismiss(id)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
