/*
 * Shows albums in a pull-to-refresh list whose adapter and data come from ArtistAlbumPresenter,
 * which createPresenter builds through createViewModel. onContentViewCreated sets up the refresh
 * layout, routes its load listener to loadAlbums and attaches the presenter's adapter, then
 * onInitViews asks the presenter to refresh only if it is empty. finishRefresh and
 * setRefreshEnabled give callers control of the refresh layout.
 */
package com.aldenor.android.bach.artist

import android.content.Context
import android.os.Bundle
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.common.arch.MvpPresenter
import com.aldenor.android.common.PageRegistry
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.c.b
import kotlinx.android.synthetic.main.fragment_artist_album.*

class ArtistAlbumFragment : BaseFragment<ArtistAlbumPresenter>(PageRegistry.artistAlbumPage) {

    override fun createPresenter(context: Context): ArtistAlbumPresenter {
        return createViewModel(context)
    }

    // Assigned in onContentViewCreated, and the safe call on a lateinit property does not guard
    // against access before that assignment, which throws.
    private lateinit var refreshView : SmartRefreshLayout

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        refreshView = contentView!!.findViewById(R.id.lvAlbumsContainer)!!
        refreshView?.let {
            it.a(true)
            it.b(false)
            it.c(true)
            it.a(object : b {
                override fun a(it: j) {
                    // Pulling up loads the next page of albums.
                    viewModel.loadAlbums()
                }
            })
        }

        ivBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // The list uses the adapter owned by the presenter instead of creating one here.
        lvAlbums.adapter = viewModel.adapter
    }

    override fun onInitViews() {
        viewModel.refreshIfEmpty()
    }

    protected fun createViewModel(context: Context): ArtistAlbumPresenter {
        return ArtistAlbumPresenter(this)
    }

    // This cast holds because createPresenter always returns an ArtistAlbumPresenter.
    private val viewModel: ArtistAlbumPresenter
        get() = presenter as ArtistAlbumPresenter

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_artist_album
    }

    fun finishRefresh() {
        refreshView?.h()
    }

    fun setRefreshEnabled(enabled: Boolean) {
        refreshView?.a(enabled)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
