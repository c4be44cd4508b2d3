/*
 * A React Native native module; getName is the key pages use to find it, so renaming it breaks
 * their lookups.
 */
package com.aldenor.android.bach.react.module

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The file-system module React pages reach as "RNFSManager" (registered by RNFSPackage).
 */
class RNFSManager(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "RNFSManager"
}
