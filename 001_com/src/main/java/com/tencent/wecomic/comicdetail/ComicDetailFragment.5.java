package com.tencent.wecomic.comicdetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.popup.preview.ComicPreviewPopup;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.RequestTag;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {
    private ArrayList<CommentItem> comments;
    private boolean hasMoreComments = false;
    private int commentPage;
    private int clickedReviewPosition = Integer.MIN_VALUE;
    private boolean loadUsingCdn;
    private ComicCard comicInfo;
    private int selectedIndex;
    private int[] viewLocation;
    private int displayMode = 2;

    private boolean isFirstLoad = true;
    private void loadComments(final boolean refresh) {
        if (mBaseActivity == null) {
            return;
        }
        // Cached comments are reused unless a refresh is asked for. A refresh always refetches,
        // even when data exist.
        if (comments != null && !refresh) {
            // data are loaded, use directly
            return;
        }

        // The tag includes this fragment's identity hash, so two detail pages on the back stack
        // each get their own loader, while repeated calls from one page find the same tag and are
        // skipped until that task's fragment is removed.
        final String tag = "BTF_CD_loadComments#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return; // loading is not complete
        }

        // The page is reset to 1 before the task starts, and the request below always asks for
        // page 1. A refresh therefore restarts paging rather than continuing from a later page.
        commentPage = 1;
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                int i;
                final CommentsResult result = new CommentsResult();

                // load hottest comments
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Comment/getList/hottest/comic_id/" + comicInfo.comicId + "/chapter_id/0/page/" + 1);
                builder.setHeaders(CommonHeaders.getInstance());
                builder.putAttribute("_id", 15);
                // The refresh flag picks the cache policy. A refresh bypasses cached responses,
                // and a first load may be served from cache, which result.fromCache then reports.
                if (refresh) {
                    builder.setCachePolicy(RequestTag.REFRESH);
                } else {
                    builder.setCachePolicy(RequestTag.CACHE);
                }

                final HttpCall call = builder.build();
                final ResponseParser parser = new ResponseParser(call.execute2());
                result.fromCache = parser.isFromCache();
                final Object obj = parser.parse();
                CommentListResponse rsp = null;
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (doLogsMatter()) {
                        logI("Resp(v1/Comment/getList/hottest), from cache = " + parser.isFromCache());
                    }
                    rsp = ServerResponse.fromJson2(json, CommentListResponse.class);
                    // Only an errorCode of 2 counts as a usable reply. Any other code, or JSON
                    // that fails to parse, is treated the same as no reply, so the result keeps
                    // hasChanged false.
                    if (rsp == null || rsp.errorCode != 2) {
                        rsp = null;
                    }
                }

                if (rsp != null) {
                    ArrayList<CommentItem> list = new ArrayList<>();
                    final int count = rsp.comments.size();
                    // An empty list is still a real change. Returning here with an empty list and
                    // hasChanged true lets the caller clear stale comments, and it also skips the
                    // like-state request, which would carry an empty id list.
                    if (count == 0) {
                        result.hasChanged = true;
                        result.comments = list;
                        return result;
                    }

                    // Without a signed-in user there is no per-user like state to fetch. Every
                    // comment then gets a default state of 1, built the same way as the fallback
                    // used when the server omits an id.
                    UserProfile profile = WeComicsApp.getInstance().getCurrentUser();
                    if (profile == null) {
                        for (i = 0; i < count; i++) {
                            CommentItem item = new CommentItem();
                            item.comment = rsp.comments.get(i);
                            item.likeState = new LikeStateResponse2.LikeState();
                            item.likeState.commentId = item.comment.commentId;
                            item.likeState.state = 1;
                            list.add(item);
                        }

                        result.hasChanged = true;
                        result.comments = list;
                        return result;
                    }

                    builder = new RequestBuilder();
                    builder.setMethod("POST");
                    builder.setUrl("v1/Comment/likeList");
                    builder.setHeaders(CommonHeaders.getInstance());
                    JSONArray index = new JSONArray();
                    // The ids are sent as one JSON array string, such as "[11,42]", under
                    // comment_id_list, so one POST covers the whole page.
                    for (i = 0; i < count; i++) {
                        index.put(rsp.comments.get(i).commentId);
                    }
                    HashMap<String, Object> params3 = new HashMap<>();
                    params3.put("comment_id_list", index.toString());
                    builder.setParams(params3);
                    builder.putAttribute("_id", 16);
                    final HttpCall likeState = builder.build();
                    final Object obj3 = new ResponseParser(likeState.execute2()).parse();
                    if (obj3 instanceof String) {
                        String likeJson = (String) obj3;
                        if (doLogsMatter()) {
                            logI("Resp(v1/Comment/likeList) = " + likeJson);
                        }
                        LikeStateResponse2 likeRsp = ServerResponse.fromJson2(likeJson, LikeStateResponse2.class);
                        // If the like-list call fails, result.comments stays null and hasChanged
                        // stays false, even though the comments themselves loaded. The caller sees
                        // no change rather than comments without like states.
                        if (likeRsp != null && likeRsp.errorCode == 2) {
                            final int cLikeState = likeRsp.likes.size();
                            for (i = 0; i < count; i++) {
                                CommentItem pt = new CommentItem();
                                pt.comment = rsp.comments.get(i);
                                boolean hasLikeState = false;
                                int k = 0;
                                // This is a linear match by commentId for each comment, so the
                                // cost is count × cLikeState. For example, 20 comments and 20
                                // states make up to 400 comparisons. If an id appears twice in the
                                // reply, the first entry wins.
                                while (k < cLikeState) {
                                    final LikeStateResponse2.LikeState l = likeRsp.likes.get(k);
                                    if (l.commentId == pt.comment.commentId) {
                                        pt.likeState = l;
                                        hasLikeState = true;
                                        break;
                                    }
                                    k++;
                                }

                                // A comment the server returned no state for gets state 1, so
                                // every CommentItem leaves here with a non-null likeState.
                                if (!hasLikeState) {
                                    pt.likeState = new LikeStateResponse2.LikeState();
                                    pt.likeState.commentId = pt.comment.commentId;
                                    pt.likeState.state = 1;
                                }

                                list.add(pt);
                            }

                            result.hasChanged = true;
                            result.comments = list;
                        }
                    }
                }

                return result;
            }
        });
        // The trailing integer differs for each loader (5 here, 2, 1 and 6 elsewhere), and the
        // same number is given for every call of that loader. It is how results from the shared
        // task mechanism are told apart, so each loader must keep its own value.
        btf.execBackgroundTask3(this, tag, 5);
    }
    private void loadCommentRecommendations(final boolean refresh) {
        if (mBaseActivity == null) {
            return;
        }
        // This follows the same reuse rule as loadComments: existing recommendations are kept
        // unless refresh is true.
        if (commentRecommendedComics != null && !refresh) {
            // data are loaded, use directly
            return;
        }

        final String tag = "BTF_CD_loadCommentRecommendations#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        // The tag lookup stops a second request while the first one's task fragment is still
        // attached.
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return; // loading is not complete
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comment/getComicRecommend/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                if (refresh) {
                    builder.setCachePolicy(RequestTag.REFRESH);
                } else {
                    builder.setCachePolicy(RequestTag.CACHE);
                }

                final HttpCall call = builder.build();
                final ResponseParser parser = new ResponseParser(call.execute2());
                // result.fromCache is captured before parse(), so it reflects where the response
                // came from whatever the parse outcome.
                final ComicTabState result = new ComicTabState();
                result.fromCache = parser.isFromCache();
                final Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (doLogsMatter()) {
                        logI("Resp(v2/Comment/getComicRecommend), from cache = " + result.fromCache);
                    }
                    ComicListResponse2 rsp = ServerResponse.fromJson2(json, ComicListResponse2.class);
                    // Only errorCode 2 fills result.comics. Otherwise hasChanged stays false and
                    // only fromCache is meaningful.
                    if (rsp != null && rsp.errorCode == 2) {
                        result.hasChanged = true;
                        result.comics = rsp;
                    }
                }

                return result;
            }
        });
        btf.execBackgroundTask3(this, tag, 2);
    }

    private boolean descExpanded;

    private static class ComicTabState {
        boolean hasChanged;
        boolean fromCache;
        ComicListResponse2 comics;
    }

    private static class CommentLikeState {
        boolean hasChanged;
        long commentId;
        boolean liked;
    }

    private static class CommentItem {
        boolean expanded;
        CommentListResponse.Comment comment;
        LikeStateResponse2.LikeState likeState;
    }

    private static class CommentsResult {
        boolean hasChanged;
        boolean fromCache;
        ArrayList<CommentItem> comments;
    }

    private String formatCountDown(final long duration) {
        int[] arr = AppUtils.splitDuration(duration);
        String timeStr;
        // When the day part is zero, the shorter format without days is used. For example, a split
        // of {0,5,3,9} shows only the hours, minutes and seconds.
        if (arr[0] == 0) {
            timeStr = getStringSafe(R.string.fmt_time_count_down, arr[1], arr[2], arr[3]);
        } else {
            timeStr = getStringSafe(R.string.fmt_time_count_down_with_days, arr[0], arr[1], arr[2], arr[3]);
        }

        return timeStr;
    }

    private ArrayList<Long> purchasedChapterIds;
    private boolean chapterRecommendExposed;
    private int fromMode;
    private boolean chaptersUpdated;
    private ComicListResponse2.ComicInfo comicItem;
    private ArrayList<ChapterListResponse.Chapter> chapterItems;
    private ArrayList<ComicListResponse2.ComicInfo> recommendedComics;
    private ArrayList<ComicListResponse2.ComicInfo> commentRecommendedComics;
    private ImageView favoriteIcon;
    private boolean isFavorited;
    private UserComicInfoResponse chapterDetail;
    private boolean chapterOpened;

    /**
     * This loads the comic recommendations list. It is separate from the comment-area
     * recommendations loaded by loadCommentRecommendations, and it fills its own field.
     */
    private void loadComicRecommendations(final boolean refresh) {
        if (mBaseActivity == null) {
            return;
        }
        if (recommendedComics != null && !refresh) {
            // data are loaded, use directly
            return;
        }

        final String tag = "BTF_CD_loadComicRecommendations#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return; // loading is not complete
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comic/getComicRecommend/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                builder.putAttribute("_id", 30);
                if (refresh) {
                    builder.setCachePolicy(RequestTag.REFRESH);
                } else {
                    builder.setCachePolicy(RequestTag.CACHE);
                }

                final HttpCall call = builder.build();
                final ResponseParser parser = new ResponseParser(call.execute2());
                final ComicTabState result = new ComicTabState();
                result.fromCache = parser.isFromCache();
                final Object obj = parser.parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (doLogsMatter()) {
                        logI("Resp(v2/Comic/getComicRecommend), from cache = " + parser.isFromCache());
                    }
                    ComicListResponse2 rsp = ServerResponse.fromJson2(json, ComicListResponse2.class);
                    if (rsp != null && rsp.errorCode == 2) {
                        result.hasChanged = true;
                        result.comics = rsp;
                    }
                }

                return result;
            }
        });
        btf.execBackgroundTask3(this, tag, 1);
    }

    private void openPreviewPopup(Bundle arguments) {
        BaseFragment.FragmentLauncher fl2 = new BaseFragment.FragmentLauncher(this);
        fl2.setFragmentClass(ComicPreviewPopup.class);
        fl2.setTag("ComicPreviewPopup");
        fl2.setArguments(arguments);
        fl2.setEnterTransition(null);
        fl2.setExitTransition(null);
        fl2.setCover(false);
        fl2.setReplace(false);
        // The popup is added synchronously, without replacing this fragment or joining the back
        // stack, so it is on screen once build returns.
        fl2.setCommitNow(true);
        fl2.setAddToBackStack(false);
        fl2.build();
    }

    private TextView titleText;
    private TextView subtitleText;
    private TextView lastUpdateText;

    private void likeComment(final long commentId, final boolean like) {
        // Signed-out users are sent to login instead of sending a request. No like state changes
        // locally in that case.
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            launchActivityWithFragment(LoginFragment.class);
            return;
        }

        if (!AppUtils.isNetworkUnavailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }

        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                final CommentLikeState state = new CommentLikeState();
                state.commentId = commentId;
                state.liked = like;

                RequestBuilder builder = new RequestBuilder();
                if (like) {
                    builder.setUrl("v1/Comment/like/add");
                } else {
                    builder.setUrl("v1/Comment/like/del");
                }
                builder.setMethod("POST");
                HashMap<String, Object> params = new HashMap<>();
                params.put("comment_id", commentId);
                builder.setParams(params);
                builder.setHeaders(CommonHeaders.getInstance());

                final HttpCall call = builder.build();
                final Object obj = new ResponseParser(call.execute2()).parse();
                if (obj instanceof String) {
                    String json = (String) obj;
                    if (like) {
                        if (doLogsMatter()) {
                            logI("Resp(v1/Comment/like/add) = " + json);
                        }
                    } else {
                        if (doLogsMatter()) {
                            logI("Resp(v1/Comment/like/del) = " + json);
                        }
                    }
                    ServerResponse rsp = ServerResponse.fromJson2(json, ServerResponse.class);
                    // Tracking and hasChanged happen only when the server accepts the change. A
                    // failed call returns a state with liked set but hasChanged false, so the
                    // caller can ignore it.
                    if (rsp != null && rsp.errorCode == 2) {
                        HashMap<String, String> attrs = new HashMap<>();
                        attrs.put("page_id", getPageName());
                        attrs.put("mod_id", "10030003");
                        attrs.put("mod_name", "comments");
                        if (like) {
                            attrs.put("button_id", "comment_like");
                        } else {
                            attrs.put("button_id", "comment_unlike");
                        }
                        attrs.put("item_type", "comment");
                        attrs.put("item_id", String.valueOf(commentId));
                        attrs.put("context_type", "comic");
                        attrs.put("context_id", String.valueOf(comicInfo.comicId));
                        if (like) {
                            BeaconWrapper.trackEventWithParams("OnCommentLike", attrs);
                        } else {
                            BeaconWrapper.trackEventWithParams("UnCommentLike", attrs);
                        }

                        state.hasChanged = true;
                    }
                }
                return state;
            }
        });
        // The tag is null, so overlapping like or unlike calls are not de-duplicated. Each tap
        // starts its own task, and results can arrive in any order.
        btf.execBackgroundTask3(this, null, 6);
    }

    private void openChapter(final long chapterId, final int chapterNumber) {
        // In fromMode 1 this screen closes and the chapter choice is passed on as an event instead
        // of starting a reader. The chapterOpened flag below is still set.
        if (fromMode == 1) {
            finishActivityWithNoDelay();
            WeComicsApp.getInstance().getNetClient().sendEvent(360,
                    chapterId, chapterNumber);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("_item", comicItem);
            bundle.putBoolean("_item_updated", chaptersUpdated);
            // chapterItems must be non-null here, because size() is called without a check. Each
            // chapter is converted to a Parcelable so the whole list fits in the intent extras.
            final int cChapters = chapterItems.size();
            ArrayList<Parcelable> ps = new ArrayList<>(cChapters);
            for (int i = 0; i < cChapters; i++) {
                ps.add(ComicInfo.fromChapter(chapterItems.get(i)));
            }
            bundle.putParcelableArrayList("_chapters", ps);
            bundle.putSerializable("_purchased_chapters", purchasedChapterIds);

            bundle.putLong("_chapter_id", chapterId);
            bundle.putInt("_chapter_number", chapterNumber);
            bundle.putBoolean("_added_to_fav", isFavorited);

            // The server-side reading position is added only when both the detail and its
            // readHistory exist. Otherwise those two keys are absent from the bundle.
            if (chapterDetail != null && chapterDetail.readHistory != null) {
                bundle.putLong("_server_chp_id", chapterDetail.readHistory.chapterId);
                bundle.putInt("_server_chp_number", chapterDetail.readHistory.chapterNumber);
            }

            Intent intent = new Intent(mBaseActivity, ComicsPreviewActivity.class);
            intent.putExtras(bundle);
            mBaseActivity.startActivity(intent);
        }

        chapterOpened = true;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "ComicDetailsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_comics_details_1_6;
    }

    @Override
    public String getPageName() {
        return "ComicDetailPage";
    }

    @Override
    protected String getUsageLogsRelatedPageName() {
        return "ComicDetailPage";
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.BaseViewHolder2> implements View.OnClickListener {
        private int viewType;
        private int itemCount;

        private int pendingIndex;

        private void refreshItem(final int position) {
            computeViewTypes(position, false);
        }

        @Override
        public int getItemCount() {
            // MAX_VALUE is passed as a position that no real row can have, so computeViewTypes
            // updates itemCount without picking a row type.
            refreshItem(Integer.MAX_VALUE);
            return itemCount;
        }

        @Override
        public int getItemViewType(final int position) {
            // The view type is computed on demand for each position and kept in the shared
            // viewType field, so the value is only valid right after this call.
            refreshItem(position);
            return viewType;
        }

        private class BaseViewHolder2 extends RecyclerView.ViewHolder {
            BaseViewHolder2(View itemView) {
                super(itemView);
            }

            void bind(final int position) {
            }
        }
    }

    /**
     * This keeps its child placed directly below the cover layout, re-laying it out whenever the
     * cover view changes.
     */
    private class CoverLayoutBehavior extends CoordinatorLayout.Behavior<View> {
        private void layoutBelowCover(CoordinatorLayout parent, View child) {
            // The child is first laid out against the parent, then moved down by the cover's
            // current bottom edge.
            parent.c(child, d.h.n.w.p(parent));
            d.h.n.w.e(child, coverLayout.getBottom());
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowCover(parent, child);
            // Returning true reports that the child's position changed, so the coordinator redraws
            // after every dependency update.
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            Log.e("NotificationBehavior", "onLayoutChild()");
            layoutBelowCover(parent, child);
            // Returning true tells CoordinatorLayout that this behavior has laid out the child
            // itself, so the default layout is skipped.
            return true;
        }
    }

    /**
     * This keeps the tab area below the description block, so expanding or collapsing the
     * description moves the tabs with it.
     */
    private class TabBehavior extends CoordinatorLayout.Behavior<View> {
        private void layoutBelowDesc(CoordinatorLayout parent, View child) {
            parent.c(child, d.h.n.w.p(parent));
            d.h.n.w.e(child, descLayout.getBottom());
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            // The tab behavior reacts only to the description layout, identified by id. Changes in
            // other sibling views do not move the tabs.
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            layoutBelowDesc(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            Log.e("TabBehavior", "onLayoutChild()");
            layoutBelowDesc(parent, child);
            return true;
        }
    }
}
