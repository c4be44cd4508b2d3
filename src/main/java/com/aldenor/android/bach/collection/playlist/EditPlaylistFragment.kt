/*
 * Lets the user edit a playlist's name, intro, public/private flag and cover, then save it through
 * PlaylistEditViewModel. onCreate asks the view model to load the playlist named in the arguments,
 * and onViewCreated binds the views and observes three streams: the playlist fills the form,
 * loading shows or hides a dialog, and error reports the save result. The cover comes from a
 * gallery pick through onActivityResult and is kept on the view model. A key-value store records,
 * for each playlist id, that the default-cover reminder was dismissed so it does not show again.
 */
package com.aldenor.android.bach.collection.playlist

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.utils.SoftInputHelper
import com.aldenor.android.bach.common.widget.NoticeToast
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.bach.user.log.EditProfileEvent

/**
 * Edit playlist profile.
 */
class EditPlaylistFragment : BaseFragment2(PageRegistry.playlistProfilePage), TextWatcher, View.OnClickListener {

	private lateinit var saveButton: View
	private lateinit var closeButton: View
	private lateinit var nameInput: EditText
	private lateinit var introInput: EditText
	private lateinit var countLabel: TextView
	/**
	 * Its tag holds the current public flag as a Boolean, and the form reads it on save.
	 */
	private lateinit var privateSwitcher: ImageView
	private lateinit var privateSwitcherLayout: View
	private lateinit var coverImage: AsyncImageView

	private lateinit var loadingDialog: LoadingDialog
	private lateinit var viewModel: PlaylistEditViewModel

	private lateinit var keyboardPatch: SoftInputHelper
	private lateinit var coverReminder: View

	private lateinit var innerContainer: View
	private lateinit var tvChangeCover: View
	/**
	 * A snapshot of the first loaded playlist with a non-empty id, used by isPlaylistChanged.
	 */
	private var mPlaylistEntity: PlaylistInfo = PlaylistInfo()
	/**
	 * Stays Uri.EMPTY until a gallery pick succeeds, so any other value means the cover was
	 * changed.
	 */
	private var mCoverUri: Uri = Uri.EMPTY

	override fun onCreate(savedInstanceState: Bundle?) {
		setLayoutResId(R.layout.activity_edit_playlist)
		super.onCreate(savedInstanceState)
		viewModel = ViewModelProviders.of(this).get(PlaylistEditViewModel::class.java)
		// Falls back to "0" when there are no arguments or no "playlistId" key.
		val intentPlaylistId = arguments?.getString("playlistId", "0") ?: "0"
		viewModel.loadPlaylist(intentPlaylistId)
		activity?.let {
			loadingDialog = LoadingDialog(it)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		saveButton = view.findViewById(com.aldenor.android.chopin.R.id.tvDone)!!
		saveButton.setOnClickListener(this)
		closeButton = view.findViewById(com.aldenor.android.chopin.R.id.ivClose)!!
		closeButton.setOnClickListener(this)
		countLabel = view.findViewById<TextView>(R.id.tvRemain)!!
		privateSwitcherLayout = view.findViewById(R.id.llPrivate)!!
		privateSwitcher = view.findViewById(R.id.ivPrivate)!!
		coverReminder = view.findViewById(R.id.llTips)!!
		tvChangeCover = view.findViewById(R.id.tvChangeCover)!!
		// Starts as false so the tag is always a Boolean, even before the playlist arrives.
		privateSwitcher.tag = false
		nameInput = view.findViewById(R.id.etName)!!
		introInput = view.findViewById(R.id.etIntro)!!
		coverImage = view.findViewById(R.id.ivPlaylistCover)!!
		innerContainer = view.findViewById(R.id.innerContainer)!!
		coverImage.setOnClickListener(this)
		tvChangeCover.setOnClickListener {
			openGallery()
		}
		privateSwitcherLayout.setOnClickListener { togglePrivate() }
		innerContainer.setOnClickListener { dismissCoverReminder() }
		//playlist entity
		viewModel.playlist.observe(this, Observer { playlist ->
			if (playlist != null) {
				// The snapshot is only taken while its id is still empty, so later emissions do
				// not overwrite it.
				if (mPlaylistEntity.id.isEmpty() && playlist.playlistId.isNotEmpty()) {
					mPlaylistEntity = playlist.toPlaylistInfo()
				}

				//show cover changed reminder.
				if (playlist.playlistId.isNotEmpty() && !mPreference.get(playlist.playlistId, false) && playlist.defaultCover) {
					coverReminder.visibility = View.VISIBLE
				}

				//Load cover from playlist or uri.
				if (viewModel.coverUri != null) {
					coverImage.setImageURI(viewModel.coverUri)
				} else {
					coverImage.setUrl(playlist.urlCover.getImgUrl())
				}
				//Set playlist profile info.
				nameInput.setText(playlist.title)
				introInput.setText(playlist.description)
				// A public playlist shows the "off" switcher, because the switch stands for
				// "private".
				privateSwitcher.setImageResource(if (playlist.isPublic) R.drawable.common_switcher_off else R.drawable.common_switcher_on)
				privateSwitcher.tag = playlist.isPublic

				//Make sure focus on intro.
				introInput.requestFocus()
			}
		})
		//saving loading callback
		viewModel.loading.observe(this, Observer {
			if (it != null) {
				if (it) {
					loadingDialog.show()
				} else {
					loadingDialog.cancel()
				}
			}
		})
		//saving error callback
		viewModel.error.observe(this, Observer { ex ->
			val errorCode = ex?.code
			when (errorCode) {
				// A null exception gives a null code, matches no branch and falls through to the
				// generic toast.
				ErrorCode.getOk().code -> postBackPress()
				ErrorCode.NOTICE_ERROR.code, ErrorCode.NOTICE_ERROR_ALT.code -> {
					context?.let {
						NoticeToast.show(it, ex?.message)
					}
				}
				else -> ToastUtil.showMessage(ex?.message)
			}
			// Logs after each result, and only when isPlaylistChanged finds a difference.
			logPlaylistChange(ex == ErrorCode.getOk())
		})
		//Update remaining character count.
		nameInput.addTextChangedListener(this)

		keyboardPatch = SoftInputHelper(activity!!, view)
	}

	override fun onClick(v: View) {
		when (v) {
			closeButton -> {
				dismissCoverReminder()
				postBackPress()
			}
			saveButton -> {
				val name = nameInput.text.toString().trim()
				val length = name.length
				if (length <= 0) {
                    ToastUtil.showMessage(R.string.playlist_error_playlist_is_empty)
				} else if (length < 1) {
                    ToastUtil.showMessage(R.string.playlist_error_title_atleast_5)
				} else {
					val intro = introInput.text.toString().trim()
					@Suppress("UNCHECKED_CAST")
					val isPrivate = !(privateSwitcher.tag as Boolean)
					viewModel.savePlaylist(name, intro, !isPrivate)
				}
			}
			coverImage -> openGallery()
		}
	}

	private fun togglePrivate() {
		@Suppress("UNCHECKED_CAST")
		val isPublic = !(privateSwitcher.tag as Boolean)
		privateSwitcher.setImageResource(if (isPublic) R.drawable.common_switcher_off else R.drawable.common_switcher_on)
		privateSwitcher.tag = isPublic
	}

	override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
	}

	override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
		if (s != null)
			// Shows how many characters are left, for example 12 typed gives "28". It goes
			// negative past 40.
			countLabel.text = (MaxCharacters - s.length).toString()
	}

	override fun afterTextChanged(p0: Editable?) {
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when {
			requestCode == GallerySelectRequestCode -> {
				data?.let {
					val selectinfo = GalleryConfig.fromIntent(it).selectedItems
					// The gallery is limited to one item, so only the first selection is used, and
					// the early return skips the error toast.
					if (!selectinfo.isEmpty()) {
						mCoverUri = selectinfo.first.uri
						viewModel.coverUri = mCoverUri
						coverImage.setImageURI(mCoverUri)
						return
					}
					// No selected item but an OK result counts as a failed image. A cancel stays
					// silent.
					if (resultCode == Activity.RESULT_OK) {
                        ToastUtil.showMessage(R.string.warning_image_error)
					}
				}
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}

	private fun openGallery() {
		dismissCoverReminder()
		val config = GalleryConfig
			.Builder()
			.setMediaType(MediaType.PICTURE)
			.setMaxCount(1)
			.setCropSize(600, 600)
			.build()
		config.startGalleryFromFragment(this, GallerySelectRequestCode)
	}

	override fun onPageShow(enterMethod: Long) {
		super.onPageShow(enterMethod)
		// Restores focus to whichever field had it, or else the intro. The 300 ms delay lets the
		// page settle before the keyboard call.
		val focusView = if (nameInput.hasFocus()) nameInput else introInput
		nameInput.postDelayed(
			{
				focusView.requestFocus()
				toggleKeyboard(focusView, false)
			},
			300)
		keyboardPatch.attach()
	}

	override fun onStop() {
		super.onStop()
		if (nameInput.hasFocus()) {
			// Calls toggleKeyboard with true on the focused field, the opposite flag to
			// onPageShow, and detaches the helper attached there.
			toggleKeyboard(nameInput, true)
		} else if (introInput.hasFocus()) {
			toggleKeyboard(introInput, true)
		}
		keyboardPatch.detach()
	}

	private fun dismissCoverReminder() {
		// Stores the dismissal under the playlist id, so the reminder stays hidden on later
		// visits.
		mPreference.put(viewModel.playlistId, true)
		coverReminder.visibility = View.GONE
	}

	private fun logPlaylistChange(isSuccess: Boolean) {
		if (isPlaylistChanged()) {
			getPageTracker().logData(EditProfileEvent(isSuccess, "playlist_info"))
		}
	}

	private fun isPlaylistChanged(): Boolean {
		// Compares the view model's current playlist with the first snapshot. A changed cover
		// counts even if nothing else differs.
		val origin = viewModel.playlist.value
		return if (origin != null) {
			(origin.isPublic != mPlaylistEntity.isPublic
							|| origin.title != mPlaylistEntity.title
							|| origin.description != mPlaylistEntity.description
							|| mCoverUri != Uri.EMPTY)
		} else {
			false
		}
	}

	companion object {
		private const val MaxCharacters = 40
		private const val GallerySelectRequestCode = 10001
	}

	/**
	 * Opened lazily on first use, which is when the playlist first arrives or the reminder is
	 * dismissed.
	 */
	private val mPreference by lazy { KVStorages.openStorage("edit_playlist_status", 0) }
}
