/*
 * Hosts a React test page and registers a GalleryBridge as both the JS and the RN bridge plugin
 * for the activity's lifetime. It also listens on EventBus for finish and deep-link events from
 * the page. onCreate registers after super.onCreate, and onDestroy unregisters before
 * super.onDestroy, so plugins and subscribers exist only while the activity is alive. Activity
 * results are forwarded to the bridge.
 */
package com.aldenor.android.bach.react

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.aldenor.android.common.events.EventBus
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation
import com.bytedance.react.BridgeManager
import com.bytedance.react.activity.TestReactActivity
import com.ss.android.messagebus.Subscriber

class ReactTestActivity : TestReactActivity() {
	/**
	 * Each activity has one bridge instance, and the same object must be passed when
	 * unregistering.
	 */
	private val bridge = GalleryBridge(this)
	override fun onCreate(savedInstanceState: Bundle?) {
		PageInstrumentation.onAction("com.aldenor.android.bach.react.ReactTestActivity", "onCreate")
		ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestActivity", "onCreate", true)
		super.onCreate(savedInstanceState)
		EventBus.register(this)
		BridgeManager.getInstance().registerJSBridgePlugin(bridge)
		BridgeManager.getInstance().registerRNBridgePlugin(bridge)
		ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestActivity", "onCreate", false)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		bridge.onActivityResult(requestCode, resultCode, data)
	}

	override fun onDestroy() {
		EventBus.unregister(this)
		BridgeManager.getInstance().ungisterJSBridgePlugin(bridge)
		BridgeManager.getInstance().ungisterRNBridgePlugin(bridge)
		super.onDestroy()
	}

	@Subscriber
	private fun onJsFinish(event: JsFinishEvent) {
		finish()
	}

	@Subscriber
	private fun openPages(event: DeepLinkEvent2) {
		// Both categories limit matching to activities that accept browsable default view intents,
		// such as browsers or deep-link handlers.
		val intent = Intent(Intent.ACTION_VIEW).apply {
			addCategory(Intent.CATEGORY_DEFAULT)
			addCategory(Intent.CATEGORY_BROWSABLE)
			data = Uri.parse(event.deepLinkUrl)
		}
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			e.printStackTrace()
		}
	}

	public override fun onResume() {
		// Instrumentation trace calls bracket super.onResume, with true before it and false after
		// it.
		PageInstrumentation.onAction("com.aldenor.android.bach.react.ReactTestActivity", "onResume")
		ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestActivity", "onResume", true)
		super.onResume()
		ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestActivity", "onResume", false)
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		ActivityInstrumentation.onTrace("com.aldenor.android.bach.react.ReactTestActivity", "onWindowFocusChanged", true)
		super.onWindowFocusChanged(hasFocus)
	}
}
