/*
 * Collects a feedback report and hands it to FeedbackViewModel for submission: a required type
 * from a single-choice group, required content text, optional contact text, and pictures from a
 * gallery picker. onCreate wires the views, then observes two view model fields. isLoading shows
 * or dismisses one reused LoadingDialog. updateMessage either toasts success and finishes, or
 * toasts the error. Pictures are picked with request code 1000 and previewed with 10001, and both
 * results come back through onActivityResult into PictureAdapter. submitFeedback later reads the
 * adapter's items as files. The picker config is kept in a field so preview can reuse it and
 * onDestroy can release it.
 */
package com.aldenor.android.bach.setting

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText

import com.aldenor.android.bach.R
import com.aldenor.android.bach.setting.adapter.PictureAdapter
import com.aldenor.android.bach.setting.widget.LimitedInput
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation

import java.io.File

/**
 * Implementing PictureAdapter.Listener routes the adapter's remove and preview callbacks to
 * removeItem and previewItem.
 */
class FeedbackActivity: BaseActivity2(PageRegistry.feedbackPage), PictureAdapter.Listener {
    override fun getContentLayoutRes(): Int = R.layout.fragment_feedback

    companion object

    private lateinit var adapter: PictureAdapter
    private lateinit var radiosView: SingleChoiceGroup
    private lateinit var contactInput: EditText
    /**
     * Created on the first true loading value and reused afterwards; while still null, a false
     * value dismisses nothing.
     */
    private var loadingDialog: LoadingDialog? = null
    private lateinit var submitButton: View
    private lateinit var contentInput: LimitedInput
    /**
     * Stays null until the picture button is first tapped; while null, previewItem and onDestroy
     * do nothing.
     */
    private var picker: GalleryConfig? = null
    private lateinit var viewModel: FeedbackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The true trace opened here is closed by the false trace at the end of onCreate.
        PageInstrumentation.onAction("com.aldenor.android.bach.setting.FeedbackActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.FeedbackActivity", "onCreate", true)
        super.onCreate(savedInstanceState)

        // The view model is scoped to this activity, so it survives configuration changes and its
        // LiveData re-delivers the last value to the new observers.
        viewModel = ViewModelProviders.of(this).get(FeedbackViewModel::class.java)

        adapter = PictureAdapter(this, this)
        findViewById<View>(R.id.ivPicture)!!.setOnClickListener {
            ClickInstrumentation.onClick(it)
            launchPicker()
        }

        radiosView = SingleChoiceGroup(findViewById(R.id.chooseView)!!)

        findViewById<RecyclerView>(R.id.photosView)!!.let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            it.adapter = adapter
        }

        findViewById<View>(R.id.ivBack)!!.setOnClickListener {
            ClickInstrumentation.onClick(it)
            onBackPressed()
        }

        // Pairs the content field with the leftCount label and a limit of 500; submitFeedback
        // validates this input's text.
        contentInput = LimitedInput(findViewById(R.id.etContent)!!, findViewById(R.id.leftCount)!!, 500)

        contactInput = findViewById(R.id.etContact)!!

        submitButton = findViewById<View>(R.id.tvSubmit)!!.apply {
            setOnClickListener {
                ClickInstrumentation.onClick(it)
                submitFeedback()
            }
        }

        bindFocusListener(contentInput.editText)

        findViewById<View>(R.id.body)!!.apply {

        }

        // A true value shows the dialog and false dismisses it; a null value is ignored.
        viewModel.isLoading.observe(this, Observer<Boolean?> { 
            it?.let { 
                if(it) {
                    // 显示加载框
                    if(loadingDialog == null) {
                        loadingDialog = LoadingDialog(this)
                    }
                    loadingDialog?.show()
                } else {
                    // 隐藏加载框
                    loadingDialog?.dismiss()
                }
            }
        })

        // Only a code equal to ErrorCode.getOk() counts as success and closes the page; any other
        // code shows its message and leaves the form open.
        viewModel.updateMessage.observe(this, Observer { 
            it?.let {
                if(it == ErrorCode.getOk()) {
                    ToastUtil.showMessage(R.string.feedback_success)
                    finish()
                } else {
                    ToastUtil.showMessage(it.message)
                }
            }
        })
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.FeedbackActivity", "onCreate", false)
    }

    /**
     * Checks the type first, then the content, and stops at the first empty one with its own
     * toast. Contact is never checked, so it may be empty, and content made only of spaces is not
     * empty and passes.
     */
    private fun submitFeedback() {
        val feedbackType = radiosView.getSelectedTag()
        if(feedbackType.isEmpty()) {
            ToastUtil.showMessage(R.string.alert_feedback_type)
            return
        }

        val pictures = adapter.items
        val content = contentInput.text
        if(content.isEmpty()) {
            ToastUtil.showMessage(R.string.alert_feedback_content)
            return
        }

        val contact = contactInput.text.toString()

        // Each picked item becomes a File built from its URI path, so three picked pictures give
        // three files in adapter order.
        val files = ArrayList<File>()
        pictures.forEach { item ->
            files.add(File(item.uri.path))
        }

        // Arguments go as type, content, contact, images; the view model reorders them for the
        // repository.
        viewModel.submitFeedback(feedbackType, content, contact, files)
    }

    private fun launchPicker() {
        // Allows at most 4 pictures and answers through onActivityResult with code 1000; the
        // returned config is kept for preview and release.
        picker = GalleryConfig.Builder()
                .setMaxCount(4)
                .setMediaType(MediaType.PICTURE)
                .start(this, 1000)
    }

    override fun removeItem(position: Int) {
        // Removes from the adapter's own list and passes that list back to updateItems so the
        // adapter redraws; position must be a valid index, or removeAt throws.
        val items = adapter.items
        items.removeAt(position)
        adapter.updateItems(items)
    }

    override fun previewItem(position: Int) {
        // Points the stored picker config at the tapped position; the preview answers with code
        // 10001.
        picker?.let {
            it.currentPosition = position
            it.startPreview(this, 10001)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the picker config only if one was created.
        picker?.release()

    }

    // 1000: picker result, 10001: preview result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For code 1000, the returned selection replaces the adapter items; a null data intent
        // leaves them unchanged.
        when (requestCode) {
            1000 -> data?.let {
                val config = GalleryConfig.fromIntent(it)
                adapter.updateItems(config.selectedItems)
            }
        }

        when (requestCode) {
            // Codes 1000 and 10001 both rebuild the config from the returned intent, so the
            // selection coming back from preview also replaces the adapter items.
            1000, 10001 -> data?.let {
                val config = GalleryConfig.fromIntent(it)
                adapter.updateItems(config.selectedItems)
            }
        }

    }

    override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.setting.FeedbackActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.FeedbackActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.FeedbackActivity", "onResume", false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.setting.FeedbackActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }
    
}
