/*
 * Shows one ranking's comics in a paged vertical list with pull-to-refresh and load-more, and
 * sends analytics events for it. newInstance stores the Rank in the arguments and onCreate reads
 * it back. initView then sets up the adapter, item types, decoration, refresh layout and a
 * load-state listener, and onLazyLoad starts feeding the view model's PagingData into the adapter.
 * Load-state changes stop the refresh or load-more spinner, hide the loading view, show a toast on
 * errors and trigger exposure reporting. Visible comics are reported once through their isExposed
 * flag, the flags are cleared in onPause, and the OnPage duration is measured from onResume to
 * onPause.
 */
package com.tencent.wecomic.ranking.tabs

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.lib.multi.core.OnItemClick
import com.tencent.wecomic.ComicCard
import com.tencent.wecomic.R
import com.tencent.wecomic.base.LazyVmFragment
import com.tencent.wecomic.comicdetail.ComicDetailFragment
import com.tencent.wecomic.log.AppLog
import com.tencent.wecomic.detail.bean.Comic
import com.tencent.wecomic.ranking.item.EmptyListDelegate
import com.tencent.wecomic.ranking.item.EndItemDelegate
import com.tencent.wecomic.ranking.bean.Rank
import com.tencent.wecomic.comicpaging.ComicPagingViewModel
import com.tencent.wecomic.session.SessionMonitor
import com.tencent.wecomic.thirdparty.EventBuilder
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import com.tencent.lib.multi.MultiTypePagingAdapter

@Keep
class RanksTabFragment : LazyVmFragment<ComicPagingViewModel>() {



    // 是否已没有更多数据
    private var mIsNoMoreData = false

    // 榜单对象
    private lateinit var mRank: Rank

    // 榜单列表分页适配器
    private val mRankListAdapter = MultiTypePagingAdapter<Comic>(ComicDiffCallback())

    // 榜单漫画条目类型
    private val mRankComicInfoItemType by lazy(
        RankComicInfoItemTypeFactory
    )

    companion object {
        // RecyclerView 标识
        const val RV = "Rank list recyclerview"

        @JvmStatic
        fun newInstance(rank: Rank): RanksTabFragment {
            val args = Bundle()
            args.putParcelable("rank", rank)
            val fragment = RanksTabFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**************************************** 初始化逻辑块 ************************************/
    override fun initView(savedInstanceState: Bundle?) {
        initRv()
        initRefreshLayout()
    }
    private fun initRefreshLayout() {
        // Pull-to-refresh reloads the adapter from the start; the spinner is stopped later by the
        // load-state listener through finishRefresh.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)!!.setOnRefreshListener {
            mRankListAdapter.refresh()
        }
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)!!.setOnLoadMoreListener {
            // 没有更多数据了，直接结束加载更多
            if (mIsNoMoreData) {
                it.finishLoadMore()
                return@setOnLoadMoreListener
            }
            // Otherwise load-more goes to the adapter's retry; the spinner stops when the append
            // state becomes NotLoading or Error in the listener below.
            mRankListAdapter.retry()
        }
    }
    private fun finishRefresh() {
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)!!.finishRefresh()
    }
    private fun finishLoadMore() {
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)!!.finishLoadMore()
    }
    private fun initRv() {
        // Configuration ends with commit(); the itemType string must equal the it value of
        // @OnItemClick on onClickRankListItem, and action is RV.
        mRankComicInfoItemType.bind(this)
        mRankComicInfoItemType.action(RV)
        mRankComicInfoItemType.itemType("RankComicInfoItemType")
        mRankComicInfoItemType.enable(true)
        mRankComicInfoItemType.commit()
        mRankListAdapter.addItemType(mRankComicInfoItemType)

        // 刷新样式
        mRankListAdapter.addItemType(EndItemDelegate())
        mRankListAdapter.addItemType(EmptyListDelegate())
        view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!.adapter =
            mRankListAdapter

        // 设置布局管理器
        val productsLayoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!.layoutManager =
            productsLayoutManager

        // RecyclerView item 边距设置
        val f1 = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Applied to every item: top and right are twice dimen_8dp and left is three times
                // dimen_4dp; bottom stays 0, so the gap between rows comes from the top offset
                // alone.
                outRect.top = (resources.getDimension(R.dimen.dimen_8dp) * 2).toInt()
                outRect.left = (resources.getDimension(R.dimen.dimen_4dp) * 3).toInt()
                outRect.right = (resources.getDimension(R.dimen.dimen_8dp) * 2).toInt()
            }
        }
        view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!.addItemDecoration(f1)


        // 监听刷新状态
        var isRefreshLoading = false
        var isAppendLoading = false
        mRankListAdapter.addLoadStateListener { loadState ->
            AppLog.loge("===>addLoadStateListener 回调", logTag)
            // 刷新数据
            when (val refreshState = loadState.refresh) {
                is LoadState.Loading -> {
                    AppLog.loge("===>refresh loading", logTag)
                    isRefreshLoading = true
                    // A refresh also marks append as loading, so the append NotLoading that
                    // follows finishes load-more too. Trace: refresh Loading sets both flags;
                    // refresh NotLoading hides the loading view, finishes the refresh and reports
                    // exposures; append NotLoading then finishes load-more and clears the second
                    // flag.
                    isAppendLoading = true
                }
                is LoadState.NotLoading -> {
                    AppLog.loge("===>refresh NotLoading", logTag)
                    if (isRefreshLoading) {
                        isRefreshLoading = false
                        view!!.findViewById<View>(R.id.loading_view)!!.visibility =
                            View.INVISIBLE
                        finishRefresh()
                        // [统计数据]:曝光上报
                        tryToExposeOnViewEvent()
                    }
                }
                is LoadState.Error -> {
                    // 刷新失败
                    view!!.findViewById<View>(R.id.loading_view)!!.visibility =
                        View.INVISIBLE
                    Toast.makeText(
                        requireContext(), R.string.refresh_faild, Toast.LENGTH_SHORT
                    ).show()
                    finishRefresh()
                }
            }

            // 下一页
            when (val appendState = loadState.append) {
                is LoadState.Loading -> {
                    AppLog.loge("===>append Loading", logTag)
                    isAppendLoading = true
                }
                is LoadState.NotLoading -> {
                    AppLog.loge("===>append NotLoading hasLoading=$isAppendLoading", logTag)
                    // The end flag is read from the source's append state, not from the combined
                    // append state handled by this when.
                    val isEnd = loadState.source.append.endOfPaginationReached
                    // 没有更多数据了
                    if (isEnd) {
                        AppLog.loge("===>没有更多数据了···", logTag)
                        mIsNoMoreData = true
                    }
                    if (isAppendLoading) {
                        isAppendLoading = false
                        view!!.findViewById<View>(R.id.loading_view)!!.visibility = View.INVISIBLE
                        finishLoadMore()
                    }
                }
                is LoadState.Error -> {
                    view!!.findViewById<View>(R.id.loading_view)!!.visibility = View.INVISIBLE
                    // 加载更多失败
                    Toast.makeText(
                        requireContext(), R.string.load_more_faild, Toast.LENGTH_SHORT
                    ).show()
                    finishLoadMore()
                }
            }

        }

        // 监听recyclerview滚动
        view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                // Exposure is checked only when scrolling stops, not on every scroll step.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // [统计数据]:曝光上报
                        tryToExposeOnViewEvent()
                    }
                }
            })
    }

    // 懒加载时按榜单类型加载数据
    override fun onLazyLoad() {
        // Called by LazyVmFragment's lazy-load hook; mRank.id chooses which ranking the view model
        // pages through.
        loadRankDataByTypeId(mRank.id)
    }

    private fun loadRankDataByTypeId(typeId: Int) {
        // Bound to the view lifecycle, so collection stops when the view is destroyed;
        // collectLatest cancels an unfinished submitData when a newer PagingData arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            mViewModel.loadComicPages(typeId).collectLatest {
                mRankListAdapter.submitData(it)
            }
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.rank_tab_layout
    }



    /**************************************** 事件处理部分 ***********************************/


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The argument comes from newInstance; the !! throws if the key is missing, and
            // without arguments mRank stays unset, so its first read throws.
            mRank = it.getParcelable("rank")!!
        }
    }

    /**
     * 榜单条目点击事件
     */
    @OnItemClick(it = "RankComicInfoItemType", rv = RV)
    private fun onClickRankListItem(v: View, comic: Comic, position: Int) {
        AppLog.loge("===>榜单条目点击:position=$position comic.title=${comic.title}", logTag)

        // modId is used as both mod_id and session_id in the click and view events.
        val modeId = mRank.modId.toString()
        // [统计数据]:session
        val pageEditor = SessionMonitor.getInstance().pageEditor2(fragmentID)
        pageEditor.setModeId(modeId)
        pageEditor.setContent(true)
        // [统计数据]:OnClick
        val event = EventBuilder.event("OnClick")
        event.addParam("page_id", "RankingPage")
        event.addParam("data_type", "content")
        event.addParam("mod_id", modeId)
        event.addParam("item_type", "comic")
        event.addParam("item_id", comic.id.toString())
        // item_seq is 1-based: the item at adapter position 0 is reported as 1.
        event.addParam("item_seq", (position + 1).toString())
        event.addParam("session_id", modeId)
        event.send()

        val bundle = Bundle()
        // The detail screen receives a ComicCard built from the clicked Comic under the key
        // "_item".
        bundle.putParcelable("_item", ComicCard.fromComic(comic))
        com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(context, ComicDetailFragment::class.java, bundle)

    }

    /**
     * 上报 OnPage 事件
     */
    private fun reportOnPageEvent() {
        // Time since the last onResume; for example, resumed at 10000 ms and paused at 25000 ms
        // gives du = 15000.
        val duration = System.currentTimeMillis() - mStartOnPageTime
        // [统计数据]:OnPage
        val event = EventBuilder.event("OnPage")
        event.addParam("du", duration.toString())
        event.addParam("page_id", enterOrLeavePageName)
        event.addParam("mod_id", mRank.modId.toString())
        event.addParam("refer", "HomePage")
        event.send()
        AppLog.loge("===>OnPage事件上报", mRank.name)
    }

    /**
     * 尝试上报 曝光 事件
     */
    private fun tryToExposeOnViewEvent() {

        val rvList = view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!
        // Posted to the view's message queue, so positions are read later on the main thread
        // instead of inside the load-state or lifecycle callback.
        rvList?.post(object : Runnable {
            override fun run() {
                try {
                    val rvItem = view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!
                    val linearLayoutManager = rvItem.layoutManager as LinearLayoutManager
                    // Partly visible items count as shown; both calls return -1 when nothing is
                    // laid out, and the check below skips that case.
                    val firstCompletelyVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
                    val lastCompletelyVisiblePosition = linearLayoutManager.findLastVisibleItemPosition()
                    if (firstCompletelyVisiblePosition != -1 && lastCompletelyVisiblePosition != -1) {
                        if (firstCompletelyVisiblePosition <= lastCompletelyVisiblePosition) {
                            for (i in firstCompletelyVisiblePosition..lastCompletelyVisiblePosition) {
                                val comic =
                                    mRankListAdapter.peek(i) as Comic
                                // isExposed makes each comic report OnView only once until onPause
                                // clears it; comics with id 0 are never reported.
                                if (!comic.isExposed && comic.id!=0L) {
                                    comic.isExposed = true

                                    // [统计数据]:OnView
                                    val event = EventBuilder.event("OnView")
                                    event.addParam("page_id", "RankingPage")
                                    event.addParam("data_type", "content")
                                    event.addParam("mod_id", mRank.modId.toString())
                                    event.addParam("item_type", "comic")
                                    event.addParam("item_id", comic.id.toString())
                                    event.addParam("item_seq", (i + 1).toString())
                                    event.addParam("session_id", mRank.modId.toString())
                                    event.send()
                                    AppLog.loge("===>${comic.title} 曝光成功!", logTag)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppLog.loge("===>exposeOnViewEvent 失败:${e.message}", logTag)
                }
            }
        })
    }

    /**
     * 尝试重置榜单的曝光记录
     */
    private fun tryToResetComicExposeRecord() {
        val rvList = view!!.findViewById<RecyclerView>(R.id.rv_rank_list)!!
        rvList?.post(object : Runnable {
            override fun run() {
                try {
                    // snapshot() holds the items loaded so far, which may include null
                    // placeholders, hence the safe call; clearing the flags lets the next onResume
                    // report the same comics again.
                    for (comic in mRankListAdapter.snapshot()) {
                        comic?.isExposed = false
                    }
                    AppLog.loge("===>重置Comic曝光记录", logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }


    /**************************************** 页面统计 ***************************************/
    // 页面生命周期开始时间
    private var mStartOnPageTime = 0L

    /**
     * Pausing ends a visit: exposure flags are queued for clearing and the time since onResume is
     * reported.
     */
    override fun onPause() {
        super.onPause()
        AppLog.loge("===>onPause ", logTag)
        // 重置曝光状态记录
        tryToResetComicExposeRecord()
        // 离开页面 OnPage 事件上报
        reportOnPageEvent()
    }

    /**
     * Restarts the timer that reportOnPageEvent subtracts from, then reports the comics currently
     * on screen.
     */
    override fun onResume() {
        super.onResume()
        AppLog.loge("===>onResume ", logTag)
        // 重置页面生命时间
        mStartOnPageTime = System.currentTimeMillis()
        // 进入页面 曝光事件上报
        tryToExposeOnViewEvent()
    }

    // 页面名称
    override fun getEnterOrLeavePageName(): String {
        // Also used as page_id in the OnPage event.
        return "RankingPage"
    }
}
