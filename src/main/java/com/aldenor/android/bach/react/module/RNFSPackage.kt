/*
 * Registers RNFSManager as the only native module React Native receives from this package, and
 * contributes no view managers.
 */
package com.aldenor.android.bach.react.module

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.ArrayList
import java.util.Arrays

class RNFSPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val nativeModules = ArrayList<NativeModule>()
        nativeModules.add(RNFSManager(reactContext))
        return nativeModules
    }

    /**
     * Not an override; it returns an empty list, so no JavaScript modules are declared.
     */
    fun createJSModules(): List<Class<out JavaScriptModule>> {
        return listOf()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return Arrays.asList()
    }
}
