/*
 * Debug menu that lists SettingItem entries in a RecyclerView and reacts when one changes. The
 * adapter reports each change to onSettingChanged, which switches on the item type. Depending on
 * the type, it follows a navigation action, writes a flag to DebugConfig, starts an activity or
 * opens a region picker. The picker turns display names into region codes through a companion map
 * that every instance fills in its init block.
 */
package com.aldenor.android.bach.debug.function

import android.app.Activity
import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.navigation.Navigation

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.R
import com.aldenor.android.bach.debug.mock.MockServerActivity
import com.aldenor.android.bach.setting.OnSettingChangedListener
import com.aldenor.android.bach.setting.SettingItem

class FunctionFragment : Fragment(), OnSettingChangedListener {
    private lateinit var viewModel: FunctionViewModel

    private lateinit var itemsView: RecyclerView

    private lateinit var itemsAdapter: SettingAdapter

    /**
     * Runs for every instance, but each put writes the same value to the same key, so repeated
     * construction leaves the shared map unchanged.
     */
    init {
        regionCodes.put("India", "IN")
        regionCodes.put("Indonesia", "ID")
        regionCodes.put("Brazil", "BR")
        regionCodes.put("Philippines", "PH")
        regionCodes.put("New Zealand", "NZ")
        regionCodes.put("Default", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.function_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.context.let { context ->
            itemsAdapter = SettingAdapter(this).apply {
                setItems(
                    SettingItem.getItems()
                )
            }
            itemsView = view.findViewById<RecyclerView>(R.id.functions)!!.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL).apply {
                    setDrawable(context.resources.getDrawable(R.drawable.abc_list_divider_mtrl_alpha))
                })
                adapter = itemsAdapter
            }
        }
    }

    override fun onSettingChanged(item: SettingItem) {
        // A positive result is a navigation action; other types are handled in place
        val navId = when (item.type) {
            1 -> R.id.action_functionFragment_to_hostSelectFragment
            2 -> R.id.action_functionFragment_to_logViewFragment
            4 -> R.id.action_functionFragment_to_appInfoFragment
            5 -> {
                showRegionDialog()
                0
            }
            6 -> R.id.action_functionFragment_to_changeVersionFragment
            7 -> {
                // The toggle types cast item.value to Boolean, so their SettingItem must carry a
                // Boolean or the cast throws ClassCastException.
                DebugConfig.instance.setDebuggable((item.value) as Boolean)
                0
            }

            8 -> {
                DebugConfig.instance.setNewPlayer((item.value) as Boolean)
                0
            }

            9 -> {
                DebugConfig.instance.isDarkTheme = (item.value) as Boolean;
                0
            }

            10 -> {
                DebugConfig.instance.setChannelType(item.value as Boolean);
                0
            }

            11 -> {
                DebugConfig.instance.setRelatedType(item.value as Boolean);
                0
            }
            12 -> {
                DebugConfig.instance.enableRelatedAndChangeSong();
                Toast.makeText(context, "clear guide cache", Toast.LENGTH_SHORT).show();
                0
            }
            13 -> {
                DebugConfig.instance.setRnDowngrade(item.value as Boolean);
                0
            }
            14 -> {
                // Implicit intent by action string; startActivity throws ActivityNotFoundException
                // when no activity handles it.
                startActivity(Intent("taste_builder"))
                0
            }
            15 -> {
                DebugConfig.instance.setDiscoveryV2(item.value as Boolean);
                0
            }

            16 -> {
                startActivity(Intent(activity, MockServerActivity::class.java))
                0
            }
            17 -> {
                DebugConfig.instance.setDiscoveryVideoTrack(item.value as Boolean);
                0
            }
            else -> 0
        }
        if (navId > 0) {
            // view is null once the fragment's view is destroyed, and navigation is then skipped.
            view?.let {
                Navigation.findNavController(it).navigate(navId)
            }
        }
    }

    private fun showRegionDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Select Region")
        val regions = arrayOf("India", "Indonesia", "Brazil", "Philippines", "New Zealand", "Default")
        // which indexes regions. For example, tapping Brazil gives which = 2, so setRegion
        // receives "BR" and "Brazil". Default maps to an empty code, the same as the fallback.
        builder.setItems(regions) { dialog, which ->
            dialog.dismiss()
            DebugConfig.instance.setRegion(getRegionCodes()[regions[which]] ?: "", regions[which])
            Toast.makeText(context, "Region changed!", Toast.LENGTH_SHORT).show()
        }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs for every result except request 1000 returning RESULT_OK with non-null data.
        if (requestCode != 1000 || resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment; ViewModelProviders hands back the same instance across
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(FunctionViewModel::class.java)
    }

    companion object {
        /**
         * One map shared by all instances. getRegionCodes returns this map itself, so callers see
         * and can change the same entries.
         */
        private val regionCodes = hashMapOf<String, String>()

        fun getRegionCodes() = regionCodes
    }
}
