/*
 * Identifies where in the app a playback or navigation came from, each with its text value;
 * fromValue accepts null and returns None for it or for any unmatched text.
 */
package com.aldenor.android.common.router

enum class Scene(val value: String) {
    None(""),
    SinglePlayer("track_reco"),
    Vibe("vibes"),
    Channel("discovery_channel"),
    Discovery("discovery_feed"),
    Search("search"),
    Favorite("my_collection"),
    Recently("recent_play"),
    Download("download"),
    MyMusic("my_playlist"),
    DeepLink("deeplink"),
    Push("push"),
    User("user"),
    UserMyMusic("my_music"),
    ;

    companion object {
        public fun fromValue(value: String?): Scene {
            for (scene in Scene.values()) {
                if (scene.value == value) return scene
            }
            return None
        }
    }
}
