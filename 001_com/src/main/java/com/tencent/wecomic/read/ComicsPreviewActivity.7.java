package com.tencent.wecomic.read;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.fragments.CommentRepliesFragment;
import com.tencent.wecomic.fragments.CommentsFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.LikeStateResponse2;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.reward.ranking.RewardEntryFragment;
import app.config.AppConfigs;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import d.h.n.c0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComicsPreviewActivity extends BaseActivity implements View.OnClickListener {

    static class ChapterIndex {
        int index;
    }

    private long comicId;

    private ArrayList<ComicInfo> chapters;
    private int currentChapterIndex = -1;
    private static boolean flagShown;

    private ChapterAdapter chapterAdapter;
    private PageLayoutManager layoutManager;

    private static final int commentLineCountNotFolded = AppConfigs.getInt("CommentLineCountNotFolded", 3);
    private int commentPage = 0;
    private boolean hasRecommendHeader = false;

    private int screenHeight;
    private Resources resources;

    private ViewGroup toastContainer;
    private TextView countView;

    private long lastChapterId2 = -1;

    private static class ChapterItem2 {
        CommentListResponse.Comment chapterInfo;
        boolean expanded;
        LikeStateResponse2.LikeState likeInfo;
    }

    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseChapterHolder> implements View.OnClickListener {

        private abstract class BaseChapterHolder extends RecyclerView.ViewHolder {

            BaseChapterHolder(View itemView) {
                super(itemView);
            }

            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }

            protected void onBindWithPayloads(int position, ChapterItem chapter, int chIndex, int count, List<Object> payloads) {
            }

            final void bind(int position) {
                ChapterItem ch = findChapterByPosition(position, null);
                onBind(position, ch, chapterIndex, currentPageCount);
            }

            final void bindPositionWithPayloads(int position, List<Object> payloads) {
                ChapterItem ch = findChapterByPosition(position, null);
                onBindWithPayloads(position, ch, chapterIndex, currentPageCount, payloads);
            }
        }

        private class EmptyViewHolder2 extends BaseChapterHolder {

            EmptyViewHolder2(View itemView) {
                super(itemView);
            }
        }

        private class EmptyViewHolder extends BaseChapterHolder {

            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }
        }

        private class BlankHolder extends BaseChapterHolder {

            BlankHolder(View itemView) {
                super(itemView);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }
        }

        private class LoadingViewHolder extends BaseChapterHolder {

            private TextView loadingText;

            LoadingViewHolder(View itemView) {
                super(itemView);
                loadingText = itemView.findViewById(R.id.tv_chapter_loading_text);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
                loadingText.setText(getString(R.string.fmt_loading_chapter, chapter.chapter.vipState));
            }
        }

        private class ChapterErrorHolder extends BaseChapterHolder{

            ChapterErrorHolder(View itemView) {
                super(itemView);
                View retryButton = itemView.findViewById(R.id.tv_chapter_retry);
                retryButton.setTag(this);
                retryButton.setOnClickListener(ChapterAdapter.this);
            }

            @Override
            protected void onBind(int position, ChapterItem chapter, int chIndex, int count) {
            }
        }

        private ChapterItem[] chapters;

        private int chapterCount;

        int chapterIndex;

        int currentPageCount;

        private long chapterId;

        private class ChapterFlags {

            boolean hasNext,hasPrevious;
        }

        /**
         * Skips disabled chapters so the target position matches the flat positions getItemCount
         * and getItemViewType use; with the recommend header on, commentPage is added as an extra
         * leading offset.
         */
        private void scrollToChapter(int idx) {
            int position = 0;
            for (int i=idx-1; i>=0; i--) {
                ChapterItem ci = chapters[i];
                if (ci.isEnabled)
                    position += ci.getItemCount2();
            }
            layoutManager.scrollToPositionWithOffset(hasRecommendHeader ? position + commentPage : position, 0);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (int i=0; i<chapterCount; i++) {
                ChapterItem ci = chapters[i];
                if (ci.isEnabled)
                    count += ci.getItemCount2();
            }
            return count;
        }

        // Types: 1 image, -1 chapter end, -2 empty chapter, -3 loading, -4 error, -5 locked preview, -7 recommendation.
        @Override
        public int getItemViewType(int position) {
            int count = 0;
            for (int i=0; i<chapterCount; i++) {
                ChapterItem ci = chapters[i];
                if (ci.isEnabled) {
                    count += ci.getItemCount2();
                    if (position < count) {
                        // A chapter with data ends with a recommendation row, so its last position
                        // is -7 and its status row (end, loading, error, locked) sits one slot
                        // earlier; without data the status row is the last position itself.
                        if (ci.hasChapterData() && position == count - 1)
                            return -7;
                        if (position == count - 1 || (ci.hasChapterData() && position == count - 2)) {
                            switch (ci.viewType) {
                                case 1:
                                    return -3;
                                case 2:
                                    return -4;
                                default:
                                    // A chapter that is neither expandable nor in error is a
                                    // locked preview, so its status row shows the unlock prompt
                                    // instead of the chapter end.
                                    if (!ci.expandable && !ci.hasError)
                                        return -5;
                                    // An empty readProgress list marks the chapter as having no
                                    // content, which gets the blank layout instead of the comment
                                    // end row.
                                    if (ci.comicInfo.readProgress.size() == 0)
                                        return -2;
                                    return -1;
                            }
                        } else if (ci.expandable || ci.hasError) {
                            return 1;
                        } else {
                            // For a locked chapter, pages before the last two positions still
                            // render as images, and the remaining slot before the end shows the
                            // unlock prompt.
                            if (position < count - 2)
                                return 1;
                            return -5;
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public BaseChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch(viewType) {
                case 1:
                    return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_image, parent, false));
                case -1:
                    return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_end, parent, false));
                case -2:
                    return new BlankHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_empty, parent, false));
                case -3:
                    return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_loading, parent, false));
                case -4:
                    return new ChapterErrorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_chapter_error, parent, false));
                case -5:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_unlock_to_preview, parent, false);
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    // The locked-preview prompt is fixed at half the screen height, so for an 1800
                    // px screen it is 900 px tall regardless of the layout file.
                    lp.height = screenHeight / 2;
                    view.setLayoutParams(lp);
                    return new EmptyViewHolder(view);
                case -7:
                    return new RecommendHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comics_preview_recommend_comic, parent, false), chapterId);
                default:
                    // An unknown type is reported and logged, then gets a zero-height view so the
                    // list keeps laying out instead of failing.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "ComicPreviewPage");
                    params.put("exception:msg", "Unexpected view type " + viewType);
                    BeaconWrapper.trackEventWithParams("10059", params);

                    Logger.error("ComicsPreview", "ImagesAdapter#onCreateViewHolder() with unknown view type " + viewType);
                    view = new View(ComicsPreviewActivity.this);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    return new EmptyViewHolder2(view);
            }
        }

        ChapterItem getChapter(int index) {
            return chapters[index];
        }

        /**
         * Unlike getItemCount this sums every chapter up to and including chapterIndex, disabled
         * ones too, then subtracts one to get the last position; counts of 5 and 7 give 11.
         */
        private int getChapterEndPosition(int chapterIndex) {
            int result = 0;
            for (int i = 0;i <= chapterIndex; i++) {
                result += chapters[i].getItemCount2();
            }
            result--;
            return result;
        }

        /**
         * Images need loading when the chapter is not in the loading state and is not currently
         * visible; a visible chapter in that state is only logged as dirty and left alone.
         */
        boolean needsImageLoad(int chapterIndex) {
            ChapterItem chapterItem = chapters[chapterIndex];
            boolean needsLoad = chapterItem.viewType != 1;
            if (Logger.isDebug) {
                if (needsLoad && chapterItem.isVisible) {
                    Logger.debug("ComicsPreview", "Chapter images data at " + chapterIndex + " is dirty");
                }
            }

            return needsLoad && !chapterItem.isVisible;
        }

        /**
         * A null slot in the chapter array is treated as not preview-only rather than failing.
         */
        boolean isPreviewOnly(int chapterIndex) {
            ChapterItem chapterItem = chapters[chapterIndex];

            return chapterItem != null && chapterItem.chapter.allowAdBuy != null &&
                    chapterItem.chapter.allowAdBuy.type == 1;

        }

        /**
         * The reload counter is bumped and retryCount set to 1 before the comment row is redrawn
         * with payload -5, so the row shows its retry state while the hot comments load again.
         */
        void reloadChapter(int chIndex) {
            ChapterItem chapter = this.chapters[chIndex];
            chapter.loadedCount ++;
            chapter.retryCount = 1;
            notifyItemChanged(getChapterItemCount(chIndex), -5);
            loadHotComments(chIndex);
        }

        /**
         * With no signed-in user the login screen opens and nothing is sent; with no network only
         * a toast is shown.
         */
        private void likeComment(int chapterIndex, int position, long id, boolean state) {
            if( WeComicsApp.getInstance().getCurrentUser()== null) {
                Intent intent = new Intent(ComicsPreviewActivity.this, BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", LoginFragment.class.getName());
                startActivity(intent);
            } else if (!AppUtils.isNetworkAvailable(ComicsPreviewActivity.this)) {
                showToast(R.string.network_down);
            } else {
                SimpleTaskFragment sf = new SimpleTaskFragment();
                sf.addTask(new SimpleTaskFragment.SimpleTaskBody() {
                    @Override
                    public Object run() {
                        // hasNext carries the requested state (true means add a like) and
                        // hasPrevious is set only when the server response has errorCode 2, which
                        // the result listener treats as success.
                        ChapterFlags cf = new ChapterFlags();
                        cf.hasNext = state;
                        RequestBuilder rb = new RequestBuilder();
                        if (state) {
                            rb.setUrl("v1/Comment/like/add");
                        } else {
                            rb.setUrl("v1/Comment/like/del");
                        }
                        rb.setMethod("POST");
                        HashMap<String, Object> rs = new HashMap<>();
                        rs.put("comment_id", id);
                        rb.setParams(rs);
                        rb.setHeaders(CommonHeaders.getInstance());
                        HttpCall cs = rb.build();
                        ResponseParser rp = new ResponseParser(cs.execute2());
                        Object res = rp.parse();
                        if (res instanceof String) {
                            String r = (String)res;
                            if (state) {
                                if (Logger.isDebug) Logger.debug("ComicsPreview", "Resp(v1/Comment/like/add) = " + r);
                            } else {
                                if (Logger.isDebug) Logger.debug("ComicsPreview", "Resp(v1/Comment/like/del) = " + r);
                            }
                            // Any other response, or a non-String parse result, leaves hasPrevious
                            // false so the listener shows a failure toast and changes no counts.
                            ServerResponse resp = ServerResponse.fromJson2(r,ServerResponse.class);
                            if (resp!=null && resp.errorCode == 2) {
                                cf.hasPrevious = true;
                            }
                        }
                        return cf;
                    }
                });
                sf.setResultListener(new SimpleTaskFragment.ResultListener() {

                    @Override
                    public void onTaskResult(String s, int i, String s1, Object o) {
                        ChapterFlags cf = (ChapterFlags)o;
                        if (cf.hasPrevious) {
                            ChapterItem ci = chapters[chapterIndex];
                            // Local like count and state move only after a successful reply: state
                            // 2 means liked and 1 not liked, matching the check in onClick.
                            ChapterItem2 ci2 = ci.pageItems.get(position);
                            if (cf.hasNext) {
                                ci2.chapterInfo.goodCount++;
                                ci2.likeInfo.state = 2;
                            } else {
                                ci2.chapterInfo.goodCount--;
                                ci2.likeInfo.state = 1;
                            }
                            int itemCount2 = getChapterItemCount(chapterIndex);
                            ChapterIndex ci3 = new ChapterIndex();
                            ci3.index = position;
                            // The ChapterIndex payload tells the comment row which comment changed
                            // so it can refresh that one without a full rebind.
                            chapterAdapter.notifyItemChanged(itemCount2, ci3);
                            // The purchase listener is switched off around the event send and then
                            // back on, so this like event does not reach it.
                            purchaseListener.setEnabled(false);
                            WeComicsApp.getInstance().getNetClient().sendEvent(201, cf.hasNext, comicId
                                    , ci.chapter.chapterId, ci2.chapterInfo.commentId);
                            purchaseListener.setEnabled(true);
                        } else {
                            showToast(R.string.operation_failed);
                        }
                    }
                });
                sf.execBackgroundTask5(ComicsPreviewActivity.this, null, 0);
            }
        }

        /**
         * The holder stored in the view's tag gives the adapter position; -1 means the row is no
         * longer bound, so the tap is only logged.
         */
        private void openCommentDetail(View view, int pos) {
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            if (position != -1) {
                ChapterItem ci = findChapterByPosition(position, null);
                Intent intent = new Intent(ComicsPreviewActivity.this, BaseActivity.class);
                intent.putExtra("_single_fragment", true);
                intent.putExtra("_fragment_name", CommentRepliesFragment.class.getName());
                Bundle args = new Bundle();
                ChapterItem2 ci2 = ci.pageItems.get(pos);
                args.putSerializable("_comment_item", ci2.chapterInfo);
                args.putBoolean("_liked", ci2.likeInfo.state == 2);
                intent.putExtra("_fragment_args", args);
                startActivity(intent);
            } else {
                Logger.error("ComicsPreview", "No adapter pos for " + holder);
            }
        }

        @Override
        public void onClick(View v) {
            CommentViewHolder holder;
            ChapterItem2 ci2;
            int position;
            ChapterItem ci;
            switch (v.getId()) {
                case R.id.tv_like_status:
                    // Comment rows keep the comment's index within the chapter under R.id.index
                    // and the owning holder as the plain tag; both are needed to find the comment
                    // item.
                    int pos1 = (int) v.getTag(R.id.index);
                    holder = (CommentViewHolder) v.getTag();
                    position = holder.getAdapterPosition();
                    if (position != -1) {
                        ci = findChapterByPosition(position, null);
                        ci2 = ci.pageItems.get(pos1);
                        // Sends true when the comment is currently not liked (state 1), so a tap
                        // toggles the like.
                        likeComment(ci.state,pos1,ci2.chapterInfo.commentId,ci2.likeInfo.state == 1);
                    }
                    break;
                case R.id.tv_replies_status:
                case R.id.vs_replies_layout:
                    int pos0 = (int) v.getTag(R.id.index);
                    openCommentDetail(v, pos0);
                    break;
                case R.id.cl_comment_layout:
                    int pos3 = (int) v.getTag(R.id.index);
                    holder = (CommentViewHolder) v.getTag();
                    position = holder.getAdapterPosition();
                    if (position != -1) {
                        ci = findChapterByPosition(position, null);
                        showCommentInput(ci.state, pos3);
                    } else {
                        Logger.error("ComicsPreview", "No adapter pos for " + holder);
                    }
                    break;
                case R.id.tv_more_comments:
                    holder = (CommentViewHolder) v.getTag();
                    if ((position = holder.getAdapterPosition()) != RecyclerView.NO_POSITION) {
                        ChapterItem item = findChapterByPosition(position, null);
                        Intent intent = new Intent(ComicsPreviewActivity.this, BaseActivity.class);
                        intent.putExtra("_single_fragment", true);
                        intent.putExtra("_fragment_name", CommentsFragment.class.getName());
                        Bundle args = new Bundle();
                        args.putLong("_comics_id", comicId);
                        args.putLong("_chapter_id", item.chapter.chapterId);
                        args.putInt("_chapter_number", item.chapter.vipState);
                        intent.putExtra("_fragment_args", args);
                        startActivity(intent);
                    } else {
                        Logger.error("ComicsPreview", "No adapter pos for " + holder);
                    }
                    break;
                case R.id.tv_chapter_retry:
                    ChapterAdapter.BaseChapterHolder holder1 = (ChapterAdapter.BaseChapterHolder) v.getTag();
                    int type = holder1.getItemViewType();
                    position = holder1.getAdapterPosition();
                    // Retry only applies to the error row: the chapter is put back into the
                    // loading state before switching, so the row rebinds as the loading view.
                    if (type == -4) {
                        ChapterItem ch = findChapterByPosition(position, null);
                        ch.viewType = 1;
                        switchChapter(chapterIndex, false);
                        notifyItemChanged(position);
                    }
                    break;
                case R.id.fl_end_comments_error_parent:
                    holder = (CommentViewHolder) v.getTag();
                    if ((position = holder.getAdapterPosition()) != RecyclerView.NO_POSITION) {
                        ci = findChapterByPosition(position, null);
                        // Setting retryCount and redrawing with payload -5 before the request
                        // starts shows the retry state in the end row while comments reload.
                        ci.retryCount = 1;
                        notifyItemChanged(position, -5);
                        loadHotComments(chapterIndex);
                    } else {
                        Logger.error("ComicsPreview", "No adapter pos for " + holder);
                    }
                    break;
                case R.id.tv_image_retry:
                    holder1 = (ChapterAdapter.BaseChapterHolder) v.getTag();
                    type = holder1.getItemViewType();
                    position = holder1.getAdapterPosition();
                    if (type == 1) {
                        notifyItemChanged(position);
                    }
                    break;
                case R.id.tv_content_action:
                    int pos2 = (int) v.getTag(R.id.index);
                    holder = (CommentViewHolder) v.getTag();
                    if ((position = holder.getAdapterPosition()) != -1) {
                        ci = findChapterByPosition(position, null);
                        ci2 = ci.pageItems.get(pos2);
                        // Folding and unfolding change only the text view and the expanded flag on
                        // the item, so the choice survives rebinding without a notify.
                        if (ci2.expanded) {
                            holder.commentContentViews[pos2].setMaxLines(commentLineCountNotFolded);
                            holder.commentActionViews[pos2].setText(R.string.full_text);
                            ci2.expanded = false;
                        } else {
                            holder.commentContentViews[pos2].setMaxLines(Integer.MAX_VALUE);
                            holder.commentActionViews[pos2].setText(R.string.collapse);
                            ci2.expanded = true;
                        }
                    }
                    break;
                case R.id.tv_chapter_end_share:
                    HashMap<String, String> params1 = new HashMap<>();
                    params1.put("page_id", "ComicReadPage");
                    params1.put("mod_id", "10040001");
                    params1.put("comic_id", String.valueOf(comicId));
                    params1.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.chapterId));
                    params1.put("button_id", "103");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params1);
                    shareComic();
                    break;
                case R.id.tv_chapter_end_reward:
                    HashMap<String, String> params3 = new HashMap<>();
                    params3.put("page_id", "ComicReadPage");
                    params3.put("mod_id", "10040002");
                    params3.put("mod_name", "buttontools");
                    params3.put("button_id", "reward");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params3);
                    RewardEntryFragment.showFromActivity(ComicsPreviewActivity.this, comicId, comicInfo.title, comicInfo.squareCoverUrl, comicInfo.horizontalCoverUrl);
                    break;
                case R.id.tv_chapter_end_liked:
                    HashMap<String, String> params2 = new HashMap<>();
                    params2.put("page_id", "ComicReadPage");
                    params2.put("mod_id", "10040001");
                    params2.put("comic_id", String.valueOf(comicId));
                    params2.put("chapter_id", String.valueOf(chapterAdapter.getChapter(currentChapterIndex).chapter.chapterId));
                    params2.put("button_id", "101");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params2);
                    if (ensureLoggedIn()) {
                        ChapterAdapter.BaseChapterHolder holder2 = (ChapterAdapter.BaseChapterHolder) v.getTag();
                        position = holder2.getAdapterPosition();
                        if (position != -1) {
                            ci = findChapterByPosition(position, null);
                            // With no like state loaded the tap is refused; likeState 1 is passed
                            // to toggleChapterLike as true, any other value as false.
                            if (ci.likeState != null) {
                                if (ci.likeState.likeState != 1) {
                                    toggleChapterLike(ci.state, false, false);
                                } else {
                                    toggleChapterLike(ci.state, true, false);
                                }
                            } else {
                                showToast(R.string.operation_not_permitted);
                            }
                        }
                    }
                    break;
                case R.id.tv_chapter_end_favorite:
                    BeaconWrapper.trackEventNoParams("10052");
                    onCollectionClick(false);
                    break;
                default:
                    break;
            }
        }

        /**
         * Shows the read-to count, fades it in over 1.2 s, then after 3 s shrinks and fades it
         * over 0.5 s and removes it from the container if it is still attached.
         */
        private void showReadToast() {
            ComicInfo info = ComicsPreviewActivity.this.chapters.get(currentChapterIndex);
            countView.setText(getString(R.string.fmt_read_to, info.chapterNumber));
            d.h.n.a0 anim = d.h.n.w.a(countView);
            anim.a(1f);
            anim.a(1200);
            countView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    d.h.n.a0 anim = d.h.n.w.a(countView);
                    anim.b(0f);
                    anim.c(0f);
                    anim.a(0.5f);
                    anim.a(500);
                    anim.a(new c0() {
                        @Override
                        public void b(View v) {
                            if (countView.getParent() != null)
                                toastContainer.removeView(countView);
                        }
                    });
                }
            }, 3000);
        }
    }

    private ComicListResponse2.ComicInfo comicInfo;
    private boolean isFavorite;
    private TextView priceText;
    private ImageView nextButton;
    private ArrayList<Long> idList;

    private long startTime;
}
