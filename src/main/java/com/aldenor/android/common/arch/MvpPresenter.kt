/*
 * Deprecated MVP presenter contract: lifecycle callbacks plus attaching and detaching a view.
 * Because V is contravariant, a presenter for MvpView can serve where one for a narrower view type
 * is expected. Only onDestroyView has a default body.
 */
package com.aldenor.android.common.arch

import android.content.Intent
import android.os.Bundle

@Deprecated(message = "mvp is old framework, please  use mvvm")
interface MvpPresenter<in V : MvpView> {
    fun onCreate(savedInstanceState: Bundle?, extra: Bundle?)
    fun attachView(view: V)
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun detachView()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onDestroyView() {}
}
