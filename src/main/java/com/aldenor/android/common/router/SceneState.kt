/*
 * Describes one navigation scene: its page, origin scene, group, page type and request id, plus
 * prev and next links that SceneStack uses to build its chain. It travels in bundles as a
 * Parcelable that carries only six fields; prev, next and keepAlive are dropped when parceled.
 */
package com.aldenor.android.common.router

import android.os.Parcel
import android.os.Parcelable

class SceneState() : Parcelable {
    var page = Page.empty()
    var scene = Scene.None
    var groupId = ""
    var groupType = GroupType.None
    var pageType = PageType.None
    var requestId = ""
    var keepAlive = false

    var prev: SceneState? = null
    var next: SceneState? = null

    constructor(page: Page) : this() {
        this.page = page
    }

    constructor(parcel: Parcel) : this() {
        // The page comes back from its tag through Page's in-memory registry, or as the empty page
        // if the tag is unknown; reads must follow writeToParcel's order, and valueOf throws on an
        // unknown constant name.
        page = Page.fromTag(parcel.readString())
        scene = Scene.valueOf(parcel.readString() ?: Scene.None.name)
        groupId = parcel.readString() ?: ""
        groupType = GroupType.valueOf(parcel.readString() ?: GroupType.None.name)
        requestId = parcel.readString() ?: ""
        pageType = PageType.valueOf(parcel.readString() ?: PageType.None.name)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(page.tag)
        parcel.writeString(scene.name)
        parcel.writeString(groupId)
        parcel.writeString(groupType.name)
        parcel.writeString(requestId)
        parcel.writeString(pageType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "{page:$page; scene:$scene; requestId:$requestId, groupId:$groupId, groupType:$groupType}"
    }

    companion object CREATOR : Parcelable.Creator<SceneState> {
        override fun createFromParcel(parcel: Parcel): SceneState {
            return SceneState(parcel)
        }

        override fun newArray(size: Int): Array<SceneState?> {
            return arrayOfNulls(size)
        }
    }
}
