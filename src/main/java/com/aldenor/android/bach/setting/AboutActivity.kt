/*
 * Shows an about screen as a vertical list of rows, each a label resource paired with a value
 * text. onCreate styles the action bar, sets up the RecyclerView with a divider decoration and
 * adapter, then calls loadInfoItems, which builds the rows and hands them to InfoAdapter. Each
 * InfoViewHolder binds one row. A tap opens DebugActivity for the "Debug" row or a view intent for
 * values starting with "http", and a long press copies the value to the clipboard. The shared
 * debugMode flag only changes the list if it is set before loadInfoItems runs.
 */
package com.aldenor.android.bach.setting

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.debug.DebugActivity
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation

class AboutActivity : BaseActivity2(PageRegistry.aboutPage) {

    companion object {

        /**
         * Kept in the companion, so one value is shared by all instances; screens already built
         * are not refreshed when it changes.
         */
        private var debugMode = false
        fun setDebugMode(debug: Boolean) {
            debugMode = debug
        }
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.activity_about
    }

    /**
     * Assigned in onCreate; touching it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var infoContentView: RecyclerView

    private val infoAdapter = InfoAdapter()

    /**
     * Builds rows in display order and replaces the whole adapter list. With debugMode false and a
     * channel other than "internal", exactly five rows result; otherwise a sixth debug row is
     * appended last.
     */
    fun loadInfoItems() {
        val items = ArrayList<Pair<Int, String>>()
        /*版本号*/
        items.add(Pair<Int, String>(R.string.app_version, AppContextHolder.getVersionName()))
        /*系统版本*/
        items.add(Pair<Int, String>(R.string.os_version, AppContextHolder.getOsVersion()))
        /*隐私条款*/
        items.add(Pair<Int, String>(R.string.app_privacy_policy, "http://www.company.example/privacy"))
        /*服务条款*/
        items.add(Pair<Int, String>(R.string.app_service_terms, "http://www.company.example/terms"))
        /*公司联系方式*/
        items.add(Pair<Int, String>(R.string.company_contacts, "contact@company.example"))
        /*拥有debug权限*/
        if (debugMode || AppContextHolder.getChannel() == "internal") {
            /*调试工具入口*/
            items.add(Pair<Int, String>(R.string.debug_tools, "Debug"))
        }
        infoAdapter.setItems(items)
        // A full refresh is used because setItems swaps the entire list rather than reporting
        // single changes.
        infoAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Trace start is recorded before super.onCreate, and the matching end call comes after the
        // list is loaded, so the span covers the whole setup.
        PageInstrumentation.onAction("com.aldenor.android.bach.setting.AboutActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.AboutActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_about)
        setTitleColor(resources.getColor(android.R.color.white))
        setTitleBackgroundColor(resources.getColor(R.color.color_black_70))
        // The !! throws if the layout has no rvInfo view.
        infoContentView = findViewById<RecyclerView>(R.id.rvInfo)!!
        infoContentView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // ItemDividerFilter accepts every position, so no row is excluded from the divider.
        var divider = DividerItemDecoration2(this, ItemDividerFilter())
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.album_list_divider))
        infoContentView.addItemDecoration(divider)
        infoContentView.adapter = infoAdapter
        loadInfoItems()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.AboutActivity", "onCreate", false)
    }

    private fun setTitleBackgroundColor(color: Int) {
        // Does nothing when the activity has no action bar.
        supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like the back key, yet the method still returns super's
                // result rather than true.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.setting.AboutActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.AboutActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.AboutActivity", "onResume", false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.AboutActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Inner because InfoViewHolder is inner and needs the enclosing activity to be constructed.
     */
    inner class InfoAdapter : BaseTrackAdapter<Pair<Int, String>, RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates InfoViewHolder.
            bindInfoViewHolder(holder as InfoViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createInfoViewHolder(parent, viewType)
        }

        fun createInfoViewHolder(parent: ViewGroup, viewType: Int): InfoViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.about_info_item, parent, false)
            return InfoViewHolder(itemView)
        }

        fun bindInfoViewHolder(holder: InfoViewHolder, position: Int) {
            // A null item skips binding, so a recycled holder would keep its previous text.
            val item = getItem(position) as Pair<Int, String>?
            if (item != null) {
                holder.bind(item)
            }
        }
    }

    inner class InfoViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView), View.OnClickListener, View.OnLongClickListener {

        private val nameView: TextView = containerView.findViewById<TextView>(R.id.name)!!
        private val valueView: TextView = containerView.findViewById<TextView>(R.id.value)!!

        init {
            containerView.setOnClickListener(this)
            containerView.setOnLongClickListener(this)
        }

        fun bind(item: Pair<Int, String>) {
            // first is a string resource id, so the Int overload looks up the label; second is
            // shown as literal text.
            nameView.setText(item.first)
            valueView.setText(item.second)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)

            // The action depends on the displayed, trimmed text, not on the bound pair.
            val value = valueView.text.toString().trim()

            if (value == "Debug") {
                val intent = Intent(this@AboutActivity, DebugActivity::class.java)
                startActivity(intent)
            } else {
                // The check is case-sensitive and matches https too. Rows such as the version
                // numbers or the contact row fall through and do nothing on tap.
                if (value.startsWith("http")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(value)
                    startActivity(intent)
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            // Any row's value can be copied. Returning true consumes the press, so no click fires
            // afterwards.
            val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", valueView.text.toString().trim())
            manager.setPrimaryClip(clip)
            ToastUtil.showMessage(R.string.clipboard_data_add)
            return true
        }
    }


    class ItemDividerFilter : DividerItemDecoration2.DividerFilter {

        /**
         * Returning true allows a divider for every position.
         */
        override fun shouldDrawDivider(position: Int): Boolean {
            return true
        }
    }
}
