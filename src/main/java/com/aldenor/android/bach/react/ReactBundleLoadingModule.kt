/*
 * Wraps the library's ReactViewModule for one scheme bundle and sends load failures to the
 * supplied BundleLoadErrorCallback, together with the bundle's fallback URL. Both outcomes, error
 * and finish, dismiss the loading dialog. The getters report bundle name, size, start time and
 * launch props, all taken from the inherited bundleInfo.
 */
package com.aldenor.android.bach.react

import android.app.Activity
import android.os.Bundle
import com.aldenor.android.common.widget.LoadingDialog
import com.bytedance.common.utility.f
import com.bytedance.react.api.BundleLoadErrorCallback
import com.bytedance.react.jsbridge.IRNBridgeCallback
import com.bytedance.react.react.model.ReactSchemeBundleInfo
import com.bytedance.react.wrapper.ReactViewModule
import java.io.File

class ReactBundleLoadingModule(activity: Activity, private val schemeInfo: ReactSchemeBundleInfo, private val loadErrorCallback: BundleLoadErrorCallback):
        ReactViewModule(activity, schemeInfo), IRNBridgeCallback{
    private val loadingDialog = LoadingDialog(activity)

    init {
        // Hands the same callback to the base class through its inherited handler field.
        handler = loadErrorCallback
    }

    override fun onError(e: Exception?) {
        super.onError(e)
        f.c("RNPlugin", "module load filed: ${schemeInfo.bundleName}", e)
        loadingDialog.dismiss()
        // Gives the callback the scheme's fallback URL along with the exception.
        loadErrorCallback.onError(e, schemeInfo.fallbackUrl)
    }

    override fun onLoadFinished() {
        f.d("RNPlugin", "module load success: ${schemeInfo.bundleName}")
        loadingDialog.dismiss()
    }

    override fun getBundleStartTime() : Long {
        return startTime
    }

    override fun getBundleName() : String {
        return bundleInfo.moduleName
    }

    override fun getModuleName() : String {
        return bundleInfo.moduleName
    }

    override fun getBundleSize() : Long{
       // A missing bundle file reports size 0.
       val file = File(bundleInfo.bundlePath)
        if(file.exists()) {
            return file.length()
        }
        return 0L
    }

    override fun getExtraReactLaunchOption(): Bundle {
        return getBundle().initProps
    }

    fun getBundle(): ReactSchemeBundleInfo {
        // Throws ClassCastException if bundleInfo holds any other type.
        return bundleInfo as ReactSchemeBundleInfo
    }

}
