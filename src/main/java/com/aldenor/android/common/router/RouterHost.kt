/*
 * Implemented by screens that own a current SceneState; Navigator2 reads that state to tag
 * outgoing navigation.
 */
package com.aldenor.android.common.router

interface RouterHost {
    fun getCurrentState(): SceneState
    fun setScene(groupId: String, groupType: GroupType = GroupType.None, page: PageType = PageType.None)
    /**
     * Copies the current state's fields into a new SceneState, optionally overriding requestId and
     * scene; prev is left null, and next refers to the same object as the original's.
     */
    fun clone(seed: String? = null, scene: Scene? = null): SceneState {
        val currentState = getCurrentState()
        val state = SceneState()
        state.pageType = currentState.pageType
        state.page = currentState.page
        state.keepAlive = currentState.keepAlive
        state.groupId = currentState.groupId

        state.groupType = currentState.groupType
        state.scene = currentState.scene
        state.requestId = currentState.requestId
        state.next = currentState.next
        if (seed != null) {
            state.requestId = seed
        }

        if (scene != null) {
            state.scene = scene
        }

        return state
    }

}
