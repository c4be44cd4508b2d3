/*
 * Hosts either a language page or a region page through FragmentPageActivity, choosing the start
 * page from the "choose_type" intent extra. It sets up a transparent toolbar whose title is shown
 * in a separate TextView. When the region fragment reports a selection, the chosen locale is
 * returned as the activity result and the activity finishes.
 */
package com.aldenor.android.bach.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.locale.LocaleItem
import java.io.Serializable

class RegionActivity : FragmentPageActivity<RegionActivity.Page>(PageRegistry.regionPage) {
    companion object {
    }

    /**
     * These values serve as the fragment tags passed to createFragment.
     */
    enum class Page {
        Language,
        Region
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar)!!
        // The toolbar's own title is blanked and its background set to 0, a fully transparent
        // colour, so the TextView below shows the title instead.
        toolbar.title = ""
        toolbar.setBackgroundColor(0)
        val txt = findViewById<TextView>(R.id.title)!!
        txt.text = title
        txt.setTextColor(ContextCompat.getColor(this,R.color.color_set_c6))
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.common_arrow_down)
        // Runs after the toolbar setup, which it does not depend on.
        selectInitialPage()
    }

    override fun getContentLayoutRes(): Int {
       return R.layout.activity_region
    }

    override fun getContainerId(): Int {
        return R.id.container
    }

    fun selectInitialPage() {
        // A missing extra defaults to 1, which gives Language. Any other value, such as 2, gives
        // Region.
        val defaultPage = if (intent.getIntExtra("choose_type", 1) == 1) {
            Page.Language
        } else {
            Page.Region
        }
        moveToPage(defaultPage, isRoot = true)
    }

    override fun createFragment(tag: Page, args: Bundle?): Fragment {
       return when (tag) {
            Page.Region -> {
                RegionFragment().also {
                    // Only the region page gets a listener; the language fragment is created
                    // without one.
                    it.setRegionListener(regionListener)
                }
            }
           Page.Language -> {
               LanguageFragment()
            }
        }.apply {
            // A null args becomes an empty Bundle, so both fragments always have non-null
            // arguments.
            arguments = args ?: Bundle()
        }
    }

    /**
     * Initialised at construction, so it is set before onCreate can call createFragment.
     */
    private val regionListener = object : RegionSelectListener {
        override fun onRegionSelected(region: LocaleItem) {
            setResult(Activity.RESULT_OK, Intent().also {
                // The locale goes under the "region" key with RESULT_OK, and finish hands it back
                // to the caller.
                it.putExtra("region", region.locale as Serializable?)
            })
            finish()
        }
    }
    interface RegionSelectListener {
        fun onRegionSelected(region: LocaleItem)
    }
}
