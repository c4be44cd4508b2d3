/*
 * Holds the lists read by AlbumListView.setData. Both default to empty, and when both are empty
 * the page shows its empty state.
 */
package com.aldenor.android.bach.user.profile.section

import com.aldenor.android.db.UploadItem
import com.aldenor.android.db.UserActivity

data class VibeListDataWrapper(
    var uploadItems: List<UploadItem> = ArrayList(),
    var userActivities: List<UserActivity> = ArrayList()
)
