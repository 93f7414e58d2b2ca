package com.tencent.wecomic.comicdetail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.R;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserComicInfoResponse;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {

    private View descLayout;
    private TextView titleText;
    private TextView subtitleText;
    private TextView descriptionText;
    private TextView chapterCountText;
    private TextView authorText;
    private boolean descExpanded;
    private boolean hasLoaded;

    private int chapterListStatus;
    private int columnCount;
    private TextView authorText2;
    private TextView freshnessText;
    private TextView favoriteCountText;
    private TextView recommendText;
    private ComicCard comicInfo;
    private ComicListResponse2.ComicInfo comicItem;
    private boolean isFavorited;
    private ArrayList<ChapterListResponse.Chapter> chapterItems;
    private boolean chaptersUpdated;
    private boolean hasRecommendations;
    private LinearLayout limitedActivityContainer;
    private TextView limitedActivityText;
    private TimeCounter timeCounter;
    private LinearLayout chapterContainer;
    private View tabLayout;
    private TextView chaptersTabText;
    private TextView commentsTabText;
    private boolean chapterRecommendExposed;
    private int currentTab = 0;
    private int itemViewType = 2;
    private ImageView favoriteIcon;
    private UserComicInfoResponse chapterDetail;
    private boolean isFirstLoad = true;
    private TextView commentCountText;
    private TextView collectionButton;

    private int lastScrollOffset = Integer.MIN_VALUE;

    private static class ChapterGroupState {
        boolean fromCache;
        boolean hasChanged;
        ArrayList<ChapterGroup2> comments;
    }

    private ArrayList<Long> addedCommentIds;
    private boolean isAllUnlocked;

    private void removeFromFavorites() {
        collectionButton.setEnabled(false);

        SimpleTaskFragment task = new SimpleTaskFragment();
        SimpleTaskFragment.SimpleTaskBody taskBody = new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setUrl("v1/Comic/collection/del");
                requestBuilder.setMethod("POST");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<String, Object>();
                long[] ids = new long[]{comicInfo.comicId};
                params.put("comic_id_list", AppUtils.toJsonArray(ids));
                requestBuilder.setParams(params);
                HttpCall request = requestBuilder.build();
                ResponseParser parser = new ResponseParser(request.execute());
                Object result = parser.parse();

                boolean success = false;
                if (result instanceof String) {
                    String respStr = (String) result;
                    if (doLogsMatter()) {
                        logI("Resp(v1/Comic/collection/del) = " + respStr);
                    }

                    int errorCode;
                    ServerResponse response = ServerResponse.fromJson(respStr, ServerResponse.class);
                    if (response != null) {
                        errorCode = response.errorCode;
                        success = errorCode == 2;
                    }
                }

                return success;
            }
        };
        task.addTask(taskBody);
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int index, String bodyType, Object result) {
                boolean removeSuc = (Boolean) result;
                if (removeSuc) {
                    // Beacon report
                    HashMap<String, String> map = new HashMap<>();
                    map.put("page_id", getPageName());
                    map.put("mod_id", "");
                    map.put("mod_name", "buttontools");
                    map.put("button_id", "comic_uncollection");
                    map.put("item_type", "comic");
                    map.put("item_id", String.valueOf(comicInfo.comicId));
                    map.put("context_type", "comic");
                    map.put("context_id", String.valueOf(comicInfo.comicId));
                    BeaconWrapper.trackEventWithParams("UnCollection", map);

                    WeComicsApp.getInstance().getComicStateNotifier()
                            .notifyChanged(2, Long.valueOf(comicInfo.comicId), Boolean.valueOf(false));
                    showToast(R.string.remove_from_fav_suc);
                    isFavorited = false;

                    if (comicInfo != null) {
                        CollectionPresetModel.addDeleted(comicInfo.comicId);
                    }
                } else {
                    showToast(R.string.operation_failed);
                }

                if (mViewAttached) {
                    collectionButton.setEnabled(true);
                }
            }
        });
        task.execBackgroundTask(this, null, 0);
    }

    private boolean doAutoSub;

    private void refreshComments() {
        if (mBaseActivity == null) {
            return;
        }

        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            hasRecommendations = true;
            if (FireMarkManager.getInstance().containsComic(comicInfo.comicId)) {
                isFavorited = true;
                collectionButton.setText(R.string.favorited);
                collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
            }
            return;
        }

        if (chapterDetail != null) {
            return;
        }

        String tag = "BTF_CD_loadUserRelationWithThisComic#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return;
        }

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        BackgroundTaskFragment.BackgroundTaskBody body = new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/UserComicChapter/getUserComicInfo/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute());
                Object result = parser.parse();
                UserComicInfoResponse chapterList = null;
                if (result instanceof String) {
                    String respStr = (String) result;
                    doLogsMatter();

                    UserComicInfoResponse sr = ServerResponse.fromJson(respStr, UserComicInfoResponse.class);

                    // Signed-out users keep their favourite state locally.
                    if (sr != null && WeComicsApp.getInstance().getCurrentUser() == null && sr.collectionState != 2) {
                        if (FireMarkManager.getInstance().containsComic(comicInfo.comicId)) {
                            sr.collectionState = 2;
                        }
                    }

                    if (sr != null && sr.errorCode == 2) {
                        chapterList = sr;
                    }
                }

                return chapterList;
            }
        };
        task.setTask(body);
        task.execBackgroundTask(this, tag, 3);
    }

    private void setupDescriptionToggle() {
        if (authorText == null) {
            return;
        }

        authorText.post(new Runnable() {
            @Override
            public void run() {
                if (!mViewAttached) {
                    return;
                }

                Layout layout = chapterCountText.getLayout();
                if (layout != null) {
                    final int lineCount = layout.getLineCount();
                    final int maxLines = chapterCountText.getMaxLines();
                    if (lineCount > maxLines || (lineCount == maxLines && layout.getEllipsisCount(lineCount - 1) > 0)) {
                        authorText.setVisibility(View.VISIBLE);
                        hasLoaded = false;

                        authorText.setText(R.string.full_text);

                        authorText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Beacon report
                                HashMap<String, String> map = new HashMap<>();
                                map.put("page_id", getPageName());
                                map.put("mod_id", "");
                                map.put("mod_name", "description");
                                map.put("button_id", "description_more");
                                map.put("item_type", "comic");
                                map.put("item_id", String.valueOf(comicInfo.comicId));
                                map.put("context_type", "comic");
                                map.put("context_id", String.valueOf(comicInfo.comicId));
                                BeaconWrapper.trackEventWithParams("OnPageClick", map);

                                if (hasLoaded) {
                                    chapterCountText.setMaxLines(2);
                                    authorText.setText(R.string.full_text);
                                    hasLoaded = false;
                                } else {
                                    chapterCountText.setMaxLines(Integer.MAX_VALUE);
                                    authorText.setText(R.string.collapse);
                                    hasLoaded = true;
                                }
                            }
                        });
                    } else {
                        // Already expanded: keep offering the collapse action.
                        if (maxLines == Integer.MAX_VALUE) {
                            authorText.setVisibility(View.VISIBLE);
                            hasLoaded = true;
                            authorText.setText(R.string.collapse);

                            authorText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Beacon report
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("page_id", getPageName());
                                    map.put("mod_id", "");
                                    map.put("mod_name", "description");
                                    map.put("button_id", "description_more");
                                    map.put("item_type", "comic");
                                    map.put("item_id", String.valueOf(comicInfo.comicId));
                                    map.put("context_type", "comic");
                                    map.put("context_id", String.valueOf(comicInfo.comicId));
                                    BeaconWrapper.trackEventWithParams("OnPageClick", map);

                                    if (hasLoaded) {
                                        chapterCountText.setMaxLines(2);
                                        authorText.setText(R.string.full_text);
                                        hasLoaded = false;
                                    } else {
                                        chapterCountText.setMaxLines(Integer.MAX_VALUE);
                                        authorText.setText(R.string.collapse);
                                        hasLoaded = true;
                                    }
                                }
                            });
                        } else {
                            authorText.setVisibility(View.GONE);
                        }
                    }
                    itemViewType = chapterCountText.getMaxLines();
                } else {
                    chapterCountText.post(this);
                }
            }
        });
    }

    private String buildAuthorText() {
        ArrayList<String> authors = comicItem != null ? comicItem.artistNames : null;
        if (authors == null) {
            return getStringSafe(R.string.author_unknown);
        }

        final int authorCount = authors.size();
        if (authorCount == 0) {
            return getStringSafe(R.string.author_unknown);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < authorCount; i++) {
            sb.append(authors.get(i).trim());
            if (i != authorCount - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    private String buildTagsText() {
        ArrayList<ComicListResponse2.ComicInfo.ComicTag> tags = comicItem != null ? comicItem.tags : null;
        if (tags == null) {
            return getStringSafe(R.string.tag_unknown);
        }

        final int tagCount = tags.size();
        if (tagCount == 0) {
            return getStringSafe(R.string.tag_unknown);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tagCount && i < 3; i++) {
            sb.append("#");
            sb.append(tags.get(i).name);
            if (i != tagCount - 1) {
                sb.append("    ");
            }
        }

        return sb.toString();
    }

    private String buildWeekdayText() {
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> updates = comicItem != null ? comicItem.updates : null;
        if (updates != null) {
            int size = updates.size();
            if (size > 0) {
                String[] daysOfWeek = getResources().getStringArray(R.array.DayOfWeek);
                for (int i = 0; i < size; i++) {
                    sb.append(daysOfWeek[updates.get(i)]);
                    if (i != size - 1) {
                        sb.append(", ");
                    }
                }
            }
        }

        return sb.toString();
    }

    private void refreshChapters() {
        if (mBaseActivity == null) {
            return;
        }

        if (addedCommentIds != null) {
            return;
        }

        String tag = "BTF_CD_LoadPurchasedChapters#" + Integer.toHexString(hashCode());

        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.findFragmentByTag(tag) != null) {
            return;
        }

        chapterListStatus = 1;

        BackgroundTaskFragment task = new BackgroundTaskFragment();
        BackgroundTaskFragment.BackgroundTaskBody body = new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return new ArrayList<Long>();
                }

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/android/getChapterBuyList/comic_id/" + comicInfo.comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute());
                Object result = parser.parse();
                ArrayList<Long> chapterList = null;
                if (result instanceof String) {
                    String respStr = (String) result;
                    if (doLogsMatter()) {
                        logI("Resp(v1/Pay/android/getChapterBuyList) = " + respStr);
                    }

                    ChapterBuyStateResponse cr = ServerResponse.fromJson(respStr, ChapterBuyStateResponse.class);
                    if (cr != null && cr.errorCode == 2) {
                        isAllUnlocked = cr.allUnlocked;
                        cr.boughtChapterIds.addAll(cr.tempUnlockChapterIds);
                        chapterList = cr.boughtChapterIds;
                    }
                }

                return chapterList;
            }
        };
        task.setTask(body);
        task.execBackgroundTask(this, tag, 7);
    }

    private void setupComicBasicInfoViews() {
        if (comicItem != null) {
            String author = buildAuthorText();
            if (author.length() > 0) {
                authorText2.setVisibility(View.VISIBLE);
                authorText2.setText(getStringSafe(R.string.fmt_by_some_author, author));
            } else {
                authorText2.setVisibility(View.GONE);
            }

            descriptionText.setText(buildTagsText());

            chapterCountText.setText(comicItem.briefIntro);
            setupDescriptionToggle();

            freshnessText.setText(AppUtils.formatCount(comicItem.pgvCount));
            favoriteCountText.setText(AppUtils.formatCount(comicItem.collectCount));
            commentCountText.setText(AppUtils.formatCount(comicItem.commentCount));
        } else {
            if (doLogsMatter()) {
                logI("setupComicBasicInfoViews() called, but mRetrievedComicItem = null");
            }
        }
    }

    private void setupLimitedActivities() {
        ViewGroup.LayoutParams activityParams = limitedActivityContainer.getLayoutParams();
        ViewGroup.LayoutParams chapterContainerParams = chapterContainer.getLayoutParams();

        activityParams.height = 0;
        chapterContainerParams.height = 0;

        if (!chaptersUpdated || comicItem == null || comicItem.limitedActivities == null) {
            limitedActivityContainer.setLayoutParams(activityParams);
            chapterContainer.setLayoutParams(chapterContainerParams);
            return;
        }

        final int activityCount = comicItem.limitedActivities.size();
        if (activityCount == 0) {
            limitedActivityContainer.setLayoutParams(activityParams);
            chapterContainer.setLayoutParams(chapterContainerParams);
            return;
        }

        final int activityItemHeight = getDimension(R.dimen.comic_limited_activity_height);
        activityParams.height = activityItemHeight;
        // The first activity shows in the header row; the rest stack below, each with a 1px divider.
        chapterContainerParams.height = (activityCount > 1 ? activityCount - 1 : 0) * (activityItemHeight + 1);
        if (activityCount > 1 && chapterContainer.getChildCount() == 0) {
            int horizontalPadding = getDimension(R.dimen.comic_limited_activity_horizontal_padding);
            for (int i = 1; i <= activityCount - 1; i++) {
                final ComicListResponse2.ComicInfo.LimitedActivity activity = comicItem.limitedActivities.get(i);
                View divider = new View(mBaseActivity);
                divider.setBackgroundColor(Color.WHITE);
                chapterContainer.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

                AppCompatTextView activityView = new AppCompatTextView(mBaseActivity);
                activityView.setText(activity.title);
                activityView.setGravity(Gravity.CENTER_VERTICAL);
                activityView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                activityView.setMaxLines(1);
                activityView.setEllipsize(TextUtils.TruncateAt.END);
                activityView.setTextColor(getColor(R.color.fg_text_comic_activity));
                activityView.setTextSize(13f);

                Drawable activityIcon = getDrawable(R.drawable.ic_time);
                activityIcon.setBounds(0, 0, activityIcon.getIntrinsicWidth(), activityIcon.getIntrinsicHeight());
                activityView.setCompoundDrawablePadding(getDimension(R.dimen.dimen_8dp));
                activityView.setCompoundDrawables(activityIcon, null, null, null);
                chapterContainer.addView(activityView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activityItemHeight));
            }
        }

        final ComicListResponse2.ComicInfo.LimitedActivity activity = comicItem.limitedActivities.get(0);
        long endTime = activity.endTime;
        long nowTime = activity.nowTime;
        int nowSec = (int) (endTime - nowTime);
        if (nowSec <= 0) {
            limitedActivityText.setText(activity.title);
        } else {
            if (timeCounter != null && timeCounter.isFinished()) {
                limitedActivityText.setText(activity.title);
            } else if (timeCounter != null) {
                SpanAppendBuilder builder = new SpanAppendBuilder();
                builder.append(activity.title);
                builder.append(' ');
                builder.append(formatChapterTitle(timeCounter.getRemainingValue()),
                        new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                limitedActivityText.setText(builder);
            } else {
                timeCounter = new TimeCounter();
                timeCounter.setValues(0, nowSec);
                timeCounter.setListener(new TimeCounter.TimerListener() {
                    @Override
                    public void onValueUpdated(int currValue, int nextValue) {
                        if (mViewAttached) {
                            SpanAppendBuilder newBuilder = new SpanAppendBuilder();
                            newBuilder.append(activity.title);
                            newBuilder.append(' ');
                            newBuilder.append(formatChapterTitle(nextValue),
                                    new StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            limitedActivityText.setText(newBuilder);
                        }
                    }
                });
                timeCounter.start();
            }
        }

        limitedActivityContainer.setLayoutParams(activityParams);
        chapterContainer.setLayoutParams(chapterContainerParams);
    }

    private void updateTabIndicator() {
        Drawable indicator = getDrawable(R.drawable.ic_tab_indicator);
        indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
        if (currentTab == 0) {
            chaptersTabText.setTextColor(getColor(R.color.app_main_text_color));
            chaptersTabText.setCompoundDrawables(null, null, null, indicator);

            commentsTabText.setTextColor(getColor(R.color.app_main_text_color_grey));
            commentsTabText.setCompoundDrawables(null, null, null, null);
        } else {
            chaptersTabText.setTextColor(getColor(R.color.app_main_text_color_grey));
            chaptersTabText.setCompoundDrawables(null, null, null, null);

            commentsTabText.setTextColor(getColor(R.color.app_main_text_color));
            commentsTabText.setCompoundDrawables(null, null, null, indicator);
        }
    }

    private void setupStatusBadge() {
        String days = buildWeekdayText();
        if (comicItem != null && comicItem.finishState == 2) {
            Drawable statusIcon = getDrawable(R.drawable.ic_end);
            statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(), statusIcon.getIntrinsicHeight());
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setCompoundDrawables(statusIcon, null, null, null);
        } else if (days.length() > 0) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(days);
        } else {
            subtitleText.setVisibility(View.INVISIBLE);
        }
    }

    private void shareComic() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getStringSafe(R.string.share_text));
        sharingIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sharingIntent, null);
        try {
            startActivity(shareIntent);
        } catch (Exception ex) {
            CrashHelper.reportException(ex);
        }
    }
}
