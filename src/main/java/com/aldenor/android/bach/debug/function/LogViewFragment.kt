/*
 * Debug screen for the log server host. The saved host is loaded into a text field. Save writes a
 * non-empty entry back to DebugConfig and points EventsSender at it with sending switched on.
 * Verify opens the VerifyManager dialog for the current activity. One click listener serves both
 * buttons and tells them apart by identity, so the button fields must be set in onViewCreated
 * before any click arrives.
 */
package com.aldenor.android.bach.debug.function

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.R
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.FragmentInstrumentation
import com.ss.android.common.util.EventsSender
import com.ss.android.module.verify_applog.VerifyManager

class LogViewFragment : Fragment(), View.OnClickListener {
    private lateinit var logViewInput: EditText
    private lateinit var verifyButton: Button
    private lateinit var saveButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_log_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logViewInput = view.findViewById(R.id.etLogView)!!
        val ip = DebugConfig.instance.logAppServerHost
        // The field starts with the saved host, so pressing Save with no edits writes the same
        // value again.
        logViewInput.setText(ip)
        verifyButton = view.findViewById(R.id.btnDataLogVerify)!!
        saveButton = view.findViewById(R.id.bnSaveIp)!!
        saveButton.setOnClickListener(this)
        verifyButton.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Reported before the null check, so every click reaches the instrumentation, even one
        // with a null view.
        ClickInstrumentation.onClick(v)
        if (v == null) {
            return
        }
        if (v == saveButton) {
            val ip = logViewInput.text
            // Empty input is ignored silently: nothing is saved and no toast shows.
            if (ip != null && ip.isNotEmpty()) {
                DebugConfig.instance.setLogAppServerHost(ip.toString())
                // Besides being stored in DebugConfig, the same string is handed to EventsSender
                // and sending is turned on.
                EventsSender.inst().setHost(ip.toString())
                EventsSender.inst().setSenderEnable(true)
                Toast.makeText(context, "IP SAVED", Toast.LENGTH_SHORT).show()
            }
        } else if (v == verifyButton) {
            val activity = activity
            // Verify needs an attached activity; without one the click does nothing.
            if (activity != null) {
                VerifyManager.configure("YOUR_APP_ID", "", true)
                var user = VerifyManager.getUser(activity)
                // A missing user becomes the empty string, which is then stored back and used for
                // both the dialog and the toast.
                if (user == null) {
                    user = ""
                }
                VerifyManager.setUser(activity, user)
                VerifyManager.showDialog(activity, user)
                Toast.makeText(context, "DataLog verify已启动，用户名 $user", Toast.LENGTH_LONG).show()
            }
        }
    }

    // performance monitoring hooks
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentInstrumentation.onHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        FragmentInstrumentation.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        FragmentInstrumentation.onResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentInstrumentation.setUserVisibleHint(this, isVisibleToUser)
    }
}
