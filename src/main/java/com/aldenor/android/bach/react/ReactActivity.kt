package com.aldenor.android.bach.react

import android.content.Intent
import android.os.Bundle
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2

class ReactActivity : BaseActivity2(PageRegistry.messagesPage) {

    /**
     * The fragment is created with the activity, or taken back from the fragment manager after a
     * restore, and kept so activity results can be forwarded to it.
     */
    private val fragment by lazy {
        supportFragmentManager.findFragmentById(R.id.frContent) as? ReactFragment ?: ReactFragment()
    }

    override fun getOverlayLayoutRes(): Int = R.layout.activity_react

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every intent extra is copied under the same key so ReactFragment reads its arguments
        // with the names it expects; a missing module id stays missing.
        val moduleID = intent.getIntExtra(MODULE_ID, 0)
        val moduleName = intent.getStringExtra(MODULE_NAME)
        val fallbackUrl = intent.getStringExtra(FALLBACK_URL)
        val channelName = intent.getStringExtra(CHANNEL_NAME)
        val bundleName = intent.getStringExtra(BUNDLE_NAME)

        val args = Bundle()
        if (intent.hasExtra(MODULE_ID)) args.putInt(MODULE_ID, moduleID)
        args.putString(MODULE_NAME, moduleName)
        args.putString(FALLBACK_URL, fallbackUrl)
        args.putString(CHANNEL_NAME, channelName)
        args.putString(BUNDLE_NAME, bundleName)
        args.putParcelable("from_page", sceneState)

        val moduleAguments = intent.getStringExtra(MODULE_AGUMENTS)
        // Module arguments are passed on only when present; ReactFragment otherwise uses "{}".
        moduleAguments?.let {
            args.putString(MODULE_AGUMENTS, moduleAguments)
        }

        if (savedInstanceState == null) {
            fragment.arguments = args
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frContent, fragment)
            fragmentTransaction.commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes both to the base handling and straight to the React view through the
        // fragment.
        fragment.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {

        private val MODULE_NAME = "moduleName"

        private val FALLBACK_URL = "fallbackUrl"

        private val CHANNEL_NAME = "channelName"

        private val BUNDLE_NAME = "bundleName"

        private val MODULE_ID = "moduleID"

        private val MODULE_AGUMENTS = "moduleAguments"
    }
}
