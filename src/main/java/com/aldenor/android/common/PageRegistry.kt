/*
 * Holds a fixed catalogue of Page descriptors in a companion object, so any code can refer to one
 * as PageRegistry.somePage without creating an instance. Each entry pairs a name string with a
 * saveLastClick flag and, for some, a Scene. Where an argument is left out, Page's own default
 * applies. All entries are created together when the companion object is first used, and they are
 * read-only references after that.
 */
package com.aldenor.android.common

import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.Scene

class PageRegistry {
    /**
     * Every val here is initialised once, in declaration order, when the companion is first
     * touched, so each later lookup returns the same Page object. Private entries can be reached
     * only from inside PageRegistry.
     */
    companion object {
        /**
         * track_reco is the only entry tied to Scene.SinglePlayer, and it turns saveLastClick off,
         * unlike most of the scene-bound pages that follow.
         */
        val trackRecoPage = Page(name = "track_reco", saveLastClick = false, scene = Scene.SinglePlayer)
        val vibesPage = Page(name = "vibes", saveLastClick = true, scene = Scene.Vibe)
        val discoveryPage = Page(name = "discovery", saveLastClick = true, scene = Scene.Discovery)
        /**
         * personalized, channel and chart are three different names that map to the same
         * Scene.Channel, so code that works from the scene alone treats them alike.
         */
        val personalizedPage = Page(name = "personalized", saveLastClick = true, scene = Scene.Channel)
        val channelPage = Page(name = "channel", saveLastClick = true, scene = Scene.Channel)
        val chartPage = Page(name = "chart", saveLastClick = true, scene = Scene.Channel)
        val searchPage = Page(name = "search", saveLastClick = true, scene = Scene.Search)
        /**
         * Unlike searchPage, this entry gives no scene, so it takes whatever scene Page uses by
         * default.
         */
        val searchDetailPage = Page(name = "search_detail", saveLastClick = true)
        val recentPlayPage = Page(name = "recent_play", saveLastClick = true, scene = Scene.Recently)
        val myCollectionPage = Page(name = "my_collection", saveLastClick = true, scene = Scene.Favorite)
        val downloadPage = Page(name = "download", saveLastClick = true, scene = Scene.Download)
        private val downloadServicePage = Page(name = "download_service", saveLastClick = false, scene = Scene.Download)
        val playlistPage = Page(name = "playlist", saveLastClick = true)
        val favoriteTrackPage = Page(name = "favorite_track", saveLastClick = true)
        val playlistDetailPage = Page(name = "playlist_detail", saveLastClick = false)
        val albumPage = Page(name = "album", saveLastClick = true)
        private val albumDetailPage = Page(name = "album_detail", saveLastClick = false)
        val artistPage = Page(name = "artist", saveLastClick = false)
        val playingCommentPage = Page(name = "playing_comment", saveLastClick = false)
        val commentDetailPage = Page(name = "comment_detail", saveLastClick = false)
        val relatedPage = Page("related", saveLastClick = false)
        private val artistProfilePage = Page(name = "artist_profile", saveLastClick = false)
        val artistAlbumPage = Page(name = "artist_album", saveLastClick = true)
        val artistHotSongPage = Page(name = "artist_hot_song", saveLastClick = true)
        private val myPlaylistPage = Page(name = "my_playlist")
        /**
         * These nine entries are built from identical arguments (list_management, saveLastClick
         * false). They can be told apart only as separate fields and instances, never by name or
         * flag, so anything keyed on the name string merges them.
         */
        val listManagementPage1 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage2 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage3 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage4 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage5 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage6 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage7 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage8 = Page(name = "list_management", saveLastClick = false)
        val listManagementPage9 = Page(name = "list_management", saveLastClick = false)
        val playlistProfilePage = Page(name = "playlist_profile", saveLastClick = false)
        /**
         * localPage shares Scene.Download with the download pages but keeps saveLastClick false,
         * like downloadServicePage.
         */
        val localPage = Page(name = "local", saveLastClick = false, scene = Scene.Download)
        val splashPage = Page(name = "splash")
        val mainPage = Page(name = "main")
        private val newMainPage = Page(name = "new_main")
        val myMusicPage = Page(name = "my_music", saveLastClick = true, scene = Scene.MyMusic)
        /**
         * This passes the same name, flag and scene as downloadPage, so the two differ only as
         * separate objects.
         */
        val downloadTracksPage = Page(name = "download", saveLastClick = true, scene = Scene.Download)
        val userPage = Page(name = "user", saveLastClick = true, scene = Scene.User)
        val videoViewPage = Page(name = "video_view", saveLastClick = true)
        /**
         * This reuses the name user from userPage but pairs it with Scene.UserMyMusic, so the name
         * alone does not settle which scene applies.
         */
        val userMyMusicPage = Page(name = "user", saveLastClick = true, scene = Scene.UserMyMusic)
        val profilePage = Page(name = "profile", saveLastClick = true)
        val portraitPage = Page(name = "portrait", saveLastClick = true)

        val editBackgroundPage = Page(name = "edit_background", saveLastClick = true)
        val previewBackgroundPage = Page(name = "preview_background", saveLastClick = true)
        val tagPage = Page(name = "tag", saveLastClick = true)
        val settingPage = Page(name = "setting", saveLastClick = true)
        val privacyPage = Page(name = "privacy", saveLastClick = true)
        /**
         * playing, player_service and lock all set saveLastClick to false explicitly.
         */
        val playingPage = Page(name = "playing", saveLastClick = false)
        val playerServicePage = Page(name = "player_service", saveLastClick = false)
        val lockPage = Page(name = "lock", saveLastClick = false)
        val feedbackPage = Page(name = "feedback", saveLastClick = true)
        /**
         * From here to webviewPage, every entry gives only a name and leaves both saveLastClick
         * and scene to Page's defaults.
         */
        val regionPage = Page(name = "region")
        val loginPage = Page(name = "login")
        val accountLoginPage = Page(name = "account_login")
        val loginUnionPage = Page(name = "login_union")
        val passwordPage = Page(name = "password")
        val registerPage = Page(name = "register")
        private val testPage = Page(name = "test")
        private val trackMenuPage = Page(name = "track_menu")
        val aboutPage = Page(name = "about")
        val messagesPage = Page(name = "messages")
        val webviewPage = Page(name = "webview")
        val selectLyricsTypePage = Page(name = "select_lyrics_type", saveLastClick = true)
        val lyricsSharePage = Page(name = "lyrics_share", saveLastClick = true)

        val tasteBuilderPage = Page(name = "taste_builder")
        val addSongPage = Page(name = "add_song")
        /**
         * preview sets saveLastClick explicitly, unlike tasteBuilderPage and addSongPage just
         * above, which leave it at the default.
         */
        val previewPage = Page(name="preview", saveLastClick = true)
    }
}
