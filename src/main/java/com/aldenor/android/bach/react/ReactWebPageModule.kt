/*
 * Restyles the library's React web view module: after the base setup it swaps the progress bar
 * drawable and the web view background, and it can hide the progress bar.
 */
package com.aldenor.android.bach.react

import android.app.Activity
import android.view.View
import com.bytedance.react.wrapper.ReactWebViewModule

class ReactWebPageModule(activity: Activity, url: String) : ReactWebViewModule(activity, url) {
	override fun initView() {
		super.initView()

		if (progressBar != null) {
			progressBar.setProgressDrawable(progressBar.context.resources.getDrawable(R.drawable.rn_mywebview_progress_bar))
		}

		if (webView !=null) {
			webView.setBackgroundColor(webView.context.resources.getColor(R.color.color_set_c6))
		}
	}

	fun hideProgress(){
		if(progressBar!=null) {
			progressBar.visibility = View.GONE
		}
	}
}
