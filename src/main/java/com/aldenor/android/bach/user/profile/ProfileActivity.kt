/*
 * Hosts the profile editing screen: it binds the name field, portrait, gender and tag panels, then
 * observes ProfileViewModel's LiveData to fill them from the current user and to react to saving
 * state and results. Portrait and tag edits go to other activities and return through
 * onActivityResult, while gender comes from a dialog; each choice is passed to the view model and
 * shown at once. The save button sends the nickname through saveNickname, and an OK result closes
 * the screen.
 */
package com.aldenor.android.bach.user.profile

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.widget.DialogHelper
import com.aldenor.android.bach.user.account.listener.IdCallback
import com.aldenor.android.bach.user.profile.section.GenderSection
import com.aldenor.android.bach.user.profile.section.TagSection
import com.aldenor.android.bach.user.widget.GenderPickerDialog
import com.aldenor.android.bach.user.widget.NameInputController
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.User
import com.aldenor.android.enums.Gender
import com.aldenor.android.gallery.GalleryConfig
import com.google.android.flexbox.FlexboxLayout
import java.io.File

class ProfileActivity : BaseActivity2(PageRegistry.profilePage), IdCallback, GenderPickerDialog.Listener {

    private lateinit var viewModel: ProfileViewModel
    private lateinit var nameInput: NameInputController
    private lateinit var portrait: AsyncImageView
    private var genderView: GenderSection? = null
    private var tagView: TagSection? = null
    private lateinit var progressDialog: LoadingDialog

    /**
     * initViews must run before the observers are registered, because they use the lateinit
     * portrait, nameInput and progressDialog; viewModel.init must run before viewModel.user is
     * read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        viewModel.init(AccountManager.getSessionKey(), eventLog)

        // saveAvatar reports on errorResult, so its toasts come from the shared observer.
        viewModel.errorResult.observe(this, ErrorCodeObserver.instance)
        viewModel.savingState.observe(this, Observer { state ->
            val b = state ?: false
            if (b) {
                if (!progressDialog.isShowing) {
                    progressDialog.show()
                }
            } else {
                progressDialog.dismiss()
            }
        })
        // This is the account's shared current-user state, so the fields are filled again whenever
        // a save publishes the updated user.
        viewModel.user.observe(this, Observer {
            if (it != null) {
                portrait.setUrl(it.avatarUrl.originImgUrl)
                nameInput.text = it.nickname
                genderView?.setGender(it.gender)
                tagView?.setTags(it.tags)
            }
        })
        // Only OK closes the screen. A sensitive-words code is shown in a dialog, and any other
        // code in a toast; in both cases the form stays open.
        viewModel.saveResult.observe(this,Observer {
            if (it != null) {
                if (it == ErrorCode.getOk()) {
                    ToastUtil.showMessage(R.string.alert_update_success)
                    progressDialog.dismiss()
                    onBackPressed()
                } else if (it == ErrorCode.getSensitiveWords()) {
                    DialogHelper.showDialog(this, it.message)
                } else {
                    ToastUtil.showMessage(it.message)
                }
            }
        })

    }


    /**
     * Each lookup uses a non-null assertion, so if an id is missing from the layout it throws
     * here.
     */
    private fun initViews() {
        val nameInputView = findViewById<EditText>(R.id.nameEdit)!!
        val leftCountView = findViewById<TextView>(R.id.leftCount)!!
        portrait = findViewById(R.id.portraitImage)!!
        nameInput = NameInputController(nameInputView, leftCountView, 40)
        progressDialog = LoadingDialog(this)

        portrait.setOnClickListener {
            val intent = Intent(this, PortraitActivity::class.java)
            navigate(intent, REQ_CODE_PICK_AVATAR)
        }

        val genderPanel: View = findViewById(R.id.genderPanel)!!
        val genderHintView = findViewById<TextView>(R.id.genderHint)!!
        val genderValueView = findViewById<ImageView>(R.id.genderValue)!!
        genderView = GenderSection(genderHintView, genderValueView)

        genderPanel.setOnClickListener {
            showGenderPicker()
        }

        val tagPanel: View = findViewById(R.id.tagPanel)!!
        val tagHintView = findViewById<TextView>(R.id.tagHint)!!
        val tagValueView = findViewById<FlexboxLayout>(R.id.tagValue)!!
        tagView = TagSection(tagHintView, tagValueView)
        // Sends the tags currently shown under EXTRA_SELECTED_TAGS; the chosen list comes back
        // under the same key with REQ_CODE_PICK_TAG.
        tagPanel.setOnClickListener {
            val intent = Intent(this, TagActivity::class.java)
            tagView?.let { tv ->
                intent.putParcelableArrayListExtra(TagActivity.EXTRA_SELECTED_TAGS, tv.tags)
            }
            navigate(intent, REQ_CODE_PICK_TAG)
        }




        findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener {
            onBackPressed()
        }

        // Only the nickname is checked here, and an empty or null name stops with a toast; avatar,
        // tags and gender set earlier are sent along with it inside saveNickname.
        findViewById<View>(R.id.saveButton)!!.setOnClickListener {
            val nickname = nameInput.text
            if (TextUtils.isEmpty(nickname)) {
                ToastUtil.showMessage(R.string.alert_nickname_empty)
                return@setOnClickListener
            }
            viewModel.saveNickname(nickname)
        }
    }

    private fun showGenderPicker() {
        val picker = GenderPickerDialog(this)
        picker.setListener(this)
        picker.show()
    }

    /**
     * The view model keeps the gender for the next save, and the section shows it at once; nothing
     * is sent until save.
     */
    override fun onGenderSelected(gender: Gender) {
        viewModel.setGender(gender)
        genderView?.setGender(gender)
    }

    override fun onPause() {
        super.onPause()
        eventLog.logStayTime(visibleDuration)
    }

    /**
     * A result without data goes to super and stops here, whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        when (requestCode) {
            REQ_CODE_PICK_AVATAR -> {
                val config = GalleryConfig.fromIntent(data)
                val selectedItems = config.selectedItems
                // Only the first selected item is used; an empty selection leaves both the
                // portrait and the view model unchanged.
                if (selectedItems.isEmpty()) {
                    return
                }
                val uri = selectedItems.first().uri
                portrait.setImageURI(uri)
                // The portrait shows the URI directly, while the view model gets a File built from
                // the URI's path.
                val path = uri.path
                val avatar = File(path)
                viewModel.setAvatar(avatar)
            }
            REQ_CODE_PICK_TAG -> {
                // The !! throws if the returned intent has no tag list extra.
                val tags = data.getParcelableArrayListExtra<User.Tag>(TagActivity.EXTRA_SELECTED_TAGS)!!
                viewModel.setTags(tags)
                tagView?.setTags(tags)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val REQ_CODE_PICK_AVATAR = 10001
        private const val REQ_CODE_PICK_TAG = 10002
    }

    override fun getContentLayoutRes(): Int = R.layout.fragment_profile

    /**
     * This is set during construction, before onCreate, so init and onPause can use it; it reads
     * sceneState from the base class at that time.
     */
    private val eventLog = SceneLoggerFactory.create(sceneState)
}
