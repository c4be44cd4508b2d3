/*
 * Homepage fragment for the user's own profile, on the my-music page.
 */
package com.aldenor.android.bach.user.profile

import com.aldenor.android.common.PageRegistry

class MyHomepageFragment : BaseHomepageFragment(PageRegistry.userMyMusicPage, false) {

    override fun isCurrentUser() = true
}
