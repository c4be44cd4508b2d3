/*
 * Debug screen where a developer enters a bundle URL and opens it in ReactTestActivity. initViews
 * fills the field with the URL saved in BachReactManager, or with the built-in default when none
 * is stored. The button saves the typed text back as the debug URL, passes it as the "url" extra
 * and closes this screen. Lifecycle methods are wrapped in instrumentation trace calls.
 */
package com.aldenor.android.bach.react

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation

class ReactTestUrlActivity : AppCompatActivity() {
    lateinit private var etInputUrl: EditText
    lateinit private var btnGoToRNDebug: Button
    /**
     * Points at a development bundle server, with moduleName and platform query parameters; it is
     * used only when no debug URL is saved.
     */
    private var defaultUrl:String = "http://10.94.137.219:8081/index.bundle?moduleName=TTChopin&platform=android"

    override fun onCreate(savedInstanceState: Bundle?) {
        PageInstrumentation.onAction("com.aldenor.android.bach.react.ReactTestUrlActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestUrlActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reacttesturl)
        initViews()
            ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestUrlActivity", "onCreate", false)    }

    private fun initViews(){
        // The !! throws if the layout lacks either id.
        etInputUrl = findViewById<EditText>(R.id.etInputUrl)!!
        btnGoToRNDebug = findViewById<Button>(R.id.btnGoToRNDebug)!!

        val url = BachReactManager.getDebugUrl()
        // Both null and empty saved values fall back to defaultUrl.
        if(url.isNullOrEmpty()) {
            etInputUrl.setText(defaultUrl)
        } else {
            etInputUrl.setText(url)
        }


        btnGoToRNDebug.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                ClickInstrumentation.onClick(v)
                // Only null text shows the toast; an empty string is saved and passed on.
                if(etInputUrl.text==null) {
                    Toast.makeText(this@ReactTestUrlActivity, "url is empty", Toast.LENGTH_SHORT).show()
                    return;
                }

                BachReactManager.setDebugUrl(etInputUrl.text.toString())

                val intent = Intent(this@ReactTestUrlActivity, ReactTestActivity::class.java)
                intent.putExtra("url", etInputUrl.text.toString())
                startActivity(intent)
                // Finishing removes this screen from the back stack, so pressing Back in the test
                // activity skips it.
                finish()

            }

        })
    }

    public override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.react.ReactTestUrlActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestUrlActivity", "onResume", true)
        super.onResume()
            ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestUrlActivity", "onResume", false)    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestUrlActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }
}
