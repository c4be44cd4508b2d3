/*
 * Lets a developer pick the base host from a list. Two built-in hosts and the saved debug hosts
 * are merged into a set and shown in a ListView, with the current host painted red. A tapped entry
 * is stored as the new base host. The adapter keeps its own list copy of the fragment's set and
 * refreshes it only in notifyDataSetChanged, so a change to hosts needs that call before the list
 * shows it. onCreateView must run before onViewCreated because it builds the adapter that
 * onViewCreated attaches.
 */
package com.aldenor.android.bach.debug.function

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.R
import com.bytedance.apm.agent.instrumentation.FragmentInstrumentation

import java.util.ArrayList
import java.util.HashSet

class HostSelectFragment : Fragment(), AdapterView.OnItemClickListener {
    private lateinit var historyView: ListView
    private lateinit var mAdapter: HostSelectAdapter
    private var currentHost = ""
    /**
     * A set, so a saved host equal to a built-in one appears only once; the set's iteration order,
     * not insertion order, decides the row order and numbering.
     */
    private val hosts = HashSet<String>()

    inner class HostSelectAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
        // Snapshot of hosts taken when the adapter is built; later changes to the set are not seen
        // until notifyDataSetChanged copies them in.
        private val items = ArrayList(hosts)
        override fun getItem(position: Int): Any {
            return getHost(position)
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0, so rows are told apart only by position.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // convertView is reused when the ListView recycles a row, so the background is set in
            // both branches below; otherwise a recycled red row would keep its colour.
            val view = convertView ?: inflater.inflate(R.layout.debug_history_item, parent, false)
            // The shown index is 1-based: position 0 shows 1.
            view.findViewById<TextView>(R.id.index)!!.text = (position + 1).toString()
            view.findViewById<TextView>(R.id.host)!!.text = items[position]
            if (currentHost == items[position]) {
                view.setBackgroundColor(Color.RED)
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
            }
            return view
        }

        fun getHost(position: Int): String {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        // Refills the snapshot from hosts before notifying, which is the only way new hosts or a
        // new current host reach the list.
        override fun notifyDataSetChanged() {
            items.clear()
            items.addAll(hosts)
            super.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentHost = DebugConfig.instance.baseHost
        val list = DebugConfig.instance.debugHosts
        hosts.add("http://api.music.example")
        hosts.add("http://test-api.internal.example")
        // Adding into the set drops any saved host that repeats a built-in one.
        hosts.addAll(list)
        mAdapter = HostSelectAdapter(inflater)
        return inflater.inflate(R.layout.fragment_host_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        historyView = view.findViewById(R.id.history)!!
        historyView.onItemClickListener = this
        historyView.setAdapter(mAdapter)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        val host = mAdapter.getHost(position)
        try {
            val uri = Uri.parse(host)
            if (uri.host == null || uri.scheme == null) {
                Toast.makeText(context, "主机地址不合法", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "主机地址不合法", Toast.LENGTH_SHORT).show()
            return
        }
        // The choice is stored at once but, as the toast says, only takes effect after a restart.
        DebugConfig.instance.baseHost = host
        Toast.makeText(context, "地址已保存，请重启生效", Toast.LENGTH_SHORT).show()
        currentHost = host
        // The host came from the list, so the set is normally unchanged; the refresh still moves
        // the red highlight to the new currentHost, and then the whole set is saved as the debug
        // host list.
        hosts.add(host)
        mAdapter.notifyDataSetChanged()
        DebugConfig.instance.setDebugHosts(ArrayList(hosts))
    }

    // performance monitoring hooks
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentInstrumentation.onHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        FragmentInstrumentation.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        FragmentInstrumentation.onResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentInstrumentation.setUserVisibleHint(this, isVisibleToUser)
    }
}
