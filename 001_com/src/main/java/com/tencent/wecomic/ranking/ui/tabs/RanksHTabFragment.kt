package com.tencent.wecomic.ranking.ui.tabs

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.tencent.wecomic.ComicParcelHelper
import com.tencent.wecomic.R
import com.tencent.wecomic.base.BaseFragment
import com.tencent.wecomic.comic.detail.ComicDetailPage
import com.tencent.wecomic.detail.bean.Comic
import com.tencent.wecomic.logging.util.AppLogger
import com.tencent.wecomic.navigation.ActivityNavigator
import com.tencent.wecomic.rank.item.ComicAdapterItemType
import com.tencent.wecomic.rank.item.ComicItemType
import com.tencent.wecomic.rank.item.RankComicInfoItemType
import com.tencent.wecomic.rank.viewmodel.RanksViewModel
import com.tencent.wecomic.ranking.bean.Rank
import com.tencent.wecomic.thirdparty.ReportEventBuilder
import com.tencent.wecomic.tracking.PageTracker
import common.paging.multitype.adapter.ComicAdapter
import kotlinx.android.synthetic.main.rank_tab_layout.*
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Keep
class RanksHTabFragment : BaseFragment<RanksViewModel>() {

    private lateinit var mRank: Rank
    private val mRankListAdapter = ComicAdapter(ComicDiffCallback())
    private val mRankComicInfoItemType = RankComicInfoItemType()
    private var mIsNoMoreData = false

    private var mStartOnPageTime: Long = 0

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
                // Paging appends on its own as the list scrolls; retry re-runs an append that
                // failed, so pulling up can recover from an error.
                mRankListAdapter.retry()
            }
        }
    }

    private fun initRv() {
        mRankComicInfoItemType.bind(this)

        // 适配器关联其他viewType
        mRankListAdapter.addItemType(mRankComicInfoItemType)
            .addItemType(ComicAdapterItemType())
            .addItemType(ComicItemType())

        rv_rank_list.adapter = mRankListAdapter

        rv_rank_list.onSafeReportOnViewEvent { firstVisiblePosition, lastVisiblePosition ->
            for (position in firstVisiblePosition..lastVisiblePosition) {
                // peek reads the loaded item without triggering a page load. Every visible
                // position is expected to hold a Comic.
                val comic = mRankListAdapter.peek(position) as Comic
                // The isExposed flag limits OnView to one report per item until the flags are
                // cleared in onPause. Items with id 0 are never reported.
                if (!comic.isExposed && comic.id != 0L) {
                    comic.isExposed = true
                    ReportEventBuilder.event("OnView")
                        .put("page_id", "RankingPage")
                        .put("data_type", "content")
                        .put("mod_id", mRank.modId.toString())
                        .put("item_type", "comic")
                        .put("item_id", comic.id.toString())
                        .put("item_seq", (position + 1).toString())
                        .put("session_id", mRank.modId.toString())
                        .send()
                    AppLogger.log("===>" + comic.title + " 曝光成功!", TAG)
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
                // Every item gets 16dp top, 12dp left and 16dp right, taken from dimension
                // resources so it scales with density.
                outRect.top = (resources.getDimension(R.dimen.dimen_8dp) * 2).toInt()
                outRect.left = (3 * resources.getDimension(R.dimen.dimen_4dp)).toInt()
                outRect.right = (2 * resources.getDimension(R.dimen.dimen_8dp)).toInt()
            }

        })

        // These flags record that a Loading state was seen. The NotLoading work (hiding the
        // loader, finishing the refresh or load-more) then runs once per load, not on every
        // listener callback.
        var hasRefreshLoading = false
        var hasLoading = false

        mRankListAdapter.addLoadStateListener { combinedLoadStates ->
            AppLogger.debug("===>addLoadStateListener 回调")

            // refresh
            when (combinedLoadStates.refresh) {
                is LoadState.Loading -> {
                    AppLogger.debug("===>refresh loading")
                    hasRefreshLoading = true
                    hasLoading = true
                }
                is LoadState.NotLoading -> {
                    AppLogger.debug("===>refresh NotLoading")
                    if (hasRefreshLoading) {
                        hasRefreshLoading = false
                        loading_view.visibility = View.INVISIBLE
                        finishRefresh()
                        // Exposure is checked again after a refresh because the new list may hold
                        // visible items not yet reported.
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
                    AppLogger.debug("===>append Loading")
                    hasLoading = true
                }
                is LoadState.NotLoading -> {
                    AppLogger.debug("===>append NotLoading hasLoading=$hasLoading")
                    // 无更多数据
                    if (combinedLoadStates.source.e().endOfPaginationReached) {
                        AppLogger.log("===>没有更多数据了···", TAG)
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
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest stops handling an older PagingData when a newer one arrives. The view
            // lifecycle scope ends the collection together with the view.
            mViewModel.getRankList(rankId).collectLatest {
                mRankListAdapter.submitData(it)
            }
        }
    }

    private fun onClickRankListItem(v: View, comic: Comic, position: Int) {
        AppLogger.debug("===>榜单条目点击:position=$position comic.title=${comic.title}")
        val modId = mRank.modId.toString()
        val nextPage = ComicDetailPage::class.java
        val pageTracker = PageTracker.getInstance().rootPage(fragmentID).modId(modId)
        // Tracking is recorded before the click event is sent and the detail page is opened.
        pageTracker.track(true)

        ReportEventBuilder.event("OnClick")
            .put("page_id", "RankingPage")
            .put("data_type", "content")
            .put("mod_id", modId)
            .put("item_type", "comic")
            .put("item_id", comic.id.toString())
            .put("item_seq", (position + 1).toString()).put("session_id", modId)
            .send()

        val args = Bundle()
        // The detail page receives the comic under the "_item" key as a parcelable built by
        // ComicParcelHelper.
        args.putParcelable("_item", ComicParcelHelper.toParcelable(comic))
        ActivityNavigator.open(context, nextPage, args)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            mRank = bundle.getParcelable("rank")!!
        }
    }

    override val layoutResource: Int
        get() = R.layout.rank_tab_layout

    override fun onFindViews(contentView: View) {
        initRv()
        initRefreshLayout()

    }

    override fun onLazyLoad() {
        // Data is requested only on lazy load, not when the views are found, so a tab that is
        // never shown makes no request.
        loadRankDataByTypeId(mRank.id)
    }

    override fun onPause() {
        super.onPause()
        AppLogger.log("===>onPause ", logTag)
        // Clearing exposure flags here lets items be reported as exposed again on the next visit.
        // OnPage is sent with the duration of this visit.
        tryToResetComicExposeRecord()
        reportOnPageEvent()
    }

    override fun onResume() {
        super.onResume()
        AppLogger.log("===>onResume ", logTag)
        reportOnPageVisitEvent()

        // This is the visit start time. reportOnPageEvent sends du as elapsed milliseconds: a
        // resume at 1000 and a pause at 6000 gives du 5000.
        mStartOnPageTime = System.currentTimeMillis()
        // Posted so the exposure check runs after the list has laid out its visible items.
        rv_rank_list.postOnViewEvent()
    }

    private fun reportOnPageEvent() {
        val du = (System.currentTimeMillis() - mStartOnPageTime)
        val builder = ReportEventBuilder.event("OnPage")
            .put("du", du.toString())
            .put("page_id", "RankingPage")

        builder.put("mod_id", mRank.modId.toString())
            .put("refer", "HomePage")
            .send()

        AppLogger.log("===>OnPage事件上报", mRank.name)
    }

    private fun reportOnPageVisitEvent() {
        val builder = ReportEventBuilder.event("OnPageVisit")
            .put("page_id", "RankingPage")

        builder.put("mod_id", mRank.modId.toString())
            .put("refer", "HomePage")
            .send()
    }

    private fun tryToResetComicExposeRecord() {
        // Posting to the list runs the reset on the UI thread after pending layout. If the view is
        // already gone, rv_rank_list is null and nothing is reset.
        rv_rank_list?.post {
            try {
                // snapshot() holds only the pages loaded so far; placeholders come back as null,
                // hence the null-safe assignment.
                mRankListAdapter.snapshot().forEach {
                    it?.isExposed = false
                }
                AppLogger.log("===>重置Comic曝光记录", TAG)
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
