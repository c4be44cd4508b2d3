/*
 * Shows a searchable list of mock-able APIs, each with a switch, plus an editable mock key. The
 * activity asks the view model to load items and marks each one enabled when its path is in the
 * saved set from DebugConfig. It then orders enabled items first into allItems and hands that list
 * to the adapter. Search text narrows the shown list by path, and each switch writes straight to
 * DebugConfig and updates the matching items in allItems.
 */
package com.aldenor.android.bach.debug.mock

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.aldenor.android.bach.debug.DebugConfig
import com.aldenor.android.bach.debug.R
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.widget.DividerItemDecoration2

import kotlinx.android.synthetic.main.activity_mock_server.*

class MockServerActivity : AppCompatActivity() {
    private val adapter = MockItemAdapter()
    // Lazy so the provider is first asked for the view model from onCreate, not while the activity
    // is being constructed.
    private val viewModelLazy : Lazy<MockServerViewModel> = lazy { ViewModelProviders.of(this).get(MockServerViewModel::class.java) }
    // Full list behind every search; only sortEnabledFirst rebuilds it, and filtered views are
    // separate lists.
    private val allItems = ArrayList<MockApiItem>()


    fun getLayoutId(): Int {
        return R.layout.activity_mock_server
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // The observer is in place before loadItems runs at the end of onCreate, so the loaded
        // list reaches the adapter.
        observeItems()

        mRV.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The filter returns true for every position, so each row gets a divider.
        val divider = DividerItemDecoration2(this, DividerItemDecoration2.DividerFilter { position -> true })
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.album_list_divider))
        mRV.addItemDecoration(divider)
        mRV.adapter = adapter

        etKey.setText(DebugConfig.instance.getMockApiKey())

        ivBack.setOnClickListener { finish() }
        // Only this button stores the key; ivBack leaves without saving it.
        etSave.setOnClickListener { saveKeyAndFinish() }


        etSearchBox.addTextChangedListener(searchWatcher)

        setupFocus()

        viewModel.loadItems()
    }


    fun observeItems() {
        viewModel.getItemsLiveData()
                .a(this, Observer { it?.let {
                    // Enabled state is recomputed from DebugConfig on each load, replacing
                    // whatever state the fetched items carried.
                    markSavedItems(it)

                    sortEnabledFirst(it)

                    adapter.setItems(allItems)
                    adapter.notifyDataSetChanged()
                }})
    }

    private fun markSavedItems(it: ArrayList<MockApiItem>) {
        val savedSet = DebugConfig.instance.getMockApis()
        it.forEach { item ->
            item.setEnabled(savedSet.any { it == item.getPath() })
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun saveKeyAndFinish() {
        DebugConfig.instance.setMockApiKey(etKey.text.toString())
        finish()
    }


    private val searchWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            filterItems(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    private fun filterItems(keyword: String) {
        // an empty keyword shows the whole list again, enabled items first
        val filtered = if (TextUtils.isEmpty(keyword)) {
            // A copy is passed because sortEnabledFirst clears allItems before reading its
            // argument; afterwards allItems itself is shown.
            sortEnabledFirst(ArrayList<MockApiItem>().also{ it.addAll(allItems) })
            allItems
        } else searchItems(keyword)

        adapter.setItems(filtered)
        adapter.notifyDataSetChanged()
    }


    // Case-insensitive substring match on the path only: "User" matches "/api/user/list", and the
    // method is ignored.
    private fun searchItems(keyword: String) =
        allItems.filter {
            it.getPath().contains(keyword, ignoreCase = true)
        }


    private fun setupFocus() {
        etKey.clearFocus()
        etSearchBox.requestFocus()
        // The keyboard stays hidden on entry even though the search box holds focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    // Stable partition: enabled items keep their relative order and disabled ones follow, so [a
    // off, b on, c off] becomes [b, a, c]. The argument must not be allItems itself.
    private fun sortEnabledFirst(items: ArrayList<MockApiItem>) {
        allItems.clear()
        allItems.addAll(items.filter { it.isEnabled() })
        allItems.addAll(items.filter { !it.isEnabled() })
    }




    private val viewModel get() = viewModelLazy.value


    inner class MockItemAdapter: BaseTrackAdapter<MockApiItem, MockItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MockItemViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_mock_server, parent, false)
            return MockItemViewHolder(
                    itemView)
        }

        override fun onBindViewHolder(holder: MockItemViewHolder, position: Int) {
            (getItem(position) as MockApiItem?)?.let{ holder.bind(it) }
        }
    }



    inner class MockItemViewHolder(view: View): RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener {
        private val pathView: TextView = view.findViewById(R.id.apiPathTv)!!
        private val methodView: TextView = view.findViewById(R.id.apiMethodTv)!!
        private val enabledSwitch: Switch = view.findViewById(R.id.switchView)!!
        private var item : MockApiItem? = null

        init {
            enabledSwitch.setOnCheckedChangeListener(this)
        }

        fun bind(item: MockApiItem) {
            // Assigned before isChecked changes, because that change can fire onCheckedChanged,
            // which must then act on this item.
            this.item = item
            methodView.text = item.getMethod()
            pathView.text = item.getPath()
            enabledSwitch.isChecked = item.isEnabled()
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                DebugConfig.instance.addMockApi(item?.getPath() ?: "")
            } else {
                DebugConfig.instance.removeMockApi(item?.getPath() ?: "")
            }
            item?.setEnabled(isChecked)

            // Every item in allItems equal to the bound one by path and method gets the same
            // state, so the full list shown after search is cleared matches the switches.
            allItems.filter { it == item }.forEach { it.setEnabled(isChecked) }
        }
    }
}
