/*
 * Shows the privacy settings as a list of toggles in a RecyclerView, with PrivacyViewModel as the
 * source of the list. The view model's items LiveData feeds the adapter, and its isLoading
 * LiveData shows or hides a loading dialog. The activity is also the adapter's
 * OnSettingChangedListener: changes to type-3 items are saved through the view model. Leaving by
 * back, whether the system key or the toolbar arrow, asks the view model to flush saved changes.
 */
package com.aldenor.android.bach.setting

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.TextView
import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.setting.adapter.SettingAdapter
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.common.widget.LoadingDialog
import com.bytedance.common.utility.NetworkUtils

class PrivacyActivity : BaseActivity2(PageRegistry.privacyPage), OnSettingChangedListener {
    companion object {
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.fragment_settings
    }

    private val analyticsLogger: GroupEventReporter = SceneLoggerFactory.create(sceneState)
    private lateinit var settingView : RecyclerView
    private lateinit var viewModel: PrivacyViewModel
    /**
     * The adapter is given this activity, which implements OnSettingChangedListener.
     */
    private val adapter = SettingAdapter(this)
    /**
     * Created on the first isLoading emission and reused after that.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Allows dividers only at child positions 1, 2 and 3. With the view model's five items (a
     * blank entry at 0, then four toggles), positions 0 and 4 get none.
     */
    private class DividerFilter : DividerItemDecoration2.DividerFilter {
        private val options = listOf(1, 2, 3)

        override fun shouldDrawDivider(childPosition: Int): Boolean {
            return options.contains(childPosition)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PrivacyViewModel::class.java)
        // If NetworkUtils.c returns false, only a toast is shown and setup carries on.
        if (!NetworkUtils.c(this)) {
            ToastUtil.showMessage(R.string.common_network_error)
        }
        // init appends items to the view model's list on each call, so it must run once per view
        // model instance; a retained view model that already holds items is not initialised again.
        if (savedInstanceState == null || viewModel.items.value == null) {
            viewModel.init()
        }
        // The !! fails at once if the layout lacks this id.
        settingView = findViewById(R.id.settings_content)!!
        settingView.adapter = adapter
        settingView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The decoration is built with a new DividerFilter instance, so the positions above apply.
        val dividerItemDecoration = DividerItemDecoration2(this, PrivacyActivity.DividerFilter())
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.album_list_divider))
        settingView.addItemDecoration(dividerItemDecoration)
        val title = findViewById<TextView>(R.id.tvTitle)!!
        val back = findViewById<View>(R.id.ivBack)!!
        title.setText(R.string.title_private_setting)
        // Goes through onBackPressed so the toolbar arrow also flushes settings.
        back.setOnClickListener {
            onBackPressed()
        }
        viewModel.items.observe(this, object : Observer<List<SettingItem>> {
            override fun onChanged(t: List<SettingItem>?) {
                // Null values are ignored. refreshToggleStates always posts the same list
                // instance, so the adapter gets that list again after each refresh.
                t?.let { adapter.setItems(it) }
            }
        })
        viewModel.isLoading.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                 // The dialog is created on the first emission whatever its value, so even a false
                 // value creates it before dismissing.
                 if (loadingDialog == null) {
                     loadingDialog = LoadingDialog(this@PrivacyActivity)
                 }

                t?.let {
                    if (it) {

                    loadingDialog?.show()
                    } else {
                        loadingDialog?.dismiss()
                    }

                }
            }
        })
    }

    /**
     * Every change is logged, but only type-3 items are saved. Items of other types, such as the
     * blank type-0 entry, are not stored.
     */
    override fun onSettingChanged(item: SettingItem) {
        Log.i("Settings", "onListInteraction: ${item.key} | ${item.value}")
        if (item.type == 3) {
            viewModel.saveItem(item)
        }

    }

    override fun onBackPressed() {
        // The super call runs first, then the flush. flushSettings does nothing unless saveItem
        // has run on this view model.
        super.onBackPressed()
        viewModel.flushSettings()
    }
}
