/*
 * Shows one ranking's comics as a paged list with pull-to-refresh and load-more, and sends view,
 * click and page-time events. The Rank comes from the fragment arguments in onCreate. initView
 * wires up the adapter, the decoration and the refresh layout, and onLazyLoad starts feeding
 * PagingData into the adapter. A load-state listener ends the refresh and load-more animations,
 * hides the loading view and triggers exposure checks. onResume and onPause pair up to time the
 * visit and to reset exposure flags, so visible comics are reported again on return.
 */
package com.tencent.wecomic.ranking.ui.tabs

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.lib.multi.MultiTypePagingAdapter
import com.tencent.lib.multi.core.OnItemClick
import com.tencent.wecomic.ComicCard
import com.tencent.wecomic.R
import com.tencent.wecomic.base.LazyVmFragment
import com.tencent.wecomic.comicdetail.ComicDetailFragment
import com.tencent.wecomic.comicpaging.ComicPagingViewModel
import com.tencent.wecomic.detail.bean.Comic
import com.tencent.wecomic.log.AppLog
import com.tencent.wecomic.ranking.bean.Rank
import com.tencent.wecomic.ranking.item.EmptyListDelegate
import com.tencent.wecomic.ranking.item.EndItemDelegate
import com.tencent.wecomic.ranking.item.RankComicDelegate
import com.tencent.wecomic.ranking.tabs.ComicDiffCallback
import com.tencent.wecomic.ranking.tabs.RanksTabFragment
import com.tencent.wecomic.ranking.view.ExposeRecyclerView
import com.tencent.wecomic.session.SessionMonitor
import com.tencent.wecomic.thirdparty.EventBuilder
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Keep
class RanksHTabFragment : LazyVmFragment<ComicPagingViewModel>() {

    /**
     * Set only in onCreate from the "rank" argument, so the fragment must be built with arguments
     * that contain it, as newInstance does.
     */
    private lateinit var mRank: Rank
    private val mRankListAdapter = MultiTypePagingAdapter<Comic>(ComicDiffCallback())
    private val mRankComicInfoItemType = RankComicDelegate()
    /**
     * Set once a source append reaches the end of pagination; after that, load-more requests end
     * at once instead of retrying.
     */
    private var mIsNoMoreData = false

    private var mStartOnPageTime: Long = 0

    /**
     * Each access looks the view up again and throws when the fragment has no view, so these work
     * only while the view exists.
     */
    private val refresh_layout get() = view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)!!
    private val rv_rank_list get() = view!!.findViewById<ExposeRecyclerView>(R.id.rv_rank_list)!!
    private val loading_view get() = view!!.findViewById<View>(R.id.loading_view)!!

    private fun finishLoadMore() {
        refresh_layout.finishLoadMore()
    }

    private fun finishRefresh() {
        refresh_layout.finishRefresh()
    }

    private fun initRefreshLayout() {
        refresh_layout.setOnRefreshListener {
            mRankListAdapter.refresh()
        }

        refresh_layout.setOnLoadMoreListener {
            if (mIsNoMoreData) {
                it.finishLoadMore()
            } else {
                // Paging's retry reruns only loads that failed; otherwise the next page loads as
                // the list scrolls near its end.
                mRankListAdapter.retry()
            }
        }
    }

    private fun initRv() {
        // The item type string and action here must match the @OnItemClick annotation on
        // onClickRankListItem, or clicks will not reach it.
        mRankComicInfoItemType.bind(this).action(RanksTabFragment.RV).itemType("RankComicInfoItemType").enable(true).commit()

        // 适配器关联其他viewType
        mRankListAdapter.addItemType(mRankComicInfoItemType)
            .addItemType(EndItemDelegate())
            .addItemType(EmptyListDelegate())

        rv_rank_list.adapter = mRankListAdapter

        rv_rank_list.onSafeReportOnViewEvent { firstVisiblePosition, lastVisiblePosition ->
            for (position in firstVisiblePosition..lastVisiblePosition) {
                // peek reads a loaded item without triggering more page loads.
                val comic = mRankListAdapter.peek(position) as Comic
                // isExposed limits each comic to one OnView event until onPause clears the flags,
                // and id 0 is never reported. item_seq is one-based, so position 0 sends "1".
                if (!comic.isExposed && comic.id != 0L) {
                    comic.isExposed = true
                    EventBuilder.event("OnView")
                        .addParam("page_id", "RankingPage")
                        .addParam("data_type", "content")
                        .addParam("mod_id", mRank.modId.toString())
                        .addParam("item_type", "comic")
                        .addParam("item_id", comic.id.toString())
                        .addParam("item_seq", (position + 1).toString())
                        .addParam("session_id", mRank.modId.toString())
                        .send()
                    AppLog.loge("===>" + comic.title + " 曝光成功!", logTag)
                }
            }
        }

        rv_rank_list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every item gets the same offsets: twice dimen_8dp above, three times dimen_4dp
                // on the left and twice dimen_8dp on the right.
                outRect.top = (resources.getDimension(R.dimen.dimen_8dp) * 2).toInt()
                outRect.left = (3 * resources.getDimension(R.dimen.dimen_4dp)).toInt()
                outRect.right = (2 * resources.getDimension(R.dimen.dimen_8dp)).toInt()
            }

        })

        // These are local flags captured by the listener lambda, so they keep their values across
        // its calls. The listener fires on every load-state change, and these flags make the
        // loading view, the finish calls and the exposure check run once per Loading-to-NotLoading
        // change instead of on every callback.
        var hasRefreshLoading = false
        var hasLoading = false

        mRankListAdapter.addLoadStateListener { combinedLoadStates ->
            AppLog.logi("===>addLoadStateListener 回调", logTag)

            // refresh
            when (combinedLoadStates.refresh) {
                is LoadState.Loading -> {
                    AppLog.logi("===>refresh loading", logTag)
                    hasRefreshLoading = true
                    // A refresh also sets hasLoading, so the append branch below finishes the
                    // load-more animation once the refresh settles.
                    hasLoading = true
                }
                is LoadState.NotLoading -> {
                    AppLog.logi("===>refresh NotLoading", logTag)
                    if (hasRefreshLoading) {
                        hasRefreshLoading = false
                        loading_view.visibility = View.INVISIBLE
                        finishRefresh()
                        // Runs the exposure check again so rows shown by the refresh get reported.
                        rv_rank_list.postOnViewEvent()
                    }
                }
                is LoadState.Error -> {
                    loading_view.visibility = View.INVISIBLE
                    Toast.makeText(
                        requireContext(),
                        R.string.refresh_faild,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    finishRefresh()
                }
            }

            // append
            when (combinedLoadStates.append) {
                is LoadState.Loading -> {
                    AppLog.logi("===>append Loading", logTag)
                    hasLoading = true
                }
                is LoadState.NotLoading -> {
                    AppLog.logi("===>append NotLoading hasLoading=$hasLoading", logTag)
                    // 无更多数据
                    if (combinedLoadStates.source.append.endOfPaginationReached) {
                        AppLog.loge("===>没有更多数据了···", logTag)
                        mIsNoMoreData = true
                    }

                    if (hasLoading) {
                        hasLoading = false
                        loading_view.visibility = View.INVISIBLE
                        finishLoadMore()
                    }
                }
                is LoadState.Error -> {
                    loading_view.visibility = View.INVISIBLE
                    finishLoadMore()
                }
            }
        }
    }

    private fun loadRankDataByTypeId(rankId: Int) {
        // Tied to the view lifecycle, so collection stops when the view is destroyed.
        // collectLatest drops submitData for an older PagingData when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            mViewModel.loadComicPages(rankId).collectLatest {
                mRankListAdapter.submitData(it)
            }
        }
    }

    /**
     * Called through the annotation for rows of the matching item type and list. position is
     * zero-based, hence the +1 in item_seq.
     */
    @OnItemClick(it = "RankComicInfoItemType", rv = RanksTabFragment.RV)
    private fun onClickRankListItem(v: View, comic: Comic, position: Int) {
        AppLog.logi("===>榜单条目点击:position=$position comic.title=${comic.title}", logTag)
        val modId = mRank.modId.toString()
        val nextPage = ComicDetailFragment::class.java
        val pageTracker = SessionMonitor.getInstance().pageEditor2(fragmentID).setModeId(modId)
        pageTracker.setContent(true)

        EventBuilder.event("OnClick")
            .addParam("page_id", "RankingPage")
            .addParam("data_type", "content")
            .addParam("mod_id", modId)
            .addParam("item_type", "comic")
            .addParam("item_id", comic.id.toString())
            .addParam("item_seq", (position + 1).toString()).addParam("session_id", modId)
            .send()

        val args = Bundle()
        // The detail fragment receives a ComicCard built from the clicked comic under the "_item"
        // key.
        args.putParcelable("_item", ComicCard.fromComic(comic))
        com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(context, nextPage, args)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            mRank = bundle.getParcelable("rank")!!
        }
    }

    override fun getLayoutResource(): Int = R.layout.rank_tab_layout

    override fun initView(savedInstanceState: Bundle?) {
        initRv()
        initRefreshLayout()

    }

    override fun onLazyLoad() {
        // The rank id picks which ranking the view model pages.
        loadRankDataByTypeId(mRank.id)
    }

    override fun onPause() {
        super.onPause()
        AppLog.loge("===>onPause ", logTag)
        // Clearing the flags before leaving lets visible comics be reported again after the next
        // onResume.
        tryToResetComicExposeRecord()
        reportOnPageEvent()
    }

    override fun onResume() {
        super.onResume()
        AppLog.loge("===>onResume ", logTag)
        reportOnPageVisitEvent()

        // Marks the start of the timed visit. With a resume at 1000 ms and a pause at 6000 ms,
        // onPause sends du as "5000".
        mStartOnPageTime = System.currentTimeMillis()
        // Posted so visible rows are checked again after the pause reset, which sends OnView again
        // for comics still on screen.
        rv_rank_list.postOnViewEvent()
    }

    private fun reportOnPageEvent() {
        val du = (System.currentTimeMillis() - mStartOnPageTime)
        val builder = EventBuilder.event("OnPage")
            .addParam("du", du.toString())
            .addParam("page_id", "RankingPage")

        builder.addParam("mod_id", mRank.modId.toString())
            .addParam("refer", "HomePage")
            .send()

        AppLog.loge("===>OnPage事件上报", mRank.name)
    }

    private fun reportOnPageVisitEvent() {
        val builder = EventBuilder.event("OnPageVisit")
            .addParam("page_id", "RankingPage")

        builder.addParam("mod_id", mRank.modId.toString())
            .addParam("refer", "HomePage")
            .send()
    }

    private fun tryToResetComicExposeRecord() {
        // Posted to the list's message queue and skipped when there is no view. Exceptions from
        // the snapshot pass are printed and dropped.
        view?.findViewById<ExposeRecyclerView>(R.id.rv_rank_list)?.post {
            try {
                // snapshot covers the items loaded so far, and the safe call skips null
                // placeholders.
                mRankListAdapter.snapshot().forEach {
                    it?.isExposed = false
                }
                AppLog.loge("===>重置Comic曝光记录", logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(rank: Rank): RanksHTabFragment {
            val args = Bundle()
            args.putParcelable("rank", rank)
            return RanksHTabFragment().apply {
                arguments = args
            }
        }
    }
}
