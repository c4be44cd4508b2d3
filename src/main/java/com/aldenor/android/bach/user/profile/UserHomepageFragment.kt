/*
 * Homepage fragment for the user page that reports it is not showing the current user.
 */
package com.aldenor.android.bach.user.profile

import com.aldenor.android.common.PageRegistry

class UserHomepageFragment : BaseHomepageFragment(PageRegistry.userPage, false) {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isCurrentUser() = false
}
