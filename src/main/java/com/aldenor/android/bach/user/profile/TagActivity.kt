/*
 * Lets the user pick up to four tags from a grid, starting from tags the caller passes in, and
 * returns the picks as the activity result. onCreate reads the preselected tags, wires the grid
 * adapter and buttons, then observes TagViewModel. Each tag list the view model delivers filters
 * the preselection and refills the adapter. The adapter reports taps through onTagSelect and
 * onTagDeselect, which edit selectedTagList, the same list that save sends back.
 */
package com.aldenor.android.bach.user.profile

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.user.account.listener.IdCallback
import com.aldenor.android.bach.user.profile.adapter.TagAdapter
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.db.User

class TagActivity : BaseActivity2(PageRegistry.tagPage), View.OnClickListener,
        IdCallback, TagAdapter.TagListener {
    companion object {

        /**
         * One intent key serves both the incoming preselected tags and the returned selection.
         */
        const val EXTRA_SELECTED_TAGS = "selected_tags"
    }

    private lateinit var tagsView: RecyclerView
    private lateinit var tagAdapter: TagAdapter
    private lateinit var viewModel: TagViewModel
    /**
     * Null when the caller passes no extra, in which case nothing starts selected.
     */
    private var selectedTags: List<User.Tag>? = null
    private var loadingDialog: LoadingDialog? = null

    override fun getContentLayoutRes(): Int = R.layout.fragment_tag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        selectedTags = intent.getParcelableArrayListExtra(EXTRA_SELECTED_TAGS)

        tagsView = findViewById(R.id.tagsView)!!
        // Three tags per row.
        tagsView.layoutManager = GridLayoutManager(this, 3)
        tagAdapter = TagAdapter(this)
        tagsView.adapter = tagAdapter

        val backBtn = findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!
        backBtn.setOnClickListener(this)
        val saveBtn = findViewById<View>(R.id.saveButton)!!
        saveBtn.setOnClickListener(this)

        // Runs after the adapter is set, so the first tag list that arrives has somewhere to go.
        observeViewModel()
    }

    private val eventTracker = SceneLoggerFactory.create(sceneState)
    private fun observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(TagViewModel::class.java)

        viewModel.loadingLiveData.observe(this, Observer { loading ->
            if (loading == true) {

                // One dialog is created lazily and reused across later loading cycles.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(this)
                }

                loadingDialog?.show()
            } else {
                loadingDialog?.dismiss()
            }
        })

        viewModel.tagsLiveData.observe(this, Observer {
            // A null value is ignored, so the grid keeps whatever tags it already shows.
            if (it == null) {
                return@Observer
            }

            // keep only the preselected tags that are still offered
            selectedTags?.let { tags ->
                selectedTagList.clear()
                // The list was just cleared, so each delivery rebuilds the selection from the
                // preselection, and taps made before it are dropped.
                tags.forEach { tag ->
                    if (it.contains(tag)) {
                        selectedTagList.add(tag)
                    }
                }
            }

            // The adapter is given the same list object that the select callbacks change and that
            // save returns.
            tagAdapter.updateTags(it, selectedTagList)
        })
        viewModel.errorLiveData.observe(this, Observer { error ->
            if (error == null) return@Observer

            ToastUtil.showMessage(error.message)
        })
        // The request starts only after all three observers are attached.
        viewModel.loadTags()
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            // Back returns RESULT_CANCELED with no data. Both branches then fall through to finish
            // below.
            com.aldenor.android.chopin.R.id.ivBack -> {
                setResult(Activity.RESULT_CANCELED)
            }
            R.id.saveButton -> {
                val resultIntent = Intent()
                resultIntent.putExtra(EXTRA_SELECTED_TAGS, selectedTagList)

                setResult(Activity.RESULT_OK, resultIntent)
            }
        }
        finish()
    }

    /**
     * Starts empty and is filled from the preselection once tags load.
     */
    private val selectedTagList = arrayListOf<User.Tag>()
    override fun onTagSelect(sug: User.Tag, position: Int): Boolean {
        // Caps the selection at four. With four already chosen, a fifth tap shows a warning and
        // returns false; true means the tag was added.
        return if (selectedTagList.size >= 4) {
            ToastUtil.showMessage(R.string.warning_too_many_tags)
            false
        } else {
            selectedTagList.add(sug)
            true
        }
    }

    override fun onTagDeselect(sug: User.Tag, position: Int) {
        // Deselecting a tag that is not in the list changes nothing.
        selectedTagList.remove(sug)
    }
}
