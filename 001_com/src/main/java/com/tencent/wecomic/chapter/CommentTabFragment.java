/*
 * Shows a comic's hottest comments and its recommended comics in one tab of the comic detail page,
 * loading both lazily on first display. The comic id, the bottom bar's Y position and the Comic
 * object arrive through observers on the parent fragment's ChapterViewModel. Recommendation scroll
 * exposure is bound once both the id and the Y value are non-zero. onLazyLoad starts the comment
 * fetch and the recommendation fetch independently. Each path sets its own loaded flag, then calls
 * updateScrollLock, which unlocks the nested scroll view only after both flags are set. Becoming
 * visible and resuming report module and item exposure, while pausing or hiding clears the exposed
 * ids.
 */
package com.tencent.wecomic.chapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.LazyFragment;
import com.tencent.wecomic.chapter.viewmodel.ChapterViewModel;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.detail.bean.Comment;
import com.tencent.wecomic.detail.bean.CommentLike;
import com.tencent.wecomic.detail.view.CommentListView;
import com.tencent.wecomic.detail.view.MyNestedScrollView;
import com.tencent.wecomic.detail.view.RecommendedLayout;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.log.AppLog;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.ViewIds;

import app.config.Logger;
import app.net.http.client.Http;
import app.net.http.client.HttpCallback;
import app.net.http.client.HttpRequest;
import app.net.http.client.HttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * 漫画详情页中的评论
 */
public final class CommentTabFragment extends LazyFragment {

    /**
     * 漫画ID
     */
    private  long comicId;
    /**
     * Null means no fetch has stored a result yet; loadComments reuses a non-null list instead of
     * going to the network, and an empty list keeps the loading state.
     */
    private  List<Comment> comments;
    private  Comic comic;
    /**
     * Cache for loadRecommendComics: a non-empty list is shown directly, while null or empty
     * triggers a request.
     */
    private  List<Comic> recommendedComics;

    /**
     * Both flags are also set on failure paths, so the scroll lock is released whether or not
     * loading succeeded.
     */
    private  boolean commentsLoaded;
    private  boolean recommendLoaded;

    /**
     * 父Fragment的ViewModel，提供漫画ID、漫画信息、底部bar的Y坐标
     */
    private ChapterViewModel parentViewModel;

    /**
     * Stays 0 until the parent posts a value, and loadRecommended skips binding while it is 0.
     */
    private int bottomLayoutY;

    /**
     * Lets onResume skip exposure reporting on the first resume.
     */
    private boolean firstResume = true;
    private boolean wasVisible;


    @Override
    protected void onFindViews(View views) {
        // Registers item types on the comment list and the recommended layout, then wires the "see
        // all" button.
        super.onFindViews(views);
        ((CommentListView)_$_findCachedViewById(ViewIds.rv_detail_comment_list)).registerItemTypes(this, "comment list");
        ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).registerItemType(this, "recomment list");
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.tv_detail_comment_see_all)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The click is tracked before the comic null check below, so it is reported even
                // when no navigation happens; both item_id and context_id carry the comic id.
                HashMap<String, String> map = new HashMap<>();
                map.put("page_id", "ComicDetailPage");
                map.put("mod_id", "10030003");
                map.put("mod_name", "comments");
                map.put("button_id", "comment_more");
                map.put("item_type", "comic");
                map.put("item_id", String.valueOf(CommentTabFragment.this.comicId));
                map.put("context_type", "comic");
                map.put("context_id", String.valueOf(CommentTabFragment.this.comicId));
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                Bundle bundle = new Bundle();
                // comic is only set by the parent ViewModel observer; a click before it arrives
                // does not open the comment list.
                Comic comic = CommentTabFragment.this.comic;
                if (comic == null) {
                    return;
                }
                // Uses the id from the observed Comic object rather than the comicId field.
                bundle.putLong("_comics_id", comic.id);
                FragmentLauncher.startFragmentWithArgs(CommentTabFragment.this.getHostActivity(), CommentsFragment.class, bundle);
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.detail_comment_page_layout;
    }

    @Override
    protected void onLazyLoad() {
        AppLog.logError("===>onLazyLoad ", "CommentTabFragment");
        // Both loads use whatever comicId holds at this moment, which is still 0 if the id
        // observer has not delivered yet.
        loadComments(comicId);
        loadRecommendComics(comicId);
    }

    @Override
    public void onPause() {
        // The lookup returns null once the view is gone, so the guard avoids a cast on a missing
        // view; clearing exposed ids lets the items be reported again later.
        if (_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)!= null) {
            ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).clearExposedIds();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logError("===>onResume ", "CommentTabFragment");

        // Skips the first resume; later resumes also need wasVisible to be true before reporting.
        if (!firstResume && wasVisible) {
            // The last argument is true when the scroll view cannot scroll further down, that is,
            // when it sits at the bottom.
            if (_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)!= null) {
                ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).reportVisibleItems(comicId, bottomLayoutY ,
                        "10030006", "comments",!((MyNestedScrollView)_$_findCachedViewById(ViewIds.nsv_root_layout)).canScrollVertically(1));
            }
        }
        firstResume = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoping the provider to the parent fragment gives this tab the same ChapterViewModel
        // instance that the parent fills.
        ViewModel viewModel = (new ViewModelProvider(requireParentFragment())).get(ChapterViewModel.class);
        parentViewModel = (ChapterViewModel)viewModel;
        parentViewModel.getComicId().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public final void onChanged(Long t) {
                CommentTabFragment fragment = CommentTabFragment.this;
                // Each new id, like each new Y value below, retries binding, and loadRecommended
                // ignores the call until both values are non-zero, so arrival order does not
                // matter. For example, id 123 with Y 0 is skipped; when Y 1500 arrives, binding
                // happens with 123 and 1500.
                fragment.comicId = t.longValue();
                fragment.loadRecommended(fragment.comicId,fragment.bottomLayoutY);
            }
        });


        super.onViewCreated(view, savedInstanceState);
        parentViewModel.getBottomLayoutY().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public final void onChanged(Integer t) {
                CommentTabFragment fragment = CommentTabFragment.this;
                fragment.bottomLayoutY = t.intValue();
                Logger.debug("CommentTabFragment", "===>mBottomLayoutY="+bottomLayoutY);
                fragment.loadRecommended(fragment.comicId,fragment.bottomLayoutY);
            }
        });
        parentViewModel.getComic().observe(getViewLifecycleOwner(), new Observer<Comic>() {
            @Override
            public final void onChanged(Comic t) {
                Logger.debug("CommentTabFragment", "拿到Comic信息:" + t);
                // A null value is ignored, so an earlier Comic stays in place.
                if (t != null) {
                    comic = t;
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AppLog.logError("===>setUserVisibleHint isVisibleToUser="+isVisibleToUser, "CommentTabFragment");
        // On becoming visible, reports the comment and recommendation module exposure plus the
        // recommended items currently on screen; on hiding, clears the exposed ids instead.
        if (isVisibleToUser) {
            long comicId = this.comicId;
            Logger.info("CommentTabFragment", "OnPageMod 曝光");
            CommentListView.reportCommentModule(comicId);
            RecommendedLayout.reportRecommendModule(comicId, "10030006", "comments");
            // Both views are checked because the scroll view's canScrollVertically result feeds
            // the report.
            if (_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)!= null && _$_findCachedViewById(ViewIds.nsv_root_layout)!=null) {
                ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).
                        reportVisibleItems(comicId,bottomLayoutY,"10030006", "comments", !((MyNestedScrollView)_$_findCachedViewById(ViewIds.nsv_root_layout)).canScrollVertically(1));

            }
        } else if (_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)!= null) {
                ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).clearExposedIds();
        }
    }

    // 评论和推荐漫画都加载完成后才解除滚动锁定
    private void updateScrollLock() {
        // Called after each load finishes, so only the second completion unlocks; nothing here
        // locks the view again.
        if (commentsLoaded && recommendLoaded) {
            ((MyNestedScrollView)_$_findCachedViewById(ViewIds.nsv_root_layout)).scrollLocked = false;
        }
    }

    private void loadRecommended(final long comicId,int mBottomLayoutY) {
        // Zero for either value means it has not been received yet.
        if (!(comicId == 0L || mBottomLayoutY==0)) {
            ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).
                    bindScrollExposure((MyNestedScrollView)_$_findCachedViewById(ViewIds.nsv_root_layout),comicId,mBottomLayoutY,"10030006","comments");
        }
        }


    private void loadRecommendComics(final long comicId) {
        // Reusing a cached non-empty list marks recommendations loaded without a request.
        if (recommendedComics != null && !recommendedComics.isEmpty()) {
            ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).setComics(recommendedComics);
            recommendLoaded = true;
            updateScrollLock();
        } else {
            // The request is enqueued with the view's lifecycle owner, so it requires the
            // fragment's view to exist when loading starts.
            Http.get("v2/Comment/getComicRecommend/comic_id/" + comicId).enqueue(getViewLifecycleOwner(), new HttpCallback() {
                @Override
                public void onFailure(HttpResponse response) {
                    // A failed request still counts as loaded so that scrolling gets unlocked.
                    setRecommendLoaded(CommentTabFragment.this, true);
                    refreshScrollLock(CommentTabFragment.this);
                }

                @Override
                public void onSucceed(HttpResponse res) {
                    Logger.debug("CommentTabFragment",
                            "===>加载推荐漫画：res：" + res.getBody());
                    // Only a "msg" of "OK" with a non-null comic_list is parsed; the parsed list
                    // is cached even when it is null.
                    if ("OK".equals(res.getValue("msg"))) {
                        String comicListJson = res.getJsonValue(res.getValue("data"), "comic_list");
                        if (comicListJson != null) {
                            List respComicList = res.parseList(comicListJson, Comic.class);
                            setRecommendedComics(CommentTabFragment.this, respComicList);
                            if (respComicList != null) {
                                ((RecommendedLayout)_$_findCachedViewById(ViewIds.layout_detail_comment_recommended)).setComics(respComicList);
                            }
                        }
                    }
                    // Runs whatever the response content was, mirroring the failure path.
                    setRecommendLoaded(CommentTabFragment.this, true);
                    refreshScrollLock(CommentTabFragment.this);
                }
            });
        }

    }
    @SuppressLint("RestrictedApi")
    private void loadComments(final long comicId) {
        AppLog.logError("===>mComments="+comments, "CommentTabFragment");
        // Reuses a list from an earlier fetch: an empty one shows the loading state, and a
        // non-empty one fills the list and "see all".
        if (comments != null) {
            if (comments.isEmpty()) {
                ((CommentListView)_$_findCachedViewById(ViewIds.rv_detail_comment_list)).showLoading();
            } else {
                updateCommentList(comments);
            }
            commentsLoaded = true;
            updateScrollLock();
        } else {
            // The calls below use the blocking execute(), so they run on the IO executor, and
            // every UI change is posted back to the main executor.
            ArchTaskExecutor.getIOThreadExecutor().execute(new Runnable() {
                public final void run() {
                    // Requests page 1 of the hottest comments with chapter id 0.
                    HttpResponse res = Http.get("v1/Comment/getList/hottest/comic_id/" + comicId + "/chapter_id/" + 0L + "/page/" + 1).execute();
                    Logger.debug("CommentTabFragment", "===>" + res);
                    // Both the "OK" message and the response success flag are required; otherwise
                    // the failure branch shows the load-failed state.
                    if ("OK".equals(res.getValue("msg")) && res.success) {
                        List respCommentList = res.parseList(res.getJsonValue(res.getValue("data"), "comment_list"), Comment.class);

                        // Stored from the IO thread; the main-thread runnable below reads the
                        // field again instead of the local list.
                        setComments2(CommentTabFragment.this, respCommentList);
                        Logger.debug("CommentTabFragment", "===>加载评论数据 res:" + res.getBody());
                        WeComicsApp app = WeComicsApp.getInstance();
                        // Like states are fetched only for a logged-in user with at least one
                        // comment; the ids go out as a JSON array, so ids 5 and 9 become "[5,9]".
                        if (app.isLoggedIn() && respCommentList != null && !respCommentList.isEmpty()) {
                            JSONArray commentIds = new JSONArray();
                            Iterator iterator = respCommentList.iterator();

                            while(iterator.hasNext()) {
                                Comment comment = (Comment)iterator.next();
                                commentIds.put(comment.commentId);
                            }

                            HttpRequest likeRequest = Http.post("v1/Comment/likeList");
                            likeRequest.addParam("comment_id_list", commentIds.toString());
                            HttpResponse likeResponse = likeRequest.execute();
                            Logger.debug("CommentTabFragment", "===>加载评论数据 res2:" + likeResponse.getBody());
                            if ("OK".equals(likeResponse.getValue("msg"))) {

                                String likeListJson = likeResponse.getJsonValue(likeResponse.getValue("data"), "like_list");
                                List commentLikeList = likeResponse.parseList(likeListJson, CommentLike.class);
                                Logger.debug("CommentTabFragment", "===>加载评论数据：" + commentLikeList);
                                if (commentLikeList != null) {
                                    int i = 0;

                                    // Likes are matched by position: the i-th CommentLike is
                                    // assigned to the i-th comment.
                                    for(int count = commentLikeList.size(); i < count; ++i) {
                                        ((Comment)respCommentList.get(i)).like = (CommentLike)commentLikeList.get(i);
                                    }
                                }
                            }
                        }

                        ArchTaskExecutor.getMainThreadExecutor().execute(new Runnable() {
                            public final void run() {
                                // The view may be destroyed before this runs; returning here
                                // leaves the loaded flags unset.
                                if (getView() == null) {
                                    return;
                                }
                                if (CommentTabFragment.this.comments != null) {
                                    List it = CommentTabFragment.this.comments;
                                    if (!it.isEmpty()) {
                                        refreshCommentList(CommentTabFragment.this, it);
                                        setCommentsLoaded(CommentTabFragment.this, true);
                                        refreshScrollLock(CommentTabFragment.this);
                                        return;
                                    }
                                }

                                // A null or empty result shows the loading state and hides "see
                                // all".
                                CommentListView commentListView = (CommentListView)_$_findCachedViewById(ViewIds.rv_detail_comment_list);
                                if (commentListView != null) {
                                    commentListView.showLoading();
                                }
                                AppCompatTextView seeAll = (AppCompatTextView)_$_findCachedViewById(ViewIds.tv_detail_comment_see_all);
                                if (seeAll != null) {
                                    seeAll.setVisibility(View.INVISIBLE);
                                }
                                setCommentsLoaded(CommentTabFragment.this, true);
                                refreshScrollLock(CommentTabFragment.this);
                            }
                        });
                    } else {
                        // The failure path shows the load-failed state but still marks comments
                        // loaded to release the scroll lock.
                        ArchTaskExecutor.getMainThreadExecutor().execute(new Runnable() {
                            public final void run() {
                                if (getView() == null) {
                                    return;
                                }
                                CommentListView commentListView = (CommentListView)_$_findCachedViewById(ViewIds.rv_detail_comment_list);
                                if (commentListView != null) {
                                    commentListView.showLoadFailed();
                                }
                                setCommentsLoaded(CommentTabFragment.this, true);
                                refreshScrollLock(CommentTabFragment.this);
                            }
                        });
                    }
                }
            });
        }
    }

    private void updateCommentList(List<Comment> comments) {
        // "See all" shows only for more than two comments: 3 makes it visible, while 2 leaves it
        // invisible.
        if (comments.size() > 2) {
            AppCompatTextView seeAll = (AppCompatTextView)_$_findCachedViewById(ViewIds.tv_detail_comment_see_all);
            seeAll.setVisibility(View.VISIBLE);
        } else {
            AppCompatTextView seeAll = (AppCompatTextView)_$_findCachedViewById(ViewIds.tv_detail_comment_see_all);
            seeAll.setVisibility(View.INVISIBLE);
        }

        ((CommentListView)_$_findCachedViewById(ViewIds.rv_detail_comment_list)).setComments(comments);
    }

    private HashMap viewCache;

    /**
     * Caches view lookups by id and returns null while the fragment has no view; a lookup that
     * finds nothing stores null, so it is looked up again next time.
     */
    public View _$_findCachedViewById(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View vLid = (View) viewCache.get(viewId);

        if (vLid == null) {
            View view = getView();
            if (view == null) {
                return null;
            }

            vLid = view.findViewById(viewId);
            viewCache.put(viewId, vLid);

        }

        return vLid;

    }

    public void _$_clearFindViewByIdCache() {
        if (viewCache != null) viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache with the view stops a later view from receiving stale references.
        _$_clearFindViewByIdCache();
    }

    /**
     * Static accessors and forwards that take the fragment as their first argument; the inner
     * callbacks above call several of them.
     */
    public static final int getBottomLayoutY(CommentTabFragment $this) {
        return $this.bottomLayoutY;
    }

    public static final Comic getComic(CommentTabFragment $this) {
        return $this.comic;
    }

    public static final List getComments(CommentTabFragment $this) {
        return $this.comments;
    }

    public static final long getComicId(CommentTabFragment $this) {
        return $this.comicId;
    }

    public static final void setBottomLayoutY(CommentTabFragment $this, int value) {
        $this.bottomLayoutY = value;
    }

    public static final void setComic(CommentTabFragment $this, Comic value) {
        $this.comic = value;
    }

    public static final void setComments2(CommentTabFragment $this, List value) {
        $this.comments = value;
    }

    public static final void setComicId(CommentTabFragment $this, long value) {
        $this.comicId = value;
    }

    public static final void refreshCommentList(CommentTabFragment $this, List comments) {
        $this.updateCommentList(comments);
    }

    public static final void refreshScrollLock(CommentTabFragment $this) {
        $this.updateScrollLock();
    }

    public static final void refreshRecommendedExposure(CommentTabFragment $this, long comicId, int bottomLayoutY) {
        $this.loadRecommended(comicId, bottomLayoutY);
    }

    public static final void setCommentsLoaded(CommentTabFragment $this, boolean value) {
        $this.commentsLoaded = value;
    }

    public static final void setRecommendLoaded(CommentTabFragment $this, boolean value) {
        $this.recommendLoaded = value;
    }

    public static final void setRecommendedComics(CommentTabFragment $this, List value) {
        $this.recommendedComics = value;
    }

    static {
        new CommentTabFragment.Companion();
    }

    /**
     * Has no members, and its only constructor is private.
     */
    public static final class Companion {

        private Companion() {
        }

    }
}
