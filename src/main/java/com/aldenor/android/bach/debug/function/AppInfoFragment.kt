/*
 * Builds a list of label/value rows describing the logged-in user, the device and the locale, and
 * shows them in a ListView. onCreateView must run first because it creates the lateinit adapter.
 * onViewCreated then attaches that adapter, fills the shared infos list and tells the list to
 * redraw. InfoAdapter reads infos directly. A long press on a value row copies that value to the
 * clipboard.
 */
package com.aldenor.android.bach.debug.function

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.R
import com.ss.android.common.applog.v

import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class AppInfoFragment: Fragment(){
    /**
     * Backing list for InfoAdapter, shown in insertion order: uid, device_id and AndroidId come
     * first, then the remaining map entries.
     */
    private val infos = arrayListOf<Pair<String, String>>()

    private lateinit var infoAdapter: InfoAdapter

    inner class InfoAdapter(
        private val layoutInflater: LayoutInflater
    ): BaseAdapter(), View.OnLongClickListener {

        override fun getItem(position: Int): Pair<String, String> {
            return getInfo(position)
        }

        /**
         * Only the value TextViews get this listener (set in getView), so the cast holds.
         * Returning true consumes the long press.
         */
        override fun onLongClick(view: View?): Boolean {
            if (view != null){
                val textView = view as TextView
                val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Label", textView.text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(view.context, "Value in your Clipboard", 1).show()
            }
            return view != null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return infos.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when ListView offers one; both fields are rewritten below, so
            // no stale text survives.
            val ret = convertView?:layoutInflater.inflate(R.layout.app_info_item, parent, false)
            val pair = infos[position]
            ret.findViewById<TextView>(R.id.index)!!.text = pair.first
            ret.findViewById<TextView>(R.id.host)!!.apply{
                text = pair.second
                setOnLongClickListener(this@InfoAdapter)
            }
            return ret
        }

        fun getInfo(position: Int): Pair<String, String>{
            return infos[position]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Created here rather than in onViewCreated because onViewCreated reads the lateinit
        // adapter; it keeps the inflater for building rows.
        infoAdapter = InfoAdapter(inflater)
        return inflater.inflate(R.layout.fragment_app_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ListView>(R.id.infosView)!!.apply {
            adapter = infoAdapter
        }
        infos.add("uid" to DebugConfig.instance.loginUid.toString())
        val params = HashMap<String, String>().apply{
            // The map handed to v.a is read afterwards for the device_id and resolution keys.
            v.a(this, false)
        }
        // Taken out and removed so device_id shows once near the top and not again in the map
        // loop; a missing key shows as an empty string.
        infos.add("device_id" to (params["device_id"] ?:""))
        params.remove("device_id")
        val androidId = android.provider.Settings.System.getString(
            context?.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        infos.add("AndroidId" to androidId)
        params["device_model"] = android.os.Build.MODEL
        // dpi copies the map's resolution value, or is empty when that key is absent.
        params["dpi"] = params["resolution"] ?: ""
        params["package"] = context?.packageName ?: ""

        val calendar = Calendar.getInstance()
        val timeZone = calendar.timeZone
        if (timeZone != null) {
            // getOffset gives milliseconds for the current instant, including daylight saving, so
            // dividing by 1000 yields seconds; e.g. UTC+5:30 gives 19800000 / 1000 = 19800.
            params["tz_offset"] = "" + (timeZone.getOffset(System.currentTimeMillis()) / 1000)
            params["tz_name"] = timeZone.id
        }
        val locale = Locale.getDefault()
        val region = locale.country
        if (!TextUtils.isEmpty(region)) {
            params["region"] = region.toLowerCase()
        }
        // HashMap iteration order is unspecified, so these rows can appear in any order after the
        // fixed ones.
        for (entry in params.entries){
            infos.add(entry.key to entry.value)
        }
        // Rows were added after the adapter was set, so the ListView must be told to redraw.
        infoAdapter.notifyDataSetChanged()
    }

}
