package com.aldenor.android.bach.playing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.app.config.GuideConfig
import com.aldenor.android.bach.app.Running
import android.arch.lifecycle.ViewModelProviders
import com.aldenor.android.bach.artist.ArtistFragment
import com.aldenor.android.bach.artist.ArtistViewModel
import com.aldenor.android.bach.artist.adapter.ArtistBlockAdapter
import com.aldenor.android.bach.common.widget.InterceptableConstrainLayout
import com.aldenor.android.bach.common.widget.VerticalViewPager
import com.aldenor.android.bach.feed.DiscoveryV2Fragment
import com.aldenor.android.bach.playing.adapter.PlayerViewAdapter
import com.aldenor.android.bach.playing.adapter.RelatedPageAdapter
import com.aldenor.android.bach.playing.related.RelatedFragment
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.common.arch.AbsBaseFragment
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.artist.TrackBlockInfo
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.UserRepository
import com.aldenor.android.bach.app.SplashActivity
import com.aldenor.android.bach.playing.comment.TrackCommentFragment
import com.aldenor.android.server.ApiServer
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** The immersion player as a list opens it: a top song tapped on the artist page (navigation_play). */
@RunWith(RobolectricTestRunner::class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
class ImmersionPlayerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val engine = EnginePlayerEnum.ImmersionPlayer
    private lateinit var main: MainActivity
    private lateinit var service: PlayerService

    @Before
    fun setUp() {
        Running.freshStart(app)
        service = Running.playerOnWifi(app)
    }

    @After
    fun tearDown() = Running.tidyUp()

    private fun current() = PlayerController.getCurrentTrack(engine)?.trackId

    /** Main screen, discovery, the artist page of ar1, its top song [trackId] tapped: the player that opens. */
    private fun playFromArtistPage(trackId: String): ImmersionPlayerFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = main.supportFragmentManager.primaryNavigationFragment!!
        var discovery: DiscoveryV2Fragment? = null
        Running.waitFor { discovery = host.childFragmentManager.fragments.filterIsInstance<DiscoveryV2Fragment>().firstOrNull(); discovery?.view != null }
        (discovery as AbsBaseFragment).navigate(R.id.action_to_artist, Bundle().apply { putString("artist_id", "ar1") })
        var artist: ArtistFragment? = null
        waitOr({ "artist page: " + host.childFragmentManager.fragments.map { it.javaClass.simpleName } }) {
            artist = host.childFragmentManager.fragments.filterIsInstance<ArtistFragment>().firstOrNull()
            artist?.view != null && position(artist!!, trackId) >= 0 &&
                ViewModelProviders.of(artist!!).get(ArtistViewModel::class.java).loading.a() == false
        }
        val list = artist!!.view!!.findViewById<RecyclerView>(R.id.svArtist)!!
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        list.findViewHolderForAdapterPosition(position(artist!!, trackId))!!.itemView.performClick()
        var player: ImmersionPlayerFragment? = null
        try {
            Running.waitFor {
                player = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                    .filterIsInstance<ImmersionPlayerFragment>().firstOrNull()
                // the engine started on the track (isPlaying is true from the moment it is asked to play)
                player?.view != null && current() == trackId && PlayerController.getPlayingTrack(engine)?.trackId == trackId
            }
        } catch (e: AssertionError) {
            throw AssertionError("player ${player?.view != null}, fragments " + main.supportFragmentManager.fragments.map { f -> f.tag + ":" + f.childFragmentManager.fragments.map { it.javaClass.simpleName } } +
                ", queue " + PlayerController.getPlayList(engine).map { it.trackId } + ", current " + current() + ", playing " + PlayerController.isPlaying(engine))
        }
        return player!!
    }

    /** Signed in as 1001: a session on the server, its cookie, and the app's start fetching the account's user. */
    private fun signIn1001() {
        ApiServer.shared.store.table("sessions").add(JsonObject().apply { addProperty("session", "s1001"); addProperty("user_id", "1001") })
        CookieHandler.setDefault(CookieManager().apply {
            cookieStore.add(URI("http://127.0.0.1/"), HttpCookie("sessionid", "s1001").apply { path = "/"; version = 0 })
        })
        UserRepository.setLoginUserId(1001)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Running.waitFor { AccountManager.getCurrentUser().userId == "1001" }
    }

    /** The pager's centre page, the one showing the playing track. */
    private fun centre(player: ImmersionPlayerFragment) =
        (player.view!!.findViewById<VerticalViewPager>(R.id.rvPlayerList)!!.adapter as PlayerViewAdapter).viewList[1]

    /** What the pager tells its listener when a swipe ends on page [to]. */
    private fun swipe(player: ImmersionPlayerFragment, to: Int) {
        val pager = player.view!!.findViewById<VerticalViewPager>(R.id.rvPlayerList)!!
        val listener = android.support.v4.view.ViewPager::class.java.getDeclaredField("mOnPageChangeListener")
            .apply { isAccessible = true }.get(pager) as android.support.v4.view.ViewPager.OnPageChangeListener
        listener.onPageSelected(to)
        listener.onPageScrollStateChanged(android.support.v4.view.ViewPager.SCROLL_STATE_IDLE)
    }

    /** A list's row [index], laid out. */
    private fun row(list: RecyclerView, index: Int): View {
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun audioOvers() = ShadowLog.getLogsForTag("AppLog").filter { it.msg.startsWith("audio_over ") }
        .map { JSONObject(it.msg.substringAfter(' ')) }

    private fun waitOr(state: () -> String, condition: () -> Boolean) =
        try { Running.waitFor(condition) } catch (e: AssertionError) { throw AssertionError(state()) }


    private fun position(page: Fragment, trackId: String): Int {
        val adapter = page.view!!.findViewById<RecyclerView>(R.id.svArtist)!!.adapter as ArtistBlockAdapter
        return (0 until adapter.itemCount).indexOfFirst { (adapter.getItemAt(it) as? TrackBlockInfo)?.track?.trackId == trackId }
    }

    /** A sideways drag across the lower quarter seeks: the time shows while dragging, the engine and the progress
     *  bar follow on release (half the screen's width is half the track). */
    @Test
    fun aDragInTheLowerAreaSeeksTheTrack() {
        val player = playFromArtistPage("t1")
        Running.waitFor { PlayerController.getDuration(engine) > 0 }
        val root = player.view!!.findViewById<View>(R.id.iclRootView)!!
        val time = player.view!!.findViewById<TextView>(R.id.tvTime)!!
        val metrics = app.resources.displayMetrics
        val (w, y) = metrics.widthPixels.toFloat() to metrics.heightPixels * 0.9f
        fun touch(action: Int, x: Float) = root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        val start = PlayerController.getCurrentPosition(engine)
        touch(MotionEvent.ACTION_DOWN, w * 0.1f)
        touch(MotionEvent.ACTION_MOVE, w * 0.2f)
        touch(MotionEvent.ACTION_MOVE, w * 0.2f)
        touch(MotionEvent.ACTION_MOVE, w * 0.7f)
        assertEquals(View.VISIBLE, time.visibility)
        assertTrue(time.text.toString(), time.text.endsWith(" / 00:03:33"))
        touch(MotionEvent.ACTION_UP, w * 0.7f)
        assertEquals(View.GONE, time.visibility)
        val seeked = PlayerController.getCurrentPosition(engine)
        assertTrue("$start -> $seeked", seeked - start in 100_000..115_000)
        val bar = centre(player).findViewById<android.widget.ProgressBar>(R.id.pbPlaying)!!
        Running.waitFor { bar.progress >= bar.max / 2 }
    }

    @Test
    fun aTrackTappedInAListOpensThePlayerAndPlaysItWithTheListAsTheQueue() {
        val player = playFromArtistPage("t1")
        // the queue is the artist's top songs, the tapped one playing
        assertEquals(listOf("t1", "t2", "t6"), PlayerController.getPlayList(engine).map { it.trackId })
        // once opened (its show animation hides the player bar), its close button closes it after the hide animation;
        // the track plays on
        val page = centre(player)
        Running.waitFor { page.findViewById<View>(R.id.playerBar)!!.visibility == View.GONE }
        page.findViewById<View>(com.aldenor.android.chopin.R.id.ivClose)!!.performClick()
        Running.waitFor { !player.isAdded }
        assertEquals("t1", PlayerController.getPlayingTrack(engine)?.trackId)
    }

    /** Signed in as 1001 (the app's start fetches the account's user), t1 playing: the player opens t1's comments;
     *  a comment is posted, another liked, the posted one deleted. */
    @Test
    fun thePlayerOpensTheTracksCommentsWherePostLikeAndDeleteReachTheServer() {
        val store = ApiServer.shared.store
        signIn1001()
        val player = playFromArtistPage("t1")
        centre(player).findViewById<View>(R.id.llComment)!!.performClick()
        var page: TrackCommentFragment? = null
        val rows = { page!!.commentListDialog.findViewById<RecyclerView>(R.id.rvComments)!! }
        val ids = { (0 until rows().adapter!!.itemCount).map { (rows().adapter as com.aldenor.android.bach.playing.comment.CommentAdapter).getItem(it)!!.id } }
        waitOr({ "comments: " + main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.map { it.javaClass.simpleName } +
            " showing " + page?.commentListDialog?.isShowing + " rows " + page?.commentListDialog?.findViewById<RecyclerView>(R.id.rvComments)?.adapter?.itemCount +
            " model " + page?.commentViewModel?.commentsLiveData?.value?.map { it.id } + " track " + page?.commentViewModel?.trackId?.value }) {
            page = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<TrackCommentFragment>().firstOrNull()
            page?.view != null && page!!.commentListDialog.isShowing && rows().adapter?.itemCount == 3
        }
        assertEquals(listOf("c2", "c3", "c1"), ids())
        fun row(id: String): View {
            rows().measure(1080, 100000)
            rows().layout(0, 0, 1080, 100000)
            return rows().findViewHolderForAdapterPosition(ids().indexOf(id))!!.itemView
        }
        // post: the input bar opens the composer; sending adds the comment on top of the list and in the store
        page!!.commentListDialog.findViewById<View>(R.id.tvCommentInput)!!.performClick()
        val composer = page!!.createCommentDialog
        composer.findViewById<EditText>(R.id.commentDialogEditView)!!.setText("Lovely")
        composer.findViewById<View>(R.id.commentEditSendBtn)!!.performClick()
        Running.waitFor { store.rows("comments").any { it.get("text").asString == "Lovely" } && ids()[0] != "pending_id" }
        val posted = store.rows("comments").single { it.get("text").asString == "Lovely" }.get("id").asString
        assertEquals(listOf(posted, "c2", "c3", "c1"), ids())
        // like c2: its count shows 1 and the server records 1001's like
        row("c2").findViewById<View>(R.id.llLike)!!.performClick()
        assertEquals("1", row("c2").findViewById<TextView>(R.id.tvCountLike)!!.text.toString())
        Running.waitFor { store.find("comments", "c2")!!.getAsJsonArray("digged_by")?.size() == 1 }
        // delete the posted comment after confirming
        row(posted).findViewById<View>(R.id.deleteCommentButton)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Running.waitFor { store.find("comments", posted) == null && posted !in ids() }
        assertTrue(store.find("comments", "c1") != null)
    }

    /** A tap on the page pauses and resumes; the pager settling on its lower page plays the next track, on its upper
     *  page the previous one, the centre page showing the track. */
    @Test
    fun aTapPausesAndResumesAndThePagerPlaysTheNextAndPreviousTrack() {
        val player = playFromArtistPage("t1")
        val page = centre(player)
        Running.waitFor { page.liveTrack?.value?.trackId == "t1" }
        page.performClick()
        Running.waitFor { !PlayerController.isPlaying(engine) }
        // the stretch played until the pause is reported as a part of the track's length
        Running.waitFor { audioOvers().isNotEmpty() }
        val part = audioOvers().last().getDouble("duration_pct")
        assertTrue("$part", part > 0 && part < 1)
        page.performClick()
        Running.waitFor { PlayerController.isPlaying(engine) }
        swipe(player, 2)
        Running.waitFor { current() == "t2" && PlayerController.isPlaying(engine) && page.liveTrack?.value?.trackId == "t2" }
        swipe(player, 0)
        Running.waitFor { current() == "t1" && PlayerController.isPlaying(engine) && page.liveTrack?.value?.trackId == "t1" }
    }

    /** The queue dialog over the player: opening it steps the play mode (list to single, named in a toast); a tapped
     *  row plays once the taps settle; a removed row leaves the queue. */
    @Test
    fun theQueueDialogStepsThePlayModePlaysATappedTrackAndRemovesOne() {
        playFromArtistPage("t1")
        val dialog = PlayingListDialog(main, true)
        dialog.updateTracks(PlayerController.getPlayList(engine))
        dialog.show()
        Running.idle()
        assertEquals(app.getString(R.string.play_loop_mode_single), Running.toastText())
        assertEquals(PlayerService.LoopMode.LOOP_MODE_SINGLE, PlayerController.getDefaultLoopMode(engine))
        val rows = dialog.findViewById<RecyclerView>(R.id.rvList)!!
        row(rows, 2).performClick()
        Running.waitFor { current() == "t6" && PlayerController.isPlaying(engine) }
        row(rows, 1).findViewById<View>(R.id.ivRemove)!!.performClick()
        assertEquals(listOf("t1", "t6"), PlayerController.getPlayList(engine).map { it.trackId })
        assertEquals("t6", current())
    }

    /** The related drawer, opened, asks the server for what relates to t1 and lists its albums and playlists; a related song tapped plays. */
    @Test
    fun theRelatedDrawerPlaysARelatedSong() {
        val player = playFromArtistPage("t1")
        val drawer = player.view!!.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        drawer.layout(0, 0, 1080, 1920)
        drawer.openDrawer(Gravity.RIGHT, false)
        val related = player.childFragmentManager.fragments.filterIsInstance<RelatedFragment>().single()
        val list = related.view!!.findViewById<RecyclerView>(R.id.relatedView)!!
        val adapter = list.adapter as RelatedPageAdapter
        var song = -1
        waitOr({ "related rows " + adapter.itemCount + " loaded " + related.isLoaded() + " open " + drawer.isDrawerOpen(Gravity.RIGHT) + " auto " + related.autoLoadEnabled + " playing " + PlayerController.getPlayingTrack(engine)?.trackId + " first " + DrawerLayout::class.java.getDeclaredField("mFirstLayout").apply { isAccessible = true }.get(drawer) }) {
            song = (0 until adapter.itemCount).firstOrNull { row(list, it).let { v -> list.getChildViewHolder(v) is RelatedPageAdapter.TrackViewHolder } } ?: -1
            song >= 0
        }
        // its albums and playlists: the artist's albums and the playlist holding t1
        val sets = (0 until adapter.itemCount).map { list.getChildViewHolder(row(list, it)) }.filterIsInstance<RelatedPageAdapter.TrackSetViewHolder>()
        assertEquals(listOf("Rainy Season", "After Hours", "Rainy Day"),
            sets.flatMap { listOf(it.leftCoverTitle, it.rightCoverTitle) }.map { it.text.toString() }.filter { it.isNotEmpty() })
        row(list, song).performClick()
        Running.waitFor { current() != "t1" && PlayerController.isPlaying(engine) }
    }

    /** Signed in, the collect button adds the playing track to the collection on the server. */
    @Test
    fun collectingThePlayingTrackReachesTheServer() {
        signIn1001()
        val player = playFromArtistPage("t1")
        val page = centre(player)
        Running.waitFor { page.liveTrack?.value?.trackId == "t1" }
        val collected = { ApiServer.shared.store.find("users", "1001")!!.getAsJsonObject("collection")?.getAsJsonArray("track")?.map { it.asString } ?: emptyList() }
        // the button takes one tap a second, on the app's clock (the looper's)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        page.findViewById<View>(R.id.llCollect)!!.performClick()
        Running.waitFor { "t1" in collected() }
    }

    /** Not signed in, the server refuses the collect: the track goes back to not collected and a toast says so. */
    @Test
    fun collectingThePlayingTrackRefusedByTheServerRollsBack() {
        val player = playFromArtistPage("t1")
        val page = centre(player)
        Running.waitFor { page.liveTrack?.value?.trackId == "t1" }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        page.findViewById<View>(R.id.llCollect)!!.performClick()
        assertEquals(R.drawable.immersion_collect_red_icon, shadowOf(page.findViewById<android.widget.ImageView>(R.id.ivCollectIcon)!!.drawable).createdFromResId)
        Running.waitFor { org.robolectric.shadows.ShadowToast.getLatestToast() != null && Running.toastText() == app.getString(R.string.collect_failed) }
        Running.idle()
        assertEquals(false, page.liveTrack?.value?.isAvailable)
    }

    /** The player's more sheet opens the track menu on its playlist page; a playlist created there holds the track. */
    @Test
    fun theTrackMenuFromThePlayerCreatesAPlaylistWithThePlayingTrack() {
        signIn1001()
        val player = playFromArtistPage("t1")
        val page = centre(player)
        Running.waitFor { page.liveTrack?.value?.trackId == "t1" }
        page.findViewById<View>(R.id.ivMoreIcon)!!.performClick()
        (ShadowDialog.getLatestDialog() as MoreOptionsDialog).findViewById<View>(R.id.tvTrackMenu)!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as com.aldenor.android.bach.track.TrackMenuDialog
        row(menu.findViewById<RecyclerView>(R.id.choose_content)!!, 0).performClick()
        menu.findViewById<EditText>(R.id.etName)!!.setText("Road trip")
        menu.findViewById<View>(com.aldenor.android.chopin.R.id.tvDone)!!.performClick()
        Running.waitFor {
            ApiServer.shared.store.rows("playlists").any { it.get("title")?.asString == "Road trip" && it.toString().contains("\"t1\"") }
        }
    }

    /** The playing notification's buttons act on the service: next, play/pause, previous. */
    @Test
    fun theNotificationsButtonsGoNextPauseAndBack() {
        playFromArtistPage("t1")
        fun press(title: String) {
            val notification = shadowOf(service).lastForegroundNotification
                ?: shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.last()
            val action = notification.actions.single { it.title == title }
            service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
            Running.idle()
        }
        press("Next")
        // the engine started on t2 (a pause while its source still loads would be lost)
        Running.waitFor { current() == "t2" && PlayerController.getPlayingTrack(engine)?.trackId == "t2" }
        press("Pause")
        Running.waitFor { !PlayerController.isPlaying(engine) }
        press("Previous")
        Running.waitFor { current() == "t1" }
    }

    /** The sleep timer's last option cancels the timer: the player plays on. */
    @Test
    fun theSleepTimersCancelOptionLeavesThePlayerPlaying() {
        playFromArtistPage("t1")
        val timer = com.aldenor.android.bach.playing.sleeptimer.SleepTimeUtil
        timer.startTimer(timer.timerOptions.lastIndex)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(PlayerController.isPlaying(engine))
    }

    /** The sleep timer's first option (10 minutes) stops the player when it runs out. Its name runs it last (the
     *  class runs its tests by name): it moves the app's clock on by eleven minutes. */
    @Test
    fun whenTheSleepTimerRunsOutThePlayerStops() {
        playFromArtistPage("t1")
        com.aldenor.android.bach.playing.sleeptimer.SleepTimeUtil.startTimer(1)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        assertTrue(PlayerController.isPlaying(engine))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        Running.waitFor { !PlayerController.isPlaying(engine) }
    }
}
