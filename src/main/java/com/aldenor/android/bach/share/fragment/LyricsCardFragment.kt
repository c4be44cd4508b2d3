/*
 * Builds a lyrics poster editor. The user picks lyric lines, a background and a font style, and
 * the fragment captures the composed card as a PNG for preview, sharing or upload.
 * LyricsCardViewModel holds the data, and this fragment observes its LiveData and applies each
 * change to targetCard, the FrameLayout that is later captured. Three sliding panels (lyrics,
 * backgrounds, fonts) are switched by togglePanels, and their slide progress dims the editor
 * through setEditorAlpha. saveCard writes the bitmap inside an RxJava Observable, then
 * showCardPreview inflates the preview stub and wires the share buttons, while fields on
 * viewModel.shareEvent are filled along the way and logged on a share result or in onDestroy.
 */
package com.aldenor.android.bach.share.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewStub
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.utils2.StorageUtils
import com.aldenor.android.bach.common.widget.sliding.SlidingUpPanelLayout
import com.aldenor.android.bach.device.DownloadManager as FileDownloader
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.bach.share.model2.TrackStatus
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.CallerContextHolder
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.common.kv.Storage
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.share.LyricsPosterFontStyle
import com.aldenor.android.entities.share.LyricsPosterImage
import com.aldenor.android.entities.share.LyricsPosterTag
import com.aldenor.android.gallery.GalleryConfig
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.share.logic.Platform
import com.aldenor.android.share.logic.ShareListener
import com.aldenor.android.share.logic.ShareManager
import com.aldenor.android.share.logic.content.ImageContent
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.DebugLogger
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.ss.android.messagebus.Subscriber
import com.ss.android.messagebus.ThreadMode

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.a
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.b
import com.airbnb.lottie.b
import com.airbnb.lottie.f
import io.reactivex.disposables.a
import io.reactivex.disposables.CompositeDisposable

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList

/**
 * The fragment implements the listener interfaces itself, so every click, the layout change, the
 * seek bar, the adapter callbacks and the share callbacks all route back to this one instance. The
 * constructor argument passes the page registered for lyrics sharing to BaseFragment2.
 */
public final class LyricsCardFragment : BaseFragment2(PageRegistry.lyricsSharePage), View.OnClickListener, View.OnLayoutChangeListener, SeekBar.OnSeekBarChangeListener, LyricsFontAdapter.LyricsFontListener, LyricsTagAdapter.LyricsTagListener, ShareListener {
    private lateinit var viewHidePanelMask1: View
    private lateinit var viewHidePanelMask2: View
    private lateinit var lyricsAction: CheckedTextView
    private lateinit var lyricsPanel: SlidingUpPanelLayout
    private lateinit var lyricsLottie: LottieAnimationView
    private lateinit var lyricsRecycler: RecyclerView
    private lateinit var imagesAction: CheckedTextView
    private lateinit var imagePanel: SlidingUpPanelLayout
    private lateinit var backgroundLottie: LottieAnimationView
    private lateinit var trackNameView: TextView
    private lateinit var backgroundPager: ViewPager
    private lateinit var backgroundTabs: TabLayout
    private lateinit var backgroundNetworkHint: TextView
    private lateinit var backgroundTryAgain: TextView
    private var tagAdapter: LyricsTagAdapter? = null
    private lateinit var fontTitle: TextView
    private lateinit var fontTitleUnderline: View
    private lateinit var fontAction: CheckedTextView
    private lateinit var fontPanel: SlidingUpPanelLayout
    private lateinit var fontLottie: LottieAnimationView
    private lateinit var sizeSmallIcon: ImageView
    private lateinit var sizeNormalIcon: ImageView
    private lateinit var sizeLargeIcon: ImageView
    private lateinit var alignLeftIcon: ImageView
    private lateinit var alignCenterIcon: ImageView
    private lateinit var alignRightIcon: ImageView
    private lateinit var fontNetworkHint: TextView
    private lateinit var fontTryAgain: TextView
    private lateinit var fontRecyclerView: RecyclerView
    private lateinit var fontAdapter: LyricsFontAdapter
    private lateinit var bottomContainer: LinearLayout
    private lateinit var cardPreviewStub: ViewStub
    private lateinit var shareCheckBox: CheckBox
    private lateinit var savedHint: TextView
    private lateinit var blurBackground: SimpleDraweeView
    private lateinit var cardPreview: SimpleDraweeView
    private lateinit var doneText: TextView
    private lateinit var shareContainer: LinearLayout
    private lateinit var shareFacebook: LinearLayout
    private lateinit var shareInstagram: LinearLayout
    private lateinit var shareWhatsApp: LinearLayout
    /**
     * Any share callback sets this. onDestroy logs the share event only while it is false, so a
     * result that was already logged is not logged a second time.
     */
    private var shared: Boolean = false
    private lateinit var viewModel: LyricsCardViewModel
    /**
     * Holds the saved PNG and is set in showCardPreview. shareCardTo does nothing while it is
     * null.
     */
    private var cardFile: File? = null
    /**
     * Absolute path of the PNG, assigned inside the save Observable before the write. When the
     * share checkbox is ticked, the Done button uploads the file at this path.
     */
    private var cardPath: String? = null
    private lateinit var shareManager: ShareManager
    /**
     * Built from PrefsMgrProvider on first use only. It stores the share checkbox choice under the
     * key "uploadToPersonPage".
     */
    private val prefsMgrDelegate: Lazy<Storage> = lazy { PrefsMgrProvider() }
    private val prefsMgr: Storage
        get() = prefsMgrDelegate.value
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Background image adapters that are currently alive. They are added in onAdapterCreated and
     * removed in onAdapterDestroyed, so tagImages updates reach only adapters that still exist.
     */
    private val adapters: MutableSet<BackgroundImageAdapter> = HashSet()
    /**
     * Set when a save starts, so repeated taps on save do not start a second capture.
     */
    private var saving = false

    private lateinit var trackId: String
    private lateinit var trackName: String
    private lateinit var artist: String

    private lateinit var lyrics: ArrayList<String>
    /**
     * Index of the lyric line to scroll to first. onCreate clamps it to the lyrics list.
     */
    private var selectedIndex: Int = 0

    private lateinit var targetCard: FrameLayout
    /**
     * The current font renderer, whose view sits inside targetCard. It is replaced on each font
     * selection and is null until the first one.
     */
    private var fontView: FontStyleView? = null
    private lateinit var watermarkTrackName: String
    private lateinit var watermarkArtist: String
    /**
     * The selected lyric lines joined by newlines. It is rebuilt on each selectedFlags change and
     * handed to every new fontView.
     */
    private var lyricsContent: String? = null
    /**
     * Screen bounds the lyrics text may occupy. They are computed once after targetCard lays out,
     * inset from its top and bottom edges, and passed to each fontView.
     */
    private var targetLeft: Int = 0
    private var targetTop: Int = 0
    private var targetRight: Int = 0
    private var targetBottom: Int = 0

    private lateinit var bgAlphaSeekBar: SeekBar

    private lateinit var loadingView2: LottieAnimationView

    private lateinit var backgroundImage: AsyncImageView
    private lateinit var mask: View
    private lateinit var gradientBg: View

    private lateinit var controllerListener: ControllerListener<ImageInfo>

    /**
     * Three quarters of the screen height, used as the laid-out height of each sliding panel. For
     * example, a 2000 px screen gives 1500.
     */
    private var panelMaxHeight: Int = 0
    private lateinit var viewHidePanelMask: View

    /**
     * Reads the launch arguments, falling back to empty strings, an empty list and index 0 when
     * they are missing. It then prepares the view model and the share manager before any view
     * exists, because the observers and clicks bound in onViewCreated use both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle2 = getArguments()
        this.trackId = bundle2?.getString("track_id") ?: ""
        val bundle3 = getArguments()
        this.trackName = bundle3?.getString("track_name") ?: ""
        val bundle4 = getArguments()
        this.artist = bundle4?.getString("EXTRA_ARTIST") ?: ""

        val bundle5 = getArguments()
        this.lyrics = bundle5?.getStringArrayList("lyrics") ?: arrayListOf<String>()
        val bundle6 = getArguments()
        var index: Int = bundle6?.getInt("selected_index", 0) ?: 0
        this.selectedIndex = index
        // An index past the end restarts at the first line. For example, selected_index 5 with 3
        // lines becomes 0.
        if (selectedIndex >= lyrics.size) {
            this.selectedIndex = 0
        }
        val bundle7 = getArguments()
        // This page label is turned into a PageType for the scene set below.
        val string = bundle7?.getString("position", "") ?: ""

        // Set lyrics page scene state
        val serializable = getArguments()?.getSerializable("audio_event_data")
        // The scene is set only when the caller passed audio event data; otherwise the page keeps
        // its default state.
        val audioEventData = serializable as AudioEventData?
        if (audioEventData != null) {
            setScene(this.trackId, GroupType.LyricsPoster, PageType.fromLabel(string))
            getCurrentState().scene = audioEventData.scene
        }

        this.viewModel = ViewModelProviders.of(this).get(LyricsCardViewModel::class.java)
        // setup receives the same trackId, lyrics and clamped index that this fragment uses. This
        // keeps the view model's selection flags in line with the list indexes read in the
        // selectedFlags observer.
        viewModel.setup(getCurrentState(), trackId, lyrics, selectedIndex, getPageTracker())
        // Without audio event data, the request id is the empty string.
        viewModel.shareEvent.request_id = audioEventData?.requestId ?: ""

        // Share results come back through onShareSuccess, onShareCancel and onShareError.
        // onActivityResult also forwards each result it reaches to this manager.
        this.shareManager = ShareManager.create(this)
        shareManager.setCallback(this)

        // Registering is what lets handleDownloadStatusChanged receive MediaResult events;
        // onDestroy unregisters.
        EventBus.register(this)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.share_fragment_lyrics_card
    }

    /**
     * Binds every view, attaches the LiveData observers and sets up the three panels. It ends by
     * clicking the lyrics toggle and adding a one-shot layout listener. All three panels must be
     * set up before that click, because togglePanels touches each of them.
     */
    override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
        val listener = this

        // With no activity attached, nothing below runs, so no view field is bound.
        val fragmentActivity = getActivity() ?: return

        contentView.findViewById<View>(com.aldenor.android.chopin.R.id.ivBack)!!.setOnClickListener(listener)
        contentView.findViewById<View>(R.id.tvSave)!!.setOnClickListener(listener)

        this.bottomContainer = contentView.findViewById(R.id.llBottomContainer)!!
        this.gradientBg = contentView.findViewById(R.id.viewGradientBg)!!
        this.targetCard = contentView.findViewById(R.id.flTargetCard)!!
        // The drawing cache is what saveCard captures as the card bitmap.
        targetCard.setDrawingCacheEnabled(true)

        watermarkTrackName = trackName
        // The artist watermark carries a "| " prefix so it reads after the track name.
        watermarkArtist = "| $artist"

        this.mask = contentView.findViewById(R.id.mask)!!

        // Posted so that width and height are known after layout. Example: a card at y 200 that is
        // 1000 px high, with 50 dp = 150 px, gives targetTop 350 and targetBottom 1050. This keeps
        // the text 50 dp away from the card's top and bottom edges.
        targetCard.post(object : Runnable {
            override fun run() {
                val location = IntArray(2)
                targetCard.getLocationOnScreen(location)
                targetLeft = location[0]
                targetTop = location[1] + AppContextHolder.dp2px(50f)
                targetRight = location[0] + targetCard.width
                targetBottom = location[1] + targetCard.height - AppContextHolder.dp2px(50f)
            }
        })

        this.loadingView2 = contentView.findViewById(R.id.lavLoading)!!
        loadingView2.setAnimation("loop_loading_white.json")

        this.backgroundImage = contentView.findViewById(R.id.sdvLyricsBackground)!!
        // Every non-null URL emitted by the view model is loaded into backgroundImage.
        viewModel.backgroundImageUrl.observe(this, object : Observer<String> {
            override fun onChanged(url: String?) {
                if (url == null) return
                backgroundImage.setUrl(url)
            }
        })

        // Shows the loading animation while the background request is in flight. It hides the
        // animation on the final image and also on failure, so a failed load does not leave it
        // running.
        controllerListener = object : ControllerListener<ImageInfo> {
            override fun onRelease(id: String?) {
            }

            override fun onSubmit(id: String?, callerContext: Any?) {
                loadingView2.b()
                loadingView2.setVisibility(View.VISIBLE)
            }

            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            }

            override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {

            }

            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                loadingView2.f()
                loadingView2.setVisibility(View.INVISIBLE)
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                loadingView2.f()
                loadingView2.setVisibility(View.INVISIBLE)
            }

        }

        backgroundImage.addControllerListener(controllerListener)

        // A null flag array clears the text. Otherwise each true flag appends the lyric at the
        // same index, so the array must be no longer than the lyrics list. After the new content
        // is set, size and alignment are applied again with their current values so the text lays
        // out anew.
        viewModel.selectedFlags.observe(this, object : Observer<Array<Boolean>> {
            override fun onChanged(array: Array<Boolean>?) {
                if (array == null) {
                    lyricsContent = ""
                    fontView?.let {
                        it.setLyricsContent(lyricsContent ?: "")
                    }
                    fontView?.let {
                        it.setFontAlign(it.getCurrentFontAlign())
                        it.setFontSize(it.getCurrentFontSize())
                    }
                } else {
                    val buffer: StringBuilder = StringBuilder()
                    for (k in array.indices) {
                        if (array[k]) {
                            buffer.append(lyrics.get(k))
                            buffer.append("\n")
                        }
                    }

                    // Drops the trailing newline. Flags [true, false, true] over lines "a", "b",
                    // "c" give "a\nc"; no flags set leaves an empty string.
                    if (buffer.length > 0) {
                        buffer.deleteCharAt(buffer.length - 1)
                    }

                    lyricsContent = buffer.toString()
                    fontView?.let {
                        it.setLyricsContent(lyricsContent ?: "")
                    }
                    fontView?.let {
                        it.setFontAlign(it.getCurrentFontAlign())
                        it.setFontSize(it.getCurrentFontSize())
                    }
                }
            }
        })

        this.bgAlphaSeekBar = contentView.findViewById(R.id.sBChangBgAlpha)!!
        // Starts the seek bar at the mask's current alpha so the bar matches what is shown. For
        // example, max 100 and alpha 0.4 give progress 40.
        val old = bgAlphaSeekBar.getMax().toFloat()
        bgAlphaSeekBar.setProgress((old * mask.alpha).toInt())
        bgAlphaSeekBar.setOnSeekBarChangeListener(this)

        this.panelMaxHeight = 3 * resources.displayMetrics.heightPixels / 4

        this.viewHidePanelMask = contentView.findViewById(R.id.viewHidePanelMask)!!
        this.viewHidePanelMask1 = contentView.findViewById(R.id.viewHidePanelMask1)!!
        this.viewHidePanelMask2 = contentView.findViewById(R.id.viewHidePanelMask2)!!

        this.lyricsAction = contentView.findViewById(R.id.tvLyricsAction)!!
        this.lyricsPanel = contentView.findViewById(R.id.slidingChooseLyrics)!!
        this.lyricsLottie = contentView.findViewById(R.id.lavInLyricsPanel)!!
        // The lyrics, background and font panels all use the non-full layout: panelMaxHeight tall,
        // with an anchor point.
        setupPanel(lyricsAction, lyricsPanel, lyricsLottie, false)

        this.trackNameView = contentView.findViewById(com.aldenor.android.chopin.R.id.tvTrackName)!!
        trackNameView.setText("$trackName - $artist")

        this.lyricsRecycler = contentView.findViewById(R.id.rvLyrics)!!
        lyricsRecycler.setLayoutManager(LinearLayoutManager(getActivity()))
        lyricsRecycler.setAdapter(LyricsSelectAdapter(fragmentActivity, viewModel, lyrics))
        // Opens the list at the line the caller selected.
        lyricsRecycler.scrollToPosition(selectedIndex)

        this.imagesAction = contentView.findViewById(R.id.tvImagesAction)!!
        this.imagePanel = contentView.findViewById(R.id.slidingChooseBackground)!!
        this.backgroundLottie = contentView.findViewById(R.id.lavInBackgroundPanel)!!
        setupPanel(imagesAction, imagePanel, backgroundLottie, false)

        this.backgroundNetworkHint = contentView.findViewById(R.id.tvNoNetworkHint)!!
        backgroundNetworkHint.setOnClickListener(listener)
        this.backgroundTryAgain = contentView.findViewById(R.id.tvTryAgain)!!
        backgroundTryAgain.setOnClickListener(listener)
        this.backgroundPager = contentView.findViewById(R.id.vpBackgrounds)!!
        this.backgroundTabs = contentView.findViewById(R.id.tlBackgrounds)!!
        // Pages are looked up by a tag equal to their position. That is how the listeners below
        // find a page's RecyclerView and hand it to imagePanel as its scrollable view.
        backgroundTabs.setupWithViewPager(backgroundPager)
        backgroundPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // A page not yet found by its tag is skipped; a found page is cast to
                // RecyclerView.
                val view = backgroundPager.findViewWithTag<View>(position)
                if (view != null) {
                    imagePanel.setScrollableView(view as RecyclerView)
                }
            }

            // Any non-idle scroll state counts as an edit, through onScrollStarted.
            override fun onPageScrollStateChanged(state: Int) {
                if (state != 0) {
                    onScrollStarted()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // A null tag list shows the retry hint, whose two views call loadTags again from onClick.
        // Each non-null list builds a new LyricsTagAdapter.
        viewModel.tags.observe(this, object : Observer<List<LyricsPosterTag>> {
            override fun onChanged(tags: List<LyricsPosterTag>?) {
                if (tags == null) {
                    setBgNetworkHintVisible(true)
                    return
                }

                setBgNetworkHintVisible(false)

                tagAdapter = LyricsTagAdapter(fragmentActivity)
                tagAdapter?.setListener(this@LyricsCardFragment)
                tagAdapter?.setTags(tags)
                backgroundPager.setAdapter(tagAdapter)
                // This listener removes itself on its first call and then binds page 0 as
                // imagePanel's scrollable view, once layout has created that page so it can be
                // found by tag 0.
                backgroundPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        backgroundPager.removeOnLayoutChangeListener(this)
                        val view2 = backgroundPager.findViewWithTag<View>(0)
                        if (view2 is RecyclerView) {
                            imagePanel.setScrollableView(view2)
                        }
                    }
                })
            }
        })

        // Each live adapter gets the list for its tagId, together with the current
        // backgroundPosition. Adapters whose tag is missing from the map are left unchanged.
        viewModel.tagImages.observe(this, object : Observer<MutableMap<String, List<LyricsPosterImage>>> {
            override fun onChanged(tagImageMap: MutableMap<String, List<LyricsPosterImage>>?) {
                if (tagImageMap == null) return
                for (adapter in adapters) {
                    val list: List<LyricsPosterImage>? = tagImageMap.get(adapter.tagId)
                    if (list != null) {
                        adapter.setImages(list, viewModel.backgroundPosition.value as Array<Int>?)
                    }
                }
            }
        })

        this.fontTitle = contentView.findViewById(R.id.tvFontPanelTitle)!!
        this.fontTitleUnderline = contentView.findViewById(R.id.fontTitleUnderLine)!!
        this.fontAction = contentView.findViewById(R.id.tvFontAction)!!
        this.fontPanel = contentView.findViewById(R.id.slidingChooseFont)!!
        this.fontLottie = contentView.findViewById(R.id.lavInFontPanel)!!
        this.sizeSmallIcon = contentView.findViewById(R.id.ivFontSizeSmall)!!
        sizeSmallIcon.setOnClickListener(listener)
        this.sizeNormalIcon = contentView.findViewById(R.id.ivFontSizeNormal)!!
        sizeNormalIcon.setOnClickListener(listener)
        this.sizeLargeIcon = contentView.findViewById(R.id.ivFontSizeLarge)!!
        sizeLargeIcon.setOnClickListener(listener)
        this.alignLeftIcon = contentView.findViewById(R.id.ivFontAlignLeft)!!
        alignLeftIcon.setOnClickListener(listener)
        this.alignCenterIcon = contentView.findViewById(R.id.ivFontAlignCenter)!!
        alignCenterIcon.setOnClickListener(listener)
        this.alignRightIcon = contentView.findViewById(R.id.ivFontAlignRight)!!
        alignRightIcon.setOnClickListener(listener)
        setupPanel(fontAction, fontPanel, fontLottie, false)

        this.fontNetworkHint = contentView.findViewById(R.id.tvNoNetworkHintInFont)!!
        fontNetworkHint.setOnClickListener(listener)
        this.fontTryAgain = contentView.findViewById(R.id.tvTryAgainInFont)!!
        fontTryAgain.setOnClickListener(listener)
        this.fontRecyclerView = contentView.findViewById(R.id.rvFonts)!!
        fontRecyclerView.setLayoutManager(GridLayoutManager(getActivity(), 3))

        // Starts empty; the fontStyles observer fills it later through setFonts.
        val fonts: MutableList<LyricsPosterFontStyle> = ArrayList()
        this.fontAdapter = LyricsFontAdapter(fragmentActivity, fonts)
        fontAdapter.setListener(this)
        fontRecyclerView.setAdapter(fontAdapter)
        viewModel.fontStyles.observe(this, object : Observer<List<LyricsPosterFontStyle>> {
            override fun onChanged(fonts: List<LyricsPosterFontStyle>?) {
                // Null or empty styles show the retry hint and still select a "basic" style at
                // position 0, so the card always gets a text view. The selection is posted, so it
                // runs after this callback returns.
                if (fonts == null || fonts.isEmpty()) {
                    setFontNetworkHintVisible(true)
                    fontRecyclerView.post(object : Runnable {
                        override fun run() {
                            onFontSelected(0, LyricsPosterFontStyle("basic"))
                        }
                    })
                    return
                }
                setFontNetworkHintVisible(false)
                // The first style, at position 0, is then applied through onFontSelected, where
                // position 0 skips loading a downloaded font file.
                fontAdapter.setFonts(fonts, 0)
                if (!fonts.isEmpty()) {
                    fontRecyclerView.post(object : Runnable {
                        override fun run() {
                            onFontSelected(0, fonts.get(0))
                        }
                    })
                }
            }
        })

        this.cardPreviewStub = contentView.findViewById(R.id.vsCardPreview)!!

        // Goes through onClick, so the lyrics panel opens with the same steps as a user tap.
        lyricsAction.performClick()

        // Handled by onLayoutChange, which removes itself after the first layout.
        contentView.addOnLayoutChangeListener(this)
    }

    /**
     * Keeps the lyrics text alpha and the seek bar alpha equal. onFontSelected reads the seek
     * bar's alpha to give a new fontView the same value.
     */
    private fun setEditorAlpha(f: Float) {
        fontView?.let {
            it.setContentAlpha(f)
        }
        bgAlphaSeekBar.setAlpha(f)
    }

    private fun setBgNetworkHintVisible(visible: Boolean) {
        if (visible) {
            backgroundNetworkHint.setVisibility(View.VISIBLE)
            backgroundTryAgain.setVisibility(View.VISIBLE)
        } else {
            backgroundNetworkHint.setVisibility(View.INVISIBLE)
            backgroundTryAgain.setVisibility(View.INVISIBLE)
        }
    }

    private fun setFontNetworkHintVisible(visible: Boolean) {
        if (visible) {
            fontNetworkHint.setVisibility(View.VISIBLE)
            fontTryAgain.setVisibility(View.VISIBLE)
        } else {
            fontNetworkHint.setVisibility(View.INVISIBLE)
            fontTryAgain.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Wires one panel: d is its toggle, b the sliding layout and c the Lottie animation driven by
     * the slide. Clicks on d go to onClick. The slide listener maps the part of the slide above
     * the anchor onto c's progress and onto the editor's fading.
     */
    private fun setupPanel(d: CheckedTextView, b: SlidingUpPanelLayout, c: LottieAnimationView, full: Boolean) {
        d.setOnClickListener(this)
        c.setAnimation("anim_lyric_more.json")
        val statusHeight = resources.displayMetrics.heightPixels
        if (full) {
            b.setPanelHeight(AppContextHolder.dp2px(30f))
            if (statusHeight < 1900) {
                b.getLayoutParams().height = statusHeight / 3
            } else {
                b.getLayoutParams().height = statusHeight / 4
            }
        } else {
            b.setPanelHeight(AppContextHolder.dp2px(30f))
            b.getLayoutParams().height = this.panelMaxHeight
            // The anchor is a fraction of the panel height. With a 2000 px screen, a 200 px bottom
            // bar and panelMaxHeight 1500, (700 - 200) / 1500 gives about 0.33. It uses
            // bottomContainer's measured height as it is at this call.
            b.setAnchorPoint((35f * statusHeight / 100 - bottomContainer.getMeasuredHeight()) / panelMaxHeight)
        }
        b.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(view: View?, f: Float) {
                // The gradient grows with the panel. For example, offset 0.33 on a 1500 px panel
                // plus a 200 px bar gives scaleY 700.
                gradientBg.setScaleY(f * b.getLayoutParams().height + bottomContainer.getMeasuredHeight())
                // With the anchor at the top, the whole slide drives the animation and fades the
                // editor directly.
                if (b.getAnchorPoint() == 1.0f) {
                    c.setProgress(f)
                    setEditorAlpha(1.0f - f)
                } else if (f < b.getAnchorPoint()) {
                    // Below the anchor, an unchecked panel fades with its offset; for example, 0.1
                    // over an anchor of 0.33 gives alpha 0.3. A checked panel keeps its alpha.
                    if (!d.isChecked()) {
                        b.setAlpha(f / b.getAnchorPoint())
                    }
                } else {
                    // Above the anchor, the remaining range maps to 0..1. Offset 0.6 with anchor
                    // 0.33 gives about 0.4, so the editor alpha becomes 0.6.
                    val newProgress = (f - b.getAnchorPoint()) / (1.0f - b.getAnchorPoint())
                    c.setProgress(newProgress)
                    setEditorAlpha(1.0f - newProgress)
                }
            }

            // A panel that reaches COLLAPSED while its toggle is unchecked is hidden.
            override fun onPanelStateChanged(view: View?, state: SlidingUpPanelLayout.PanelState?, state2: SlidingUpPanelLayout.PanelState?) {
                if (state2 == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (!d.isChecked()) {
                        b.setVisibility(View.INVISIBLE)
                    }
                }
            }
        })
    }

    /**
     * Runs once, after the first layout, when measured sizes exist. The underline takes the
     * title's width, and the gradient gets its starting scale: a 2000 px screen and a 200 px bar
     * give 4 × 2000 / 9 + 200 ≈ 1089.
     */
    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (view == null) return
        view.removeOnLayoutChangeListener(this)
        val layoutParams = fontTitleUnderline.getLayoutParams()
        layoutParams.width = fontTitle.measuredWidth

        val heightPixels = resources.displayMetrics.heightPixels
        gradientBg.setScaleY((4f * heightPixels / 9) + bottomContainer.getMeasuredHeight())
    }

    /**
     * Dispatches every registered click by view id. The Done, share and preview ids exist only
     * after showCardPreview has inflated the stub.
     */
    override fun onClick(view: View?) {
        ClickInstrumentation.onClick(view)
        if (view == null) return
        when (view.id) {
            com.aldenor.android.chopin.R.id.ivBack -> exit()
            R.id.llShareToFacebook -> shareToFacebook()
            R.id.llShareToInstagram -> shareToInstagram()
            R.id.llShareToWhatsapp -> shareToWhatsApp()
            // If upload is ticked but the user is not logged in, this opens the login screen and
            // stays on the page. Otherwise the saved card, if any, is uploaded and the page
            // closes.
            com.aldenor.android.chopin.R.id.tvDone -> {
                if (shareCheckBox.isChecked) {
                    if (!AccountManager.isLoggedIn()) {
                        navigate(R.id.action_to_login)
                        return
                    } else {
                        cardPath?.let {
                            val file = File(it)
                            viewModel.uploadLyricsCard("", file, lyrics, trackId)
                        }
                    }
                }
                exit()
            }
            // Each toggle passes its own id, so togglePanels opens that panel and collapses the
            // other two. The three mask views close the panels instead.
            R.id.tvFontAction,
            R.id.tvImagesAction,
            R.id.tvLyricsAction -> togglePanels(view.id)
            R.id.viewHidePanelMask,
            R.id.viewHidePanelMask1,
            R.id.viewHidePanelMask2 -> togglePanels(-1)
            R.id.tvSave -> saveCard()
            R.id.tvNoNetworkHint,
            R.id.tvTryAgain -> viewModel.loadTags()
            R.id.tvNoNetworkHintInFont,
            R.id.tvTryAgainInFont -> viewModel.loadFontStyles()
            // Size buttons map to 0, 1 and 2, and alignment buttons to 0 left, 1 center and 2
            // right. These are the same values that applyFontSizeAndAlign turns back into button
            // states. Each button also marks the share event as an edit.
            R.id.ivFontSizeSmall -> {
                viewModel.shareEvent.status = "edit"
                updateFontSizeButtons(R.id.ivFontSizeSmall)
                if (fontView != null) {
                    fontView?.setFontSize(0)
                }
            }
            R.id.ivFontSizeNormal -> {
                viewModel.shareEvent.status = "edit"
                updateFontSizeButtons(R.id.ivFontSizeNormal)
                if (fontView != null) {
                    fontView?.setFontSize(1)
                }
            }
            R.id.ivFontSizeLarge -> {
                viewModel.shareEvent.status = "edit"
                updateFontSizeButtons(R.id.ivFontSizeLarge)
                if (fontView != null) {
                    fontView?.setFontSize(2)
                }
            }
            R.id.ivFontAlignLeft -> {
                viewModel.shareEvent.status = "edit"
                updateFontAlignButtons(R.id.ivFontAlignLeft)
                if (fontView != null) {
                    fontView?.setFontAlign(0)
                }
            }
            R.id.ivFontAlignCenter -> {
                viewModel.shareEvent.status = "edit"
                updateFontAlignButtons(R.id.ivFontAlignCenter)
                if (fontView != null) {
                    fontView?.setFontAlign(1)
                }
            }
            R.id.ivFontAlignRight -> {
                viewModel.shareEvent.status = "edit"
                updateFontAlignButtons(R.id.ivFontAlignRight)
                if (fontView != null) {
                    fontView?.setFontAlign(2)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Wraps the saved PNG in a one-image ImageContent. Until a save completes, cardFile is null
     * and nothing is shared, although the caller has already recorded the platform name.
     */
    private fun shareCardTo(platform: Platform) {
        val file = this.cardFile
        if (file != null) {
            val imageFiles = arrayListOf<File>()
            imageFiles.add(file)
            val imageContent = ImageContent(imageFiles)
            shareManager.share(imageContent, platform)
        }
    }

    private fun shareToFacebook() {
        viewModel.shareEvent.share_platform = "facebook"
        shareCardTo(Platform.Facebook)
    }

    private fun shareToInstagram() {
        viewModel.shareEvent.share_platform = "instagram"
        shareCardTo(Platform.Instagramp)
    }

    private fun shareToWhatsApp() {
        viewModel.shareEvent.share_platform = "whatsapp"
        shareCardTo(Platform.WhatsApp)
    }

    /**
     * Lets saveCard refuse to capture a card whose background has not finished loading.
     */
    private fun isBackgroundLoaded(): Boolean {
        return backgroundImage.isCurrentImage()
    }

    private fun saveCard() {
        // The checks run in order: no selected lines, then background not ready, then a save
        // already running. A null count passes; only an explicit 0 blocks the save.
        val tagIndex: Int? = viewModel.selectedIndexCount.value as Int?
        if (tagIndex != null && tagIndex == 0) {
            ToastUtil.showMessage(R.string.choose_1_line_at_least)
            return
        }

        if (!isBackgroundLoaded()) {
            ToastUtil.showMessage(R.string.downloading_background)
            return
        }

        if (saving) {
            return
        }

        saving = true

        // Collapses all panels and restores full text alpha, so the captured bitmap shows the card
        // as composed rather than dimmed by an open panel.
        togglePanels(-1)
        setEditorAlpha(1.0f)

        // Destroying the cache first forces a fresh one, so the bitmap reflects the current text
        // and background rather than an earlier draw.
        targetCard.destroyDrawingCache()
        targetCard.buildDrawingCache()
        val bitmap: Bitmap = targetCard.getDrawingCache()

        // The subscriber gets onNext with the written file, or onError when the activity is gone
        // or the write throws. cardPath is assigned before the write, so it holds the path even if
        // compressing fails.
        val observable: Observable<File> = Observable.create(object : ObservableOnSubscribe<File> {
            override fun subscribe(emitter: ObservableEmitter<File>) {
                val activity = getActivity()
                if (activity == null) {
                    emitter.onError(RuntimeException("activity destroyed"))
                } else {
                    val sdCardDir = StorageUtils.getPicturesDirectory(activity).getAbsolutePath()
                    cardPath = "${sdCardDir}/${StorageUtils.newPosterFileName()}"

                    val file = File(cardPath!!)
                    var bos: BufferedOutputStream? = null
                    try {
                    // 尝试写文件
                        bos = BufferedOutputStream(FileOutputStream(file))
                        // PNG is lossless, so the quality value 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                        emitter.onNext(file)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        emitter.onError(e)
                    } finally {
                        try {
                            bos?.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                emitter.onComplete()
            }
        })

        // On success it shows a toast, posts a TrackStatus for this track and opens the preview. A
        // failure only shows a toast.
        val disposable = object : io.reactivex.observers.a<File>() {
            override fun onNext(file: File) {
                ToastUtil.showMessage("save success")
                EventBus.post(TrackStatus(trackId, 0))
                showCardPreview(file)
            }

            override fun onError(throwable: Throwable) {
                ToastUtil.showMessage("save failed")
            }

            override fun onComplete() {

            }
        }

        observable.b(ThreadPools.limitScheduler).a(AndroidSchedulers.mainThread()).subscribe(disposable)

        disposables.a(disposable)

        // Set as soon as the save starts. A later share callback overwrites it; otherwise
        // onDestroy logs the event with this status.
        viewModel.shareEvent.status = "canceled"
    }

    /**
     * Inflates the preview and wires its controls. The blurred copy of the saved file loads first,
     * and its final-image callback then sets the sharp preview and runs the entry animations. That
     * callback uses cardPreview, doneText, savedHint and shareContainer, which are assigned
     * further down this method.
     */
    private fun showCardPreview(file: File) {
        cardFile = file
        // A ViewStub can be inflated only once; the saving flag in saveCard guards the one path
        // that reaches here.
        val view: View = this.cardPreviewStub.inflate()

        this.savedHint = view.findViewById(R.id.tvSavedHint)!!
        this.shareCheckBox = view.findViewById(R.id.shareCheckbox)!!
        // Ticked only when the stored choice (true by default) holds and the user is logged in.
        // The same state is recorded as the share event's sharing_choice.
        shareCheckBox.setChecked(prefsMgr.get("uploadToPersonPage", true) && AccountManager.isLoggedIn())

        if (shareCheckBox.isChecked()) {
            viewModel.shareEvent.sharing_choice = "default"
        } else {
            viewModel.shareEvent.sharing_choice = "canceled"
        }

        // Each change is written to storage, so the next preview starts with the last choice, and
        // sharing_choice is updated to match.
        shareCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                prefsMgr.put("uploadToPersonPage", isChecked)
                if (isChecked) {
                    viewModel.shareEvent.sharing_choice = "default"
                } else {
                    viewModel.shareEvent.sharing_choice = "canceled"
                }
            }
        })

        this.blurBackground = view.findViewById(R.id.sdvBlurBackground)!!
        val uri: Uri = Uri.fromFile(file)
        // The media scanner broadcast lets the device gallery pick up the new PNG.
        getActivity()?.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))
        // A Fresco box blur with 2 iterations at radius 50 turns the saved file into the blurred
        // backdrop.
        val postprocessor = IterativeBoxBlurPostProcessor(2, 50)
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(postprocessor).build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(blurBackground.getController())
                .setImageRequest(request)
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    // Skips everything when the fragment is detached or has no context.
                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                        if (isDetached || getContext() == null) return
                        cardPreview.setImageURI(uri, getActivity())

                        val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()
                        val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
                        val viewWidth = cardPreview.getLayoutParams().width.toFloat()
                        val viewHeight = cardPreview.getLayoutParams().height.toFloat()
                        val location = IntArray(2)
                        for (i in location.indices) {
                            location[i] = 0
                        }
                        cardPreview.getLocationOnScreen(location)
                        // The preview is half the screen in each direction, so it starts at about
                        // 2× scale with its centre on the screen centre, then shrinks into place.
                        // Example: a 1080 × 2000 screen and a 540 × 1000 view at (270, 400) give
                        // scales of 2 and 2, translationX 0 and translationY 400 + 500 − 1000 =
                        // −100. The view therefore starts 100 px lower.
                        val widthScale = screenWidth / viewWidth
                        val heightScale = screenHeight / viewHeight
                        val translationX = (location[0] + (viewWidth / 2) - screenWidth / 2)
                        val translationY = location[1] + (viewHeight / 2) - (screenHeight / 2)

                        DebugLogger.d(getLogTag(), "locationX: " + location[0] + "  locationY: " + location[1]
                                + "  screenWidth: " + screenWidth + "  screenHeight: " + screenHeight
                                + " viewWidth: " + viewWidth + " viewHeight: " + viewHeight
                                + "  widthScale: " + widthScale
                                + " heightScale: " + heightScale
                                + "  translationX: " + translationX + " translationY: " + translationY)
                        val cardPreviewAnim = AnimatorSet()
                        cardPreviewAnim.play(ObjectAnimator.ofFloat(cardPreview, "scaleX", widthScale, 1.0f))
                                .with(ObjectAnimator.ofFloat(cardPreview, "scaleY", heightScale, 1.0f))
                                .with(ObjectAnimator.ofFloat(cardPreview, "translationX", -translationX, 0.0f))
                                .with(ObjectAnimator.ofFloat(cardPreview, "translationY", -translationY, 0.0f))
                        cardPreviewAnim.setDuration(600)
                        cardPreviewAnim.start()
                        // The Done text, saved hint and checkbox fade in over 200 ms once the 600
                        // ms zoom has ended.
                        val doneTextAnim = ObjectAnimator.ofFloat(doneText, "alpha", 0.0f, 1.0f)
                        doneTextAnim.setDuration(200)
                        doneTextAnim.setStartDelay(600)
                        doneTextAnim.start()
                        val savedHintAnim = ObjectAnimator.ofFloat(savedHint, "alpha", 0.0f, 1.0f)
                        savedHintAnim.setDuration(200)
                        savedHintAnim.setStartDelay(600)
                        savedHintAnim.start()
                        val checkboxAnim = ObjectAnimator.ofFloat(shareCheckBox, "alpha", 0.0f, 1.0f)
                        checkboxAnim.setDuration(200)
                        checkboxAnim.setStartDelay(600)
                        checkboxAnim.start()
                        // The share row rises 40 dp over 600 ms and fades in over 200 ms, both
                        // starting after the zoom.
                        val sharesAnim: AnimatorSet = AnimatorSet()
                        sharesAnim.play(ObjectAnimator.ofFloat(shareContainer, "translationY", AppContextHolder.dp2px(40f).toFloat(), 0f)
                                .setDuration(600))
                                .with(ObjectAnimator.ofFloat(shareContainer, "alpha", 0.0f, 1.0f).setDuration(200))
                        sharesAnim.setStartDelay(600)
                        sharesAnim.start()
                    }
                })
                .build()
        blurBackground.setController(controller)
        this.cardPreview = view.findViewById(R.id.sdvCardPreview)!!
        // Half the screen width and height; the zoom scales above are computed from this size.
        cardPreview.getLayoutParams().width = resources.displayMetrics.widthPixels / 2
        cardPreview.getLayoutParams().height = resources.displayMetrics.heightPixels / 2

        this.doneText = view.findViewById(com.aldenor.android.chopin.R.id.tvDone)!!
        doneText.setOnClickListener(this)

        this.shareContainer = view.findViewById(R.id.llShareContainer1)!!

        this.shareFacebook = view.findViewById(R.id.llShareToFacebook)!!
        shareFacebook.setOnClickListener(this)

        this.shareInstagram = view.findViewById(R.id.llShareToInstagram)!!
        shareInstagram.setOnClickListener(this)

        this.shareWhatsApp = view.findViewById(R.id.llShareToWhatsapp)!!
        shareWhatsApp.setOnClickListener(this)
    }

    // An id of -1 collapses every panel
    private fun togglePanels(id: Int) {
        togglePanel(id, lyricsAction, lyricsPanel)
        togglePanel(id, imagesAction, imagePanel)
        togglePanel(id, fontAction, fontPanel)
    }

    /**
     * For the matching id, the panel is shown at full alpha and moved from collapsed to anchored.
     * The editor is hidden only if the panel is already expanded, and the toggle becomes checked.
     */
    private fun togglePanel(id: Int, d: CheckedTextView, b: SlidingUpPanelLayout) {
        if (id == d.getId()) {
            b.setVisibility(View.VISIBLE)
            b.setAlpha(1.0f)

            if (b.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                b.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED)
            }

            if (b.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setEditorAlpha(0.0f)
            } else {
                setEditorAlpha(1.0f)
            }
            d.setChecked(true)
        } else {
            // -1 is the only value passed here that is not a button id. It takes the collapse
            // branch even for panels that are already collapsed.
            if (id > 0 && b.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                b.setVisibility(View.INVISIBLE)
            } else {
                b.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            }

            // After a collapse-all, a toggle stays checked while its panel is still visible, so
            // the collapse listener in setupPanel does not hide that panel. Opening any panel
            // unchecks the others.
            d.setChecked((id < 0 && b.getVisibility() == View.VISIBLE))
        }
    }

    /**
     * Progress over max becomes the mask alpha; for example, 25 of 100 gives 0.25.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar == null) return
        mask.alpha = seekBar.getProgress().toFloat() / seekBar.getMax()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Logs the share event here only if no share callback has already logged it.
     */
    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
        if (!shared) {
            viewModel.logShareEvent()
        }
        disposables.a()
    }

    /**
     * Replaces the text view inside targetCard with one built for the chosen style. Size and
     * alignment carry over from the old view, with 1 and 0 used for the first. Position 0 skips
     * loading a font file; other positions use the downloaded file when it exists and otherwise
     * keep the view's default.
     */
    override fun onFontSelected(position: Int, fontStyle: LyricsPosterFontStyle) {
        if (fontView != null) {
            targetCard.removeView(fontView?.getStyledFont())
        }

        viewModel.shareEvent.font_tag = fontStyle.name

        var fontSize = 1
        var fontAlign = 0
        if (fontView != null) {
            fontSize = fontView?.getCurrentFontSize() ?: 1
        }
        if (fontView != null) {
            fontAlign = fontView?.getCurrentFontAlign() ?: 0
        }

        this.fontView = createFontView(fontStyle.name)
        fontView?.let {
            // Matches the alpha set through setEditorAlpha, which keeps the seek bar alpha and the
            // text alpha equal.
            it.setContentAlpha(bgAlphaSeekBar.getAlpha())
            val layoutParam = FrameLayout.LayoutParams(it.getLayoutWidth(), FrameLayout.LayoutParams.WRAP_CONTENT)
            targetCard.addView(it.getStyledFont(), layoutParam)
        }

        if (position != 0) {
            fontView?.let {
                val downloadFont: File? = FileDownloader.getOrCreateMediaByUrl(fontStyle.fontResource.originUrl, 4).file
                if (downloadFont != null && downloadFont.exists()) {
                    val typeface = Typeface.createFromFile(downloadFont.getAbsolutePath())
                    it.setFontTypeface(typeface)
                }
            }
        }

        // The bounds come from the targetCard measurement posted in onViewCreated. Content, size,
        // alignment and watermark are applied before the buttons are synced to the same size and
        // alignment.
        fontView?.let {
            it.setLayoutBounds(targetLeft, targetTop, targetRight, targetBottom)
            it.setLyricsContent(lyricsContent ?: "")
            it.setFontSize(fontSize)
            it.setFontAlign(fontAlign)
            it.setWatermark(watermarkTrackName, watermarkArtist)
            applyFontSizeAndAlign(fontSize, fontAlign)
        }
    }

    /**
     * Runs on the UI thread. Only media type 4, the type onFontSelected uses to request font
     * files, is handled. A failed one shows a toast, and any other result goes to fontAdapter.
     */
    @Subscriber(mode = ThreadMode.UI)
    public fun handleDownloadStatusChanged(event: MediaResult) {
        if (event.error != ErrorCode.getOk() && event.media.type == 4) {
            ToastUtil.showMessage(R.string.common_dowload_apk_failed)
            return
        }

        if (event.media.type == 4) {
            fontAdapter.onDownloadEvent(event)
        }
    }

    /**
     * Records the size name for the share event and marks at most one of the three buttons
     * selected; an id that matches none clears all three.
     */
    private fun updateFontSizeButtons(id: Int) {
        when (id) {
            R.id.ivFontSizeSmall -> viewModel.shareEvent.font_size = "small"
            R.id.ivFontSizeNormal -> viewModel.shareEvent.font_size = "normal"
            R.id.ivFontSizeLarge -> viewModel.shareEvent.font_size = "big"
        }
        sizeSmallIcon.setSelected(id == R.id.ivFontSizeSmall)
        sizeNormalIcon.setSelected(id == R.id.ivFontSizeNormal)
        sizeLargeIcon.setSelected(id == R.id.ivFontSizeLarge)
    }

    private fun updateFontAlignButtons(id: Int) {
        when (id) {
            R.id.ivFontAlignLeft -> viewModel.shareEvent.font_align = "left"
            R.id.ivFontAlignCenter -> viewModel.shareEvent.font_align = "middle"
            R.id.ivFontAlignRight -> viewModel.shareEvent.font_align = "right"
        }
        alignLeftIcon.setSelected(id == R.id.ivFontAlignLeft)
        alignCenterIcon.setSelected(id == R.id.ivFontAlignCenter)
        alignRightIcon.setSelected(id == R.id.ivFontAlignRight)
    }

    /**
     * Turns stored size and alignment values back into button states. Values outside 0..2 leave
     * the buttons unchanged.
     */
    private fun applyFontSizeAndAlign(fontSize: Int, fontAlign: Int) {
        when (fontSize) {
            0 -> updateFontSizeButtons(R.id.ivFontSizeSmall)
            1 -> updateFontSizeButtons(R.id.ivFontSizeNormal)
            2 -> updateFontSizeButtons(R.id.ivFontSizeLarge)
        }

        when (fontAlign) {
            0 -> updateFontAlignButtons(R.id.ivFontAlignLeft)
            1 -> updateFontAlignButtons(R.id.ivFontAlignCenter)
            2 -> updateFontAlignButtons(R.id.ivFontAlignRight)
        }
    }

    /**
     * Returns null when no activity is attached; onFontSelected then adds no text view.
     */
    private fun createFontView(fontStylePath: String): FontStyleView? {
        val activity = getActivity()
        return if (activity != null) {
            FontStyleFactory.createFontStyle(activity, fontStylePath)
        } else {
            null
        }
    }

    /**
     * The picker cell opens the gallery; the result comes back in onActivityResult.
     */
    override fun onPickerClick() {
        openGalleryPicker()
    }

    override fun onItemTapped() {
        viewModel.shareEvent.status = "edit"
    }

    /**
     * Passes the tag index, position, image id and URL on to the view model unchanged.
     */
    override fun onImageSelected(position: Int, tagIndex: Int, backgroundImageId: String, targetImageUrl: String) {
        viewModel.selectBackground(tagIndex, position, backgroundImageId, targetImageUrl)
    }

    /**
     * Reuses loaded images when there are any. Otherwise the first tag (adapterIndex 0) loads
     * images for this track, and other tags load by tag id. The results arrive later through the
     * tagImages observer, which reaches this adapter only because it is added to adapters here.
     */
    override fun onAdapterCreated(adapter: BackgroundImageAdapter) {
        val images: List<LyricsPosterImage>? = viewModel.tagImages.value?.get(adapter.tagId)
        val updateImages: List<LyricsPosterImage> = images ?: ArrayList()
        if (updateImages.isEmpty()) {
            if (adapter.adapterIndex == 0) {
                viewModel.loadTagImagesForTrack(adapter.tagId)
            } else {
                viewModel.loadTagImages(adapter.tagId)
            }
        } else {
            adapter.setImages(updateImages, viewModel.backgroundPosition.value as Array<Int>?)
        }
        adapters.add(adapter)
    }

    /**
     * Once removed, this adapter is skipped by later tagImages updates.
     */
    override fun onAdapterDestroyed(adapter: BackgroundImageAdapter) {
        adapters.remove(adapter)
    }

    /**
     * Asks for one picture, cropped to 1024 × 1280 at quality 90, with the result reported under
     * PICK_PICTURE_REQUEST_CODE.
     */
    private fun openGalleryPicker() {
        GalleryConfig.Builder()
                .setMediaType(MediaType.PICTURE)
                .setMaxCount(1)
                .setCropSize(1024, 1280)
                .setQuality(90)
                .build()
                .startGalleryFromFragment(this, PICK_PICTURE_REQUEST_CODE)
    }

    /**
     * Handles the gallery pick and request code 10001 here and passes other codes to the
     * superclass. Each path that does not return early also forwards the result to shareManager. A
     * picker result with no data or no items returns before that.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        DebugLogger.d(getLogTag(), "requestCode: $requestCode, resultCode: $resultCode, data: $data")
        if (requestCode == PICK_PICTURE_REQUEST_CODE) {
            if (data == null) return

            val galleryConfig: GalleryConfig = GalleryConfig.fromIntent(data)
            val selectedItems: LinkedList<GalleryItem> = galleryConfig.selectedItems
            if (selectedItems.isEmpty()) {
                return
            }

            val galleryItem: GalleryItem = selectedItems.getFirst()
            // A gallery image is logged as a local background with no id, and its URI string is
            // given to backgroundImageUrl.
            viewModel.shareEvent.background_type = "local"
            viewModel.shareEvent.background_id = ""
            viewModel.backgroundPosition.b(arrayOf(0, 0))
            viewModel.backgroundImageUrl.a(galleryItem.uri.toString())

            BackgroundImageAdapter.clearCheckHintRef()
        } else if (requestCode == 10001) {
            // RESULT_OK is recorded as a successful share; any other result is recorded as
            // canceled.
            if (resultCode == Activity.RESULT_OK) {
                viewModel.shareEvent.status = "success"
            } else {
                viewModel.shareEvent.status = "canceled"
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
        shareManager.dispatchActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each share callback sets shared and logs at once, so onDestroy does not log again.
     */
    override fun onShareSuccess(platform: Platform) {
        viewModel.shareEvent.status = "success"
        shared = true
        viewModel.logShareEvent()
    }

    /**
     * For Instagram, a cancel is still recorded as success; other platforms record canceled.
     */
    override fun onShareCancel(platform: Platform) {
        if ("instagram" == viewModel.shareEvent.share_platform) {
            viewModel.shareEvent.status = "success"
        } else {
            viewModel.shareEvent.status = "canceled"
        }
        shared = true
        viewModel.logShareEvent()
    }

    /**
     * Follows the same Instagram rule as onShareCancel: an error there is recorded as success, and
     * elsewhere as failed.
     */
    override fun onShareError(platform: Platform, exception: Exception?) {
        if ("instagram" == viewModel.shareEvent.share_platform) {
            viewModel.shareEvent.status = "success"
        } else {
            viewModel.shareEvent.status = "failed"
        }
        shared = true
        viewModel.logShareEvent()
    }

    /** Leaves the page: the activity hosting it ends. */
    private fun exit() {
        getActivity()?.finish()
    }

    /** A swipe between the background tags counts as editing the card. */
    private fun onScrollStarted() {
        viewModel.shareEvent.status = "edit"
    }

    companion object {
        /**
         * onActivityResult matches this code to recognise the gallery picker's result.
         */
        internal const val PICK_PICTURE_REQUEST_CODE: Int = 105
    }
}
