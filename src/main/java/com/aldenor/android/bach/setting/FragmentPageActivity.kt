/*
 * Base activity that shows one fragment at a time in a container and switches between pages named
 * by an enum. Subclasses supply the container id and build each fragment, and moveToPage swaps in
 * the new one.
 */
package com.aldenor.android.bach.setting

import android.os.Bundle
import android.support.v4.app.Fragment

import com.aldenor.android.bach.R
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.Page

abstract class FragmentPageActivity<E : Enum<*>>(viewPage: Page) : BaseActivity2(viewPage) {

    abstract fun getContainerId(): Int

    abstract fun createFragment(page: E, bundle: Bundle?): Fragment

    /**
     * Root pages get no slide animation and no back stack entry. Other pages are recorded under
     * their enum name, so back returns to the previous page.
     */
    fun moveToPage(page: E, extras: Bundle? = null, isRoot: Boolean = false) {
        val f = createFragment(page, extras)
        val ft = supportFragmentManager.beginTransaction()
        if (!isRoot) {
            ft.setCustomAnimations(R.anim.login_fragment_right_in,
                    R.anim.login_fragment_left_out,
                    R.anim.login_fragment_left_in,
                    R.anim.login_fragment_right_out)
        }
        ft.replace(getContainerId(), f, page.name)
        // The last fragment in the manager's list is removed in the same transaction as the
        // replace.
        getCurrentFragment()?.let { ft.remove(it) }
        if (!isRoot) {
            ft.addToBackStack(page.name)
        }
        ft.commit()
    }

    private fun getCurrentFragment(): Fragment? {
        val ft = supportFragmentManager.fragments
        if (ft.isEmpty()) {
            return null
        }
        return ft[ft.size - 1]
    }

}
