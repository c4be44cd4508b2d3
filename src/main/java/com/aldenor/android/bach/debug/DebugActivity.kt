/*
 * Shows a plain screen with a toolbar titled Debug, where the toolbar's home item acts as Back.
 * Each lifecycle override reports to instrumentation and brackets its body with start and end
 * trace calls keyed by class and method name.
 */
package com.aldenor.android.bach.debug

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation

class DebugActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        PageInstrumentation.onAction("com.aldenor.android.bach.debug.DebugActivity", "onCreate")
        // The true call marks the start of the trace and the false call after setup marks its end,
        // so the two must bracket the work being timed.
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.debug.DebugActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.function_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("Debug")

        ActivityInstrumentation.onTrace("com.aldenor.android.bach.debug.DebugActivity", "onCreate", false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Back is triggered, and then the item still falls through to the superclass result.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.debug.DebugActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.debug.DebugActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.debug.DebugActivity", "onResume", false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.debug.DebugActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }
}
