/*
 * Shows one comic's chapter list and its recommended comics, fed by LiveData from the
 * ChapterViewModel of the parent fragment. onFindViews binds the list view and sets up the tip,
 * the sort button and the top button. onViewCreated then subscribes observers that copy each value
 * into fields. When the chapter list arrives, it is indexed by seqNo and by id, and later
 * purchase, read-history and like events change those same Chapter objects in place. Purchase
 * flags are applied from both the chapter and the purchase observers, so they take effect
 * whichever value arrives last.
 */
package com.tencent.wecomic.chapter

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.ArrayMap
import android.util.SparseArray
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.tencent.wecomic.R
import com.tencent.wecomic.WeComicsApp
import com.tencent.wecomic.base.BaseFragment
import com.tencent.wecomic.base.ConfirmDialogFragment
import com.tencent.wecomic.chapter.report.Analytics
import com.tencent.wecomic.chapter.viewmodel.ChapterViewModel
import com.tencent.wecomic.detail.bean.Chapter
import com.tencent.wecomic.detail.bean.Comic
import com.tencent.wecomic.detail.view.ChapterListView
import com.tencent.wecomic.detail.view.RecommendedLayout
import com.tencent.wecomic.log.AppLog
import app.config.IoUtils
import app.config.Logger
import app.net.http.client.Http as Request
import app.net.http.client.HttpCallback as ResponseCallback
import app.net.http.client.HttpResponse as Response
import kotlinx.android.synthetic.main.detail_charpter_page_layout.*

class ChapterTabFragment : BaseFragment() {
    private var chapterListView: ChapterListView? = null

    private var comicId = 0L

    private var userComicInfo: Comic.ComicUserState? = null

    private var bottomLayoutY = 0

    // Index by seqNo, used to find the chapter that was last read before the read history changed;
    // it is rebuilt on every chapter list emission.
    private var chapterBySeqNo: SparseArray<Chapter>? = null

    // Index by chapterId, used to apply purchase flags and like count changes.
    private var chaptersById: ArrayMap<Long, Chapter>? = null

    private var purchasedChapterIds: ArrayList<Long>? = null

    // Same list object that chaptersData emitted, handed to the list view as it is.
    private var chapterList: MutableList<Chapter>? = null

    private var chaptersLoaded = false

    // Seq number of the last read chapter, taken from the comic first and then from
    // readHistoryData.
    private var lastReaderSeqNo = 0

    private var pendingRefresh = false

    private var listLoaded = false

    // Cache of recommended comics; while it is non-empty, a new comic id reuses it instead of
    // making a request.
    private var recommendedComics: MutableList<Comic>? = null

    private var comic: Comic? = null

    private var recommendLoaded = false

    // Scoped to the parent fragment, so this fragment sees whatever the parent posts into that
    // ViewModel.
    private lateinit var mParentVM: ChapterViewModel

    override val layoutResource: Int
        get() = R.layout.detail_charpter_page_layout

    // The collections are emptied when the fragment is destroyed, not just its view. The list that
    // was received through chaptersData is only dropped, since it is shared.
    override fun onDestroy() {
        super.onDestroy()
        Logger.d(TAG_DETAIL_CHAPTER, "===>onDestroy")
        chapterBySeqNo?.clear()
        chaptersById?.clear()
        purchasedChapterIds?.clear()
        chapterList = null
        recommendedComics?.clear()
    }

    override fun onFindViews(view: View) {
        super.onFindViews(view)
        // Must run first, because setupChapterListView and the top button act on chapterListView.
        bindViews(view)
        setupFastPassTip()
        setupSortButton()
        setupChapterListView()
        initRootScroll()
        top_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                chapterListView?.notifyListChanged()
                // Scrolls the root scroll view back to the top and then hides the button.
                nsv_root_layout.scrollTo(0, 0)
                top_button?.hideWithAnimation()
                Analytics.reportTopClick(
                    comic?.id.toString(), comic?.id.toString()
                )
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireParentFragment throws if this fragment is not nested in another fragment.
        mParentVM = ViewModelProvider(requireParentFragment()).get(ChapterViewModel::class.java)
        mParentVM.comicIdData().observe(viewLifecycleOwner, object : Observer<Long> {
            override fun onChanged(it: Long) {
                // Each comic id also starts (or re-applies) the recommended comics load.
                comicId = it
                loadRecommendedComics(it)
            }
        })
        mParentVM.bottomLayoutYData().observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(it: Int) {
                bottomLayoutY = it
                Logger.d(TAG_DETAIL_CHAPTER, "===>mBottomLayoutY=$bottomLayoutY")
            }
        })
        mParentVM.comicData().observe(viewLifecycleOwner, object : Observer<Comic?> {
            override fun onChanged(it: Comic?) {
                comic = it
            }
        })
        mParentVM.chaptersData().observe(viewLifecycleOwner, object : Observer<List<Chapter>?> {
            override fun onChanged(it: List<Chapter>?) {
                chapterList = it as MutableList<Chapter>?
                Logger.d(TAG_DETAIL_CHAPTER, "拿到用户相关章节Item：$it")
                // A null list, or no comic yet, shows retry; an empty list shows loading instead.
                // Both hide the sort button.
                if (it == null || comic == null) {
                    chapterListView?.showRetry()
                    btn_sort.visibility = View.INVISIBLE
                    listLoaded = true
                    return
                }
                if (it.isEmpty()) {
                    chapterListView?.showLoading()
                    btn_sort.visibility = View.INVISIBLE
                    listLoaded = true
                    return
                }
                // New maps sized to the list replace any earlier ones. If a seqNo or id repeats,
                // the later chapter overwrites the earlier one.
                chapterBySeqNo = SparseArray(it.size)
                chaptersById = ArrayMap(it.size)
                var fastPassChapters = 0
                var i = 0
                val n = it.size
                while (i < n) {
                    val chapter = it[i]
                    chapter.pendingState = i
                    chapter.startTime = comic!!.nowTime
                    // Only the chapter whose id equals latedChapterId is locked. For example, ids
                    // 10, 11, 12 with latedChapterId 12 give pendingState 0, 1, 2 and lock only
                    // the third.
                    chapter.isLocked = chapter.chapterId == comic!!.latedChapterId
                    chapterBySeqNo?.put(chapter.seqNo, chapter)
                    chaptersById?.put(chapter.chapterId, chapter)
                    if (chapter.isFastPassState) {
                        fastPassChapters++
                    }
                    i++
                }
                listLoaded = true
                // Applies purchased ids that arrived before the chapter list.
                markPurchasedChapters()
                lastReaderSeqNo = comic?.lastReadedSeqNo ?: 0
                updateChapterList()
                context?.let {
                    // The tip changes only when at least one chapter is in fast-pass state, e.g. 4
                    // chapters give the formatted count 4. Otherwise it keeps its earlier state.
                    if (fastPassChapters > 0) {
                        val icon = ContextCompat.getDrawable(it, R.drawable.ic_help)
                        icon!!.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                        tv_detail_chapter_tip.setCompoundDrawables(null, null, icon, null)
                        tv_detail_chapter_tip.text =
                            it.getString(R.string.fmt_fast_pass_chp_count, fastPassChapters)
                        tv_detail_chapter_tip.setTextColor(
                            ContextCompat.getColor(it, R.color.app_main_text_color_grey)
                        )
                        tv_detail_chapter_tip.visibility = View.VISIBLE
                    }
                }
            }
        })
        mParentVM.userComicInfoData().observe(viewLifecycleOwner, object : Observer<Comic.ComicUserState?> {
            override fun onChanged(it: Comic.ComicUserState?) {
                AppLog.logError("===>与账号相关的用户漫画信息:$it", TAG_DETAIL_CHAPTER)
                userComicInfo = it
            }
        })
        // When true, replaces the tip with a left clock icon and red text. Whichever of this and
        // the fast-pass tip is set last is the one shown.
        mParentVM.allUnlockedData().observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                Logger.d(TAG_DETAIL_CHAPTER, "章节是否全部解锁：$it")
                // A null value throws here.
                if (it!!) {
                    context?.let {
                        val icon = ContextCompat.getDrawable(it, R.drawable.ic_time) as Drawable
                        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                        tv_detail_chapter_tip.setCompoundDrawables(icon, null, null, null)
                        tv_detail_chapter_tip.setText(R.string.chapters_tmp_all_unlocked)
                        tv_detail_chapter_tip.setTextColor(
                            ContextCompat.getColor(it, R.color.app_main_text_color_red)
                        )
                        tv_detail_chapter_tip.visibility = View.VISIBLE
                    }
                }
            }
        })
        mParentVM.purchasedChapterIdsData().observe(viewLifecycleOwner, object : Observer<ArrayList<Long>?> {
            override fun onChanged(it: ArrayList<Long>?) {
                Logger.d(TAG_DETAIL_CHAPTER, "拿到已购买章节ID：${it?.size}")
                purchasedChapterIds = it
                // Applies purchase flags to chapters already indexed. If no chapters have arrived
                // yet, the call returns and the chapter observer applies them later.
                markPurchasedChapters()
            }
        })
        mParentVM.readHistoryData().observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(seq: Int?) {
                // History changes are ignored until the comic has arrived.
                if (comic == null) {
                    return
                }
                Logger.d(TAG_DETAIL_CHAPTER, "阅读历史改变:seq:$seq,")
                chaptersLoaded = true
                val oldSeqNo = lastReaderSeqNo
                // If lastReaderSeqNo was 5 and seq is 7, chapter 5 gets readState MARK_READ and
                // the list view is told 7. With no index or no match, nothing is marked.
                val oldChapter: Chapter? = chapterBySeqNo?.get(oldSeqNo)
                lastReaderSeqNo = seq!!
                if (oldChapter != null) {
                    oldChapter.readState = MARK_READ
                }
                updateChapterList()

                listLoaded = true
            }
        })
        mParentVM.likeChangeData().observe(viewLifecycleOwner, object : Observer<Array<Any?>?> {
            override fun onChanged(it: Array<Any?>?) {
                Logger.d(TAG_DETAIL_CHAPTER, "点赞数改变")
                var chapter: Chapter? = null
                // Index 1 of the payload holds the chapter id and index 2 holds whether it was a
                // like; index 0 is not read.
                val chapterId = it!![1] as Long
                val thumbsUp = it[2] as Boolean
                chaptersById?.let {
                    chapter = if (it.containsKey(chapterId)) it[chapterId] else null
                }
                if (chapter != null) {
                    // The count never drops below zero: an unlike at 0 leaves it at 0. The list
                    // view is not told to redraw here.
                    if (thumbsUp) {
                        chapter!!.goodCount += 1
                    } else if (chapter!!.goodCount > 0) {
                        chapter!!.goodCount -= 1
                    } else {
                        chapter!!.goodCount = 0
                    }
                }
            }
        })
        mParentVM.pendingRefreshData().observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                pendingRefresh = it!!
            }
        })
    }

    private fun setupFastPassTip() {
        tv_detail_chapter_tip.visibility = View.INVISIBLE
        tv_detail_chapter_tip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val assetManager = v.context.assets
                    // The asset name depends on the app's locale text. A missing asset or any
                    // other failure is caught and printed, and no dialog is shown.
                    val stream = assetManager.open("fast_pass_tips_" + WeComicsApp.get().localeText + ".txt")
                    val text = IoUtils.readStreamAsString(stream)
                    val dialog = ConfirmDialogFragment()
                    dialog.enableLongText()
                    dialog.setMessage(text)
                    dialog.setRightButtonText(R.string.ok)
                    dialog.show(requireFragmentManager(), null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun setupChapterListView() {
        // Registers the item types and adds a placeholder that stays until chapters are set.
        chapterListView?.registerItemTypes(this, TAG_DETAIL_CHAPTER_LIST_VIEW)
        chapterListView?.addPlaceholder()
    }

    private fun bindViews(view: View?) {
        chapterListView = view?.findViewById<ChapterListView>(R.id.rv_detail_chapter_list)
    }

    private fun loadRecommendedComics(comicId: Long) {
        // A null or empty cache falls through to a network request.
        if (recommendedComics != null && !recommendedComics!!.isEmpty()) {
            chapterListView?.setComicData(recommendedComics)
            return
        }
        // The request is bound to the view lifecycle owner.
        Request.get(GET_RECOMMEND + comicId).enqueue(viewLifecycleOwner, object : ResponseCallback {
            override fun onFailure(r: Response) {
                recommendLoaded = true
            }

            override fun onSucceed(res: Response) {
                Logger.d(TAG_DETAIL_CHAPTER, "===>加载推荐漫画：res：" + res.body())
                // Recommendations are stored only when msg is "OK" and data holds a comic_list
                // that parses. Otherwise the cache is left unchanged.
                if (RESPONSE_OK == res.get(MSG_KEY)) {
                    val dataNode = res.get(DATA_KEY)
                    val node = res.find(dataNode, "comic_list")
                    if (node != null) {
                        val list = res.parseList(node, Comic::class.java)
                        if (list != null) {
                            recommendedComics = list
                            chapterListView?.setComicData(recommendedComics)
                        }
                    }
                }
                // Set on both success and failure, whatever the response contents.
                recommendLoaded = true
            }
        })
    }

    private fun setupSortButton() {
        btn_sort.visibility = View.INVISIBLE
        btn_sort.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Toggles the order between 0 and 1 and clears the list view's chapters.
                val order = if (btn_sort.order == 0) 1 else 0
                btn_sort.order = order
                chapterListView?.clearChapters()
                var sort = "chapter_desc"
                // The reported label depends on whether the list view still has chapters after the
                // clear.
                if (chapterListView != null && chapterListView!!.hasChapters()) {
                    sort = "chapter_asc"
                }
                Analytics.reportSort(sort, comicId.toString(), comicId.toString())
            }
        })
    }

    private fun initRootScroll() {
        nsv_root_layout.scrollLocked = false
    }

    // Pushes the last read seq number and the current list to the list view, then shows the sort
    // button.
    private fun updateChapterList() {
        chapterListView?.setLastReaderSeqNo(lastReaderSeqNo)
        chapterListView?.setChapters(chapterList)
        btn_sort.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Sends the exposure reports each time the page becomes visible. comicId is still 0 if no
        // id has been received yet.
        if (isVisibleToUser) {
            Logger.i(TAG_DETAIL_CHAPTER, "OnPageMod 曝光")
            ChapterListView.reportChapterModule(comicId)
            RecommendedLayout.reportRecommendModule(comicId, GIRL_POSITION_ID_CHAPTER, "chapters")
        }
    }

    override fun onPause() {
        super.onPause()
    }

    // Needs both a non-empty id list and the id index. Ids with no matching chapter are skipped,
    // and flags are only ever set to true, never cleared.
    private fun markPurchasedChapters() {
        if ((purchasedChapterIds == null ||
                    purchasedChapterIds!!.isEmpty()) ||
            chaptersById == null
        ) {
            return
        }
        purchasedChapterIds?.let { it ->
            for (id in it) {
                val c: Chapter? = chaptersById?.get(id)
                if (c != null) {
                    c.isPurchased = true
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG_DETAIL_CHAPTER = "ChapterTabFragment"
        private const val TAG_DETAIL_CHAPTER_LIST_VIEW = "chapter list"
        /**
         * Position id passed to the recommended module exposure report.
         */
        private const val GIRL_POSITION_ID_CHAPTER = "10030004"

        // Read state given to the chapter that was the last read one before the history changed
        private const val MARK_READ = 6

        private const val RESPONSE_OK = "OK"
        private const val MSG_KEY = "msg"
        private const val DATA_KEY = "data"
        /**
         * The comic id is appended directly, giving a path ending in "comic_id/123" for id 123.
         */
        private const val GET_RECOMMEND = "v2/Comic/getComicRecommend/comic_id/"
    }
}
