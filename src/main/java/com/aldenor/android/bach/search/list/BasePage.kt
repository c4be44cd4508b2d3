/*
 * Provides the base for paged search lists. It inflates a page layout that holds a RecyclerView
 * and a SmartRefreshLayout, registers itself for both of the layout's callback interfaces, and
 * swaps state views (content, busy, no result, network or server error) inside the refresh layout.
 * Subclasses attach an adapter with setAdapter and forward a and a_ to their listeners. After a
 * load they call updateData, which picks the state from the data's emptiness and the error code.
 * The secondary constructor sets inflater and pageView and runs initViews, which the other members
 * rely on.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import com.aldenor.android.bach.R
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.a.j

open class BasePage<T>(private val context: Context) : com.scwang.smartrefresh.layout.c.b, com.scwang.smartrefresh.layout.c.d {
    /**
     * This is the default divider; replaceDivider removes only this one.
     */
    private val divider = DividerItemDecoration2(context)
    private val views: SparseArray<View> = SparseArray<View>()
    private lateinit var contentView: RecyclerView

    private var adapter: RecyclerView.Adapter<*>? = null
    private lateinit var inflater: LayoutInflater
    /**
     * Starts at 3, the value of StateView.BUSY, which matches the busy state that initViews shows.
     */
    var currentState = 3
        private set

    lateinit var pageView: View
        private set
    lateinit var refreshView: SmartRefreshLayout

    init {
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.album_list_divider))
    }

    /**
     * The layout is inflated without being attached to container, so pageView must be added to a
     * parent by the caller. inflater is set first because initViews and showState use it.
     */
    constructor(context: Context, container: ViewGroup, id: Int) : this(context) {
        inflater = LayoutInflater.from(context)
        this.pageView = inflater.inflate(id, container, false)
        initViews()
    }

    fun initViews() {
        // Both lookups assert non-null, so the given layout must contain R.id.content and
        // R.id.stateView, or construction throws.
        contentView = pageView.findViewById(R.id.content)!!
        contentView.addItemDecoration(divider)
        refreshView = pageView.findViewById(R.id.stateView)!!
        refreshView.setNestedScrollingEnabled(true)
        refreshView.b(true)
        refreshView.a(false)
        // this page listens to both refresh callbacks of the layout
        refreshView.a(this as com.scwang.smartrefresh.layout.c.d)
        refreshView.a(this as com.scwang.smartrefresh.layout.c.b)

        // createLayoutManager is open and is called from the superclass constructor. An override
        // therefore runs before the subclass's own properties are initialized and must not read
        // them.
        val manager = createLayoutManager(context)
        contentView.layoutManager = manager
        // Every page starts busy; the subclass init blocks that attach adapters run only after
        // this.
        showState(StateView.BUSY)
    }

    open fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)


    /**
     * Because only the original divider is removed, a second call leaves the first replacement in
     * place.
     */
    fun replaceDivider(newDivider: RecyclerView.ItemDecoration) {
        contentView.removeItemDecoration(divider)
        contentView.addItemDecoration(newDivider)
    }

    fun setRefreshEnabled(enabled: Boolean) {
        refreshView.b(enabled)
    }

    fun setLoadMoreEnabled(enabled: Boolean) {
        refreshView.a(enabled)
    }

    protected fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter
        contentView.adapter = adapter
    }

    /**
     * Non-empty data always shows content, whatever the code. Empty data maps Ok to NO_RESULT, a
     * network error to NETWORK_ERROR and every other code to SERVER_ERROR. Example: isEmpty true
     * with the network error code shows the network error view.
     */
    open fun updateData(isEmpty: Boolean, code: ErrorCode, hasMore: Boolean = false, isLoadMore: Boolean = false) {
        if (isEmpty) {
            when (code) {
                ErrorCode.getOk() -> showState(StateView.NO_RESULT)
                ErrorCode.getNetworkError() -> showState(StateView.NETWORK_ERROR)
                else -> showState(StateView.SERVER_ERROR)
            }
        } else {
            showState(StateView.HAS_CONTENT)
        }
        refreshView.h()
        refreshView.b(100)
        refreshView.a(hasMore)
    }

    fun showError(errorCode: ErrorCode) {
        // With no adapter set, itemCount is null and null == 0 is false, so the page is treated as
        // having content and shows HAS_CONTENT.
        val isEmpty = adapter?.itemCount == 0
        // refreshView.k() is passed as hasMore, and isLoadMore keeps its default of false.
        updateData(isEmpty, errorCode, refreshView.k())
    }

    open fun reset() {
        showState(StateView.BUSY)
    }

    fun switchState( state: Int ) {
        when( state ) {
            StateView.HAS_CONTENT -> showState( StateView.BUSY )
            StateView.NO_RESULT -> showState( StateView.NO_RESULT )
            StateView.SERVER_ERROR -> showState( StateView.SERVER_ERROR )
            StateView.BUSY -> showState( StateView.HAS_CONTENT )
        }
    }

    /**
     * The state is recorded before its view is reused or built. A view already attached to
     * refreshView returns early, so repeating the current state does not add it twice.
     */
    fun showState(state: Int) {
        currentState = state
        var view: View? = views.get(state)
        if (view == null) {
            // A newly built view is wired right away, with button listeners or the busy animation,
            // through setupStateView.
            view = createStateView(inflater, state, refreshView)
            setupStateView(state, view)
        }

        val parent = view.getParent()
        if (parent == refreshView) {
            return
        }

        refreshView.setFocusableInTouchMode(true)
        // Exceptions from adding the view are printed and swallowed, so currentState may name a
        // state whose view was never added.
        try {
            refreshView.a(view, -1, -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both error buttons act alike: show busy, disable refresh, then call onRefresh with the
     * refresh layout. Only the SERVER_ERROR, NETWORK_ERROR and BUSY views get wiring. The network
     * button id comes from a different R class, so that layout must define it there.
     */
    open fun setupStateView(state: Int, view: View) {
        when (state) {
            StateView.SERVER_ERROR -> {
                val button = view.findViewById<Button>(R.id.btnServerRefresh)!!
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        showState(StateView.BUSY)
                        setRefreshEnabled(false)
                        onRefresh(refreshView)
                    }
                })
            }
            StateView.NETWORK_ERROR -> {
                val button = view.findViewById<Button>(com.aldenor.android.chopin.R.id.btnNetworkRefresh)!!
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        showState(StateView.BUSY)
                        setRefreshEnabled(false)
                        onRefresh(refreshView)
                    }
                })
            }
            StateView.BUSY -> {
                val ivScanning = view.findViewById<View>(R.id.ivScanning)!!
                ivScanning.startAnimation(AnimationUtils.loadAnimation(context, R.anim.common_rotate_anim))
            }
        }
    }

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        contentView.addOnScrollListener(onScrollListener)
    }

    /**
     * A state outside the listed ones falls back to the no-result layout. HAS_CONTENT returns the
     * existing RecyclerView instead of inflating one, so content keeps its adapter, decorations
     * and scroll listeners.
     */
    open fun createStateView(inflater: LayoutInflater, state: Int, container: ViewGroup): View {
        var id = R.layout.common_error_not_result
        when (state) {
            StateView.BUSY -> id = R.layout.common_loading
            StateView.NO_RESULT -> id = R.layout.common_error_not_result
            StateView.NETWORK_ERROR -> id = R.layout.common_error_network_error
            StateView.SERVER_ERROR -> id = R.layout.common_error_server_maintaining
            StateView.HAS_CONTENT -> return contentView
        }
        val view = inflater.inflate(id, container, false)
        return view
    }

    /**
     * Both callbacks are empty here; subclasses call super and then notify their listener with
     * their own GroupType.
     */
    override fun a(refreshLayout: j) {

    }

    override fun a_(refreshLayout: j) {

    }

    // States a page can show inside its refresh layout
    companion object StateView {
        /**
         * These plain Int values are the keys that showState, createStateView and setupStateView
         * switch on, and currentState holds one of them.
         */
        const val HAS_CONTENT = 0
        const val NO_RESULT = 1
        const val SERVER_ERROR = 2
        const val BUSY = 3
        const val NETWORK_ERROR = 4
    }
}
