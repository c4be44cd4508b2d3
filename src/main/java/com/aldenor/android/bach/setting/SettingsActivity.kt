/*
 * Builds the settings screen. onCreate wires the title bar and list, then mirrors the view model's
 * LiveData onto the adapter, toasts, a loading dialog and closing on logout. Taps come back from
 * the adapter through onSettingChanged, which picks an action by the item's type code.
 */
package com.aldenor.android.bach.setting

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.setting.adapter.SettingAdapter
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.enums.QUALITY

/**
 * The settings screen opened from My Music's gear: shows SettingViewModel's list and acts on taps.
 */
class SettingsActivity : BaseActivity2(PageRegistry.settingPage), OnSettingChangedListener {

    private lateinit var viewModel: SettingViewModel
    private val adapter = SettingAdapter(this)
    private var loadingDialog: LoadingDialog? = null

    override fun getContentLayoutRes(): Int = R.layout.fragment_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this activity, so it and its items outlive a configuration
        // change.
        viewModel = ViewModelProviders.of(this).get(SettingViewModel::class.java)
        findViewById<TextView>(R.id.tvTitle)!!.setText(R.string.title_settings)
        findViewById<View>(R.id.ivBack)!!.setOnClickListener { onBackPressed() }
        findViewById<RecyclerView>(R.id.settings_content)!!.let {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
        }
        viewModel.items.observe(this, Observer { it?.let { list -> adapter.setItems(list) } })
        viewModel.clearMessage.observe(this, Observer { it?.let { msg -> ToastUtil.showMessage(msg) } })
        viewModel.isLoading.observe(this, Observer {
            // The dialog is created on the first loading change and reused after that.
            val dialog = loadingDialog ?: LoadingDialog(this).also { d -> loadingDialog = d }
            if (it == true) dialog.show() else dialog.dismiss()
        })
        viewModel.logout.observe(this, Observer { if (it == true) finish() })
        // Settings are built on a fresh start, or after a restore only when the view model holds
        // no items, so a rotation keeps the current list.
        if (savedInstanceState == null || viewModel.items.value == null) {
            viewModel.initSettings(SceneLoggerFactory.create(sceneState))
        }
    }

    override fun onSettingChanged(item: SettingItem) {
        when (item.type) {
            // Types 1, 3 and 4 are handled by the view model; 7 and 8 open fixed pages.
            1 -> viewModel.clearCache()
            // For type 2 the item's value must be an Int; it is passed to navigate as is.
            2 -> navigate(item.value as Int)
            3 -> viewModel.saveItemValue(item)
            4 -> viewModel.logout()
            6 -> {
                val qualities = QUALITY.values()
                AlertDialog.Builder(this)
                        .setTitle(item.label)
                        .setSingleChoiceItems(qualities.map { it.name }.toTypedArray(), qualities.indexOf(item.value)) { dialog, which ->
                            viewModel.setAudioQuality(qualities[which])
                            dialog.dismiss()
                        }
                        .show()
            }
            7 -> navigate(Intent(this, AboutActivity::class.java), null)
            8 -> navigate(Intent(this, PrivacyActivity::class.java), null)
            9 -> {
                // Every guide shows again on its next occasion.
                GuideConfig.setLyricGuideShow(true)
                GuideConfig.setChangeSongTipShow(true)
                GuideConfig.setRelatedPageShow(true)
                GuideConfig.setChangeSongShow(true)
                ToastUtil.showMessage(R.string.setting_guide_reset)
            }
        }
    }
}
