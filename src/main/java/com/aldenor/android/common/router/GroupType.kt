/*
 * Maps music group kinds between an integer code, a text label and an enum constant; both lookups
 * scan the constants in declaration order and fall back to None when nothing matches.
 */
package com.aldenor.android.common.router

enum class GroupType(val value: Int, val label: String) {
    Auto(-1,"auto"),
    None(0,""),
    All(1000000,"music"),
    Track(1,"track"),
    Playlist(2,"playlist"),
    Album(3,"album"),
    Channel(4,"channel"),
    Artist(5,"artist"),
    User(6,"user"),
    Personalized(7,"personalized"),
    Gif(8, "gif"),
    Vibe(9,"vibes"),
    LyricsPoster(10, "lyrics_poster"),
    Collection(11, "collection"),
    Recently(12, "recently"),
    Download(13, "download"),
    ;



    /**
     * Returns the label, so string templates such as SceneState.toString show "track" rather than
     * "Track", and None prints as nothing.
     */
    override fun toString(): String {
        return label
    }

    companion object {
        fun fromValue(value: Int): GroupType {
            for (type in GroupType.values()) {
                if (type.value == value) return type
            }
            return None
        }

        fun fromLabel(value: String): GroupType {
            for (type in GroupType.values()) {
                if (type.label == value) return type
            }
            return None
        }
    }
}
