/*
 * Shows one comic's detail page: a cover header, a notification strip with limited-time activity
 * countdowns, an expandable description, a chapters/comments tab strip over a pager, and a bottom
 * bar with favorite, reward and read actions. onCreate reads the comic from the arguments and
 * registers long-lived watchers, and onFindViews binds views and attaches CoordinatorLayout
 * behaviors. Those behaviors chain the layout cover → notification → description → tabs → pager,
 * so each child follows the bottom of the one above it. onViewCreated creates the ChapterViewModel
 * and starts three HTTP loads (purchased chapters, comic detail, user state), whose results are
 * cached in fields and published to the view model. EventManager watchers react to favorite,
 * purchase, read and network events by updating that cached state and reloading.
 */
package com.tencent.wecomic.chapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Slide;
import androidx.viewpager.widget.ViewPager;

import app.config.AppConfigs;
import app.config.Logger;
import app.net.http.client.Http;
import app.net.http.client.HttpCallback;
import app.net.http.client.HttpRequest;
import app.net.http.client.HttpResponse;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.PrivilegeListData;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.TimeCounter;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.OpenPushChecker;
import com.tencent.wecomic.detail.chapters.ChapterPagerAdapter;
import com.tencent.wecomic.chapter.model.ChapterViewModel;
import com.tencent.wecomic.chapter.model.ComicTracker;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.detail.bean.Chapter;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.SelectChaptersFragment;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.popup.intercept.AppConfig;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.reward.ranking.RewardEntryFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.util2.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * View fields are assigned in onFindViews and nulled in onDestroyView. Data fields (comicInfo,
 * chapterList, comicDetail, purchasedIds) and the state flags outlive a view recreation within the
 * same fragment instance, so the load methods and onFindViews reuse them instead of starting from
 * scratch.
 */
@Deprecated
public class ComicDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read once when the class is initialized, so a later change to this config value is not
     * reflected in the constant.
     */
    public static final int COMMENT_LINE_COUNT_NOT_FOLDED = AppConfigs.getInt("CommentLineCountNotFolded");

    /**
     * The comic parcelled under "_item" in the arguments. Every request URL, analytics map and
     * watcher filter in this class keys on item.comicId, so it has to be set in onCreate before
     * any view or watcher runs.
     */
    public ComicCard item;
    public View rootView;

    /**
     * Cached result of the getDetail request. Together with a non-empty chapterList, it lets
     * loadComicDetail rebind the views without another request.
     */
    private Comic comicInfo;
    /**
     * Chapters parsed from the same response as comicInfo, with cover URLs already prefixed by the
     * CDN base. It stays null after a response that had neither chapter field, which makes the
     * next loadComicDetail request again.
     */
    private List<Chapter> chapterList;
    /**
     * Per-user state for this comic (collectionState and readHistory). It is null when the user is
     * logged out or the request has not yet produced data, and then isFavorited reports false and
     * the read button shows "read now".
     */
    private Comic.ComicUserState comicDetail;
    /**
     * Purchased chapter ids. Null means "not loaded", which differs from an empty list:
     * loadPurchasedChapters only requests when it is null, and chapterListWatcher sets it back to
     * null to force a fresh request.
     */
    private ArrayList<Long> purchasedIds;

    /**
     * Top offsets saved in onClearViews. Integer.MIN_VALUE marks "nothing saved", so the first
     * layout of the cover and description after a view recreation restores the scrolled position
     * only when a real value exists.
     */
    private int coverTop = Integer.MIN_VALUE;
    private int descTop = Integer.MIN_VALUE;

    /**
     * Set by openChapter once a chapter has been opened from this page. showInterceptPopupIfNeeded
     * then skips the popup and resets its counter.
     */
    private boolean enteredPreview;
    /**
     * Copied from "_from_page". A value of 1 makes openChapter finish the activity and send event
     * 360, instead of starting the preview activity.
     */
    private int fromPage;

    /**
     * Added in onFindViews and removed in onClearViews. It always returns true, so it never holds
     * back a draw pass.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = () -> true;

    // Analytics
    private ComicTracker tracker = new ComicTracker();
    /**
     * Uptime in milliseconds at onCreate. reportFirstImageTime subtracts it to measure how long
     * the cover took to appear.
     */
    private long openTime;
    /**
     * True until the first cover image has been reported. reportFirstImageTime sets it to false,
     * so a reload of the cover adds no second sample.
     */
    private boolean firstImageLoaded = true;
    /**
     * Guards reportDescriptionShown so the description exposure is sent once per visible period.
     * onVisibleChanged clears it whenever the page is hidden.
     */
    private boolean visibilityReported;

    // View model
    private ChapterViewModel viewModel;

    // Cover behavior related
    private View coverLayout;
    /**
     * Whether the tab strip currently carries elevation. It survives view recreation and is
     * reapplied with force in onFindViews, and DescriptionBehavior's layout reads it to decide
     * whether the description is pinned above the notification bottom.
     */
    private boolean titleElevated;
    private ImageView coverImage;
    private TextView titleText;
    private TextView tagsText;
    private TextView updateDaysText;

    // Title bar related
    private View titleBarLayout;
    private TextView navTitleText;
    private ImageView backButton;
    private ImageView downloadButton;
    private ImageView shareButton;
    /**
     * True while the cover is scrolled up to the title bar's height. CoverBehavior writes it, and
     * the description's touch bounds and layout rules, as well as onActivityCreated, read it.
     */
    private boolean coverCollapsed;
    private LinearLayout notificationLayout;
    private TextView notificationText;

    // Countdown
    private TimeCounter countdown;

    // Description related
    private View descLayout;
    private LinearLayout otherNotificationsLayout;
    private TextView descText;
    private TextView descActionText;
    private TextView authorText;
    private TextView freshnessText;
    private TextView favoriteCountText;
    private TextView commentCountText;
    /**
     * descExpanded tracks which label the description toggle shows. maxLines holds the
     * description's last max-line count: updateDescriptionExpand copies it back, so a recreated
     * view starts with the same folding, and it defaults to two lines.
     */
    private boolean descExpanded;
    private int maxLines = 2;

    // Tab layout related
    private View tabLayout;
    private TextView chaptersTab;
    private TextView commentsTab;
    /**
     * Index of the selected pager page, 0 for chapters and 1 for comments. The pager's page
     * listener writes it, and updateTabs and the tab clicks read it.
     */
    private int selectedTab = 0;

    // Pager related
    private ViewPager viewPager;

    // Bottom layout
    private TextView readButton;
    private TextView favButton;
    private View bottomLayout;

    // Fragment monitor for reporting duration
    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Duration reports for this page carry the comic id as both item_id and context_id, with
        // the module name "entire" and an empty mod_id.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("item_id", String.valueOf(item.comicId));
                params.put("mod_id", "");
                params.put("mod_name", "entire");
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(item.comicId));
                params.put("item_type", "comic");
            }
        };
    }

    @Override
    protected String getTitleStr() {
        // The comic's title, taken from the argument item instead of any loaded detail.
        return item.title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!coverCollapsed) {
            // Hide the nav title text until the cover bar is collapsed
            navTitleText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onClearViews() {
        // Runs before the views are dropped. It unhooks the pre-draw listener and stores the
        // current tops of the cover and description, which the behaviors' first onLayoutChild
        // reads back when the view is recreated.
        if (rootView != null) {
            if (rootView.getViewTreeObserver() != null) {
                rootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            }
        }
        if (coverLayout != null) {
            coverTop = coverLayout.getTop();
        }
        if (descLayout != null) {
            descTop = descLayout.getTop();
        }
    }

    @Override
    public void onClick(View view) {
        // Every branch logs its analytics before acting, so a click is counted even when the
        // action then stops early (no login, no network, read button still loading).
        switch (view.getId()) {
            case R.id.iv_add_to_fav:
            case R.id.tv_favorite_state_container:
                // With no current user, the login screen opens and the favorite state is left
                // unchanged.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                    break;
                }

                // isFavorited depends on comicDetail. Before the user state has loaded it is
                // false, so a tap in that window always takes the add path.
                if (isFavorited()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "");
                    params.put("mod_name", "buttontools");
                    params.put("button_id", "comic_uncollection");
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(item.comicId));
                    params.put("context_type", "comic");
                    params.put("context_id", String.valueOf(item.comicId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                    removeFromFavorites();
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    params.put("mod_id", "");
                    params.put("mod_name", "buttontools");
                    params.put("button_id", "comic_collection");
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(item.comicId));
                    params.put("context_type", "comic");
                    params.put("context_id", String.valueOf(item.comicId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", params);
                    /*
                      Send add favorites event to facebook
                     */
                    Bundle wishlist = new Bundle();
                    wishlist.putLong("contentId", item.comicId);
                    FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Add to Wishlist", wishlist);

                    Bundle params1 = new Bundle();
                    params1.putString("page_id", getPageName());
                    params1.putLong("comic_id", item.comicId);
                    params1.putString("button_id", "favourite");
                    FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Favourite_comics", params1);
                    addToFavorites();
                }
                break;

            // The download click is logged to both trackers before the network check, and an
            // offline device only sees the network-down toast.
            case R.id.iv_download_comic:
                HashMap<String, String> downloadParams = new HashMap<>();
                downloadParams.put("page_id", getPageName());
                downloadParams.put("mod_id", "");
                downloadParams.put("mod_name", "buttontools");
                downloadParams.put("button_id", "comic_download");
                downloadParams.put("item_type", "comic");
                downloadParams.put("item_id", String.valueOf(item.comicId));
                downloadParams.put("context_type", "comic");
                downloadParams.put("context_id", String.valueOf(item.comicId));
                BeaconWrapper.trackEventWithParams("OnPageClick", downloadParams);

                Bundle downloadClickParams = new Bundle();
                downloadClickParams.putString("page_id", getPageName());
                downloadClickParams.putLong("comic_id", item.comicId);
                downloadClickParams.putString("button_id", "download");
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Download_comics", downloadClickParams);
                if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                    showToast(R.string.network_down);
                    break;
                }

                // Opens SelectChaptersFragment with these mode and source flags and the comic id.
                // It is added on top of this fragment (not replacing it, with cover set), sliding
                // in from the end edge.
                Bundle args = new Bundle();
                args.putInt("_mode", 1);
                args.putInt("_from", 1);
                args.putLong("_comic_id", item.comicId);

                FragmentLauncher launcher = new FragmentLauncher(this);
                launcher.setFragmentClass(SelectChaptersFragment.class);
                launcher.setArguments(args);
                launcher.setEnterTransition(new Slide(Gravity.END));
                launcher.setReplace(false);
                launcher.setCover(true);
                launcher.build();
                break;

            case R.id.iv_share_comic:
                HashMap<String, String> share = new HashMap<>();
                share.put("page_id", getPageName());
                share.put("mod_id", "");
                share.put("mod_name", "buttontools");
                share.put("button_id", "comic_share");
                share.put("item_type", "comic");
                share.put("item_id", String.valueOf(item.comicId));
                share.put("context_type", "comic");
                share.put("context_id", String.valueOf(item.comicId));
                BeaconWrapper.trackEventWithParams("OnPageClick", share);

                /*
                  Send share event to firebase & facebook
                 */
                Bundle shareParam = new Bundle();
                shareParam.putString("page_id", getPageName());
                shareParam.putLong("comic_id", item.comicId);
                shareParam.putString("button_id", "share");
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Share_comics", shareParam);
                FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Share_comics", shareParam);
                shareComic();
                break;

            case R.id.tv_read_history:
                /*
                  Send view content event to facebook
                 */
                Bundle params = new Bundle();
                params.putLong("contentId", item.comicId);
                FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "View Content", params);
                // The tag is always an Integer: 1 while loading (set in onFindViews), 2 or 3 once
                // bindReadButton or readChapterWatcher has run. A tap in mode 1 only sends the
                // Facebook event.
                int mode = (int) view.getTag();
                if (mode == 2 || mode == 3) {
                    HashMap<String, String> readParams = new HashMap<>();
                    readParams.put("page_id", getPageName());
                    readParams.put("mod_id", "");
                    readParams.put("mod_name", "buttontools");
                    readParams.put("button_id", "comic_read");
                    readParams.put("item_type", "comic");
                    readParams.put("item_id", String.valueOf(item.comicId));
                    readParams.put("context_type", "comic");
                    readParams.put("context_id", String.valueOf(item.comicId));
                    readParams.put("chapter_id", String.valueOf(getCurrentChapter().chapterId));
                    BeaconWrapper.trackEventWithParams("OnPageClick", readParams);

                    Bundle readParams1 = new Bundle();
                    readParams1.putString("page_id", getPageName());
                    readParams1.putLong("comic_id", item.comicId);
                    readParams1.putString("button_id", "read");
                    FirebaseAnalyticsWrapper.logEvent("Read_comics", readParams1);
                    FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Read_comics", readParams1);
                    // Opens the chapter from the read history. With no history, getCurrentChapter
                    // returns a new ReadHistory, so its default field values are passed on.
                    openChapter(getCurrentChapter().chapterId, getCurrentChapter().chapterSeqNo);
                }
                break;

            case R.id.tv_tab_chapters:
                // Only moves the pager. selectedTab and the tab styling change in the pager's page
                // listener, which also covers swipes.
                if (selectedTab != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;

            case R.id.tv_tab_comments:
                if (selectedTab != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.tv_reward_container:
                // Opens the reward entry with the comic's title and both cover URLs. The final
                // false flag is passed through unchanged.
                if (item != null) {
                    HashMap<String, String> rewardParams = new HashMap<>();
                    rewardParams.put("page_id", getPageName());
                    rewardParams.put("mod_id", "");
                    rewardParams.put("mod_name", "buttontools");
                    rewardParams.put("button_id", "reward");
                    BeaconWrapper.trackEventWithParams("OnPageClick", rewardParams);
                    RewardEntryFragment.showFromFragment(this, item.comicId,
                            item.title,
                            item.verticalCoverUrl,
                            item.horizontalCoverUrl,
                            false);
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires arguments holding "_item". A missing "_from_page" reads as 0, which takes the
        // preview-activity path in openChapter.
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        item = args.getParcelable("_item");
        fromPage = args.getInt("_from_page");

        trackComicId(item.comicId);

        if (item != null) {
            // Sends event -98 with the comic id as soon as the comic is known.
            WeComicsApp.getInstance().getNetClient().sendEvent(-98, item.comicId);
        }
        // These two watchers are registered in onCreate and unregistered in onDestroy, so they
        // stay active while the view is destroyed. The others are handled through
        // onRegisterEventWatchers/onUnregisterEventWatchers.
        WeComicsApp.getInstance().getNetClient().register(100, chapterListWatcher);
        WeComicsApp.getInstance().getNetClient().register(361, finishWatcher);
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
        }

        // Mark open time, then use this point to report first image time
        openTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onFindViews(View root) {
        Logger.info(getLogTag(), "onFindViews");

        rootView = root;
        // A layout without its own background gets the main app color, so the page is never
        // transparent over what lies beneath.
        if (rootView.getBackground() == null) {
            rootView.setBackgroundColor(getColor(R.color.app_main_color));
        }

        coverLayout = root.findViewById(R.id.fl_cover_layout);
        // The cover must be a direct CoordinatorLayout child: the cast fails on any other layout
        // params. The same holds for the notification, description, tab and pager views below.
        ViewGroup.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) coverLayout.getLayoutParams();
        CoverBehavior coverBehavior = new CoverBehavior();
        ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(coverBehavior);

        favButton = (TextView) root.findViewById(R.id.tv_favorite_state);
        View rewardButton = root.findViewById(R.id.tv_reward_container);
        View favContainer = root.findViewById(R.id.tv_favorite_state_container);
        rewardButton.setOnClickListener(this);
        favContainer.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(rewardButton);
        ViewClickCoolDownSet.setClickCoolDown(favContainer);
        coverImage = (ImageView) coverLayout.findViewById(R.id.iv_details_cover);
        // The cover loads asynchronously. Only the success callback sets the bitmap and reports
        // the first-image time, so a failed load reports nothing.
        GlideImageLoader.loadWithCallback(getContext(), item.horizontalCoverUrl,
                new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                coverImage.setImageBitmap(bitmap);
                reportFirstImageTime();
            }
        });

        View layout = coverLayout.findViewById(R.id.cl_comic_details_cover_bottom_layout);
        titleText = (TextView) layout.findViewById(R.id.tv_comics_title);
        titleText.setText(item.title);

        tagsText = (TextView) layout.findViewById(R.id.tv_tags);
        updateDaysText = (TextView) layout.findViewById(R.id.tv_update_days);

        titleBarLayout = root.findViewById(R.id.cl_comics_details_title_layout);
        backButton = (ImageView) titleBarLayout.findViewById(R.id.app_back);
        navTitleText = (TextView) titleBarLayout.findViewById(R.id.app_nav_title);
        navTitleText.setText(item.title);

        downloadButton = (ImageView) titleBarLayout.findViewById(R.id.iv_download_comic);
        downloadButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(downloadButton);
        shareButton = (ImageView) titleBarLayout.findViewById(R.id.iv_share_comic);
        shareButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(shareButton);

        notificationLayout = (LinearLayout) root.findViewById(R.id.fl_notification_panel);
        layoutParams = (CoordinatorLayout.LayoutParams) notificationLayout.getLayoutParams();
        ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(new NotificationBehavior());

        notificationText = (TextView) notificationLayout.findViewById(R.id.tv_comic_details_notification);

        descLayout = root.findViewById(R.id.cl_comic_desc_layout);
        layoutParams = (CoordinatorLayout.LayoutParams) descLayout.getLayoutParams();
        DescriptionBehavior descBehavior = new DescriptionBehavior();
        ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(descBehavior);

        otherNotificationsLayout = (LinearLayout) descLayout.findViewById(R.id.ll_other_notifications_layout);
        descText = (TextView) descLayout.findViewById(R.id.tv_desc);
        // Uses the field instead of a fixed count, so a view recreated after the user expanded the
        // description stays expanded.
        descText.setMaxLines(maxLines);
        descActionText = (TextView) descLayout.findViewById(R.id.tv_desc_action);
        authorText = (TextView) descLayout.findViewById(R.id.tv_author);

        layout = descLayout.findViewById(R.id.cl_freshness_layout);
        freshnessText = (TextView) layout.findViewById(R.id.tv_freshness);
        favoriteCountText = (TextView) layout.findViewById(R.id.tv_favorite_count);
        commentCountText = (TextView) layout.findViewById(R.id.tv_comment_count);

        // Both methods return at once for null. Real binding happens when loadComicDetail has a
        // Comic, and after a recreation through loadComicDetail's cached path.
        bindLimitedActivities(null);
        bindComicInfo(null);

        tabLayout = root.findViewById(R.id.ll_comic_tab_layout);
        layoutParams = (CoordinatorLayout.LayoutParams) tabLayout.getLayoutParams();
        ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(new TabLayoutBehavior());

        chaptersTab = (TextView) tabLayout.findViewById(R.id.tv_tab_chapters);
        chaptersTab.setOnClickListener(this);
        commentsTab = (TextView) tabLayout.findViewById(R.id.tv_tab_comments);
        commentsTab.setOnClickListener(this);
        // Restyles the tabs from selectedTab, which may be 1 if the user was on comments before
        // the view was recreated.
        updateTabs();

        setupViewPager(root);

        bottomLayout = root.findViewById(R.id.cl_bottom_layout);
        ViewClickCoolDownSet.setClickCoolDown(favButton);
        // comicDetail survives view recreation, so a returning view shows the favorited style at
        // once. On first creation it is null, and the layout's default text stays.
        if (isFavorited()) {
            favButton.setText(R.string.favorited);
            favButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
        }

        readButton = (TextView) bottomLayout.findViewById(R.id.tv_read_history);
        // Before user state exists, the button is disabled with tag 1, so onClick ignores it until
        // bindReadButton sets tag 2 or 3.
        if (comicDetail == null) {
            readButton.setText(R.string.loading);
            readButton.setEnabled(false);
            // Initialize with mode unknown
            readButton.setTag(1);
        } else {
            bindReadButton(comicDetail);
        }
        readButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(readButton);

        // force is true because the fresh views carry the layout's default look. The flags kept
        // from the old view say which style to reapply.
        if (coverCollapsed) {
            coverBehavior.applyCollapsedTitleBar(true);
        } else {
            coverBehavior.applyExpandedTitleBar(true);
        }

        if (titleElevated) {
            descBehavior.setElevatedTitle(tabLayout, true);
        } else {
            descBehavior.clearElevatedTitle(tabLayout, true);
        }

        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onDestroy() {
        // Stops the two watchers registered in onCreate. The chapter list is cleared in place, and
        // it is the same list object loadComicDetail handed to the view model.
        super.onDestroy();
        Logger.debug(getLogTag(), "===>onDestroy");
        WeComicsApp.getInstance().getNetClient().unregister(100, chapterListWatcher);
        WeComicsApp.getInstance().getNetClient().unregister(361, finishWatcher);

        if (chapterList != null) {
            chapterList.clear();
        }

        comicDetail = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so the destroyed view tree is not kept alive. The countdown
        // is dropped as well, so the next bindLimitedActivities starts a fresh counter with no
        // earlier value to seed its text.
        viewPager = null;
        coverLayout = null;
        coverImage = null;
        titleText = null;
        tagsText = null;
        updateDaysText = null;
        titleBarLayout = null;
        navTitleText = null;
        backButton = null;
        downloadButton = null;
        shareButton = null;
        notificationLayout = null;
        notificationText = null;
        countdown = null;
        descLayout = null;
        otherNotificationsLayout = null;
        descText = null;
        descActionText = null;
        authorText = null;
        freshnessText = null;
        favoriteCountText = null;
        commentCountText = null;
        tabLayout = null;
        chaptersTab = null;
        commentsTab = null;
        readButton = null;
        favButton = null;
        rootView = null;
        bottomLayout = null;
    }

    @Override
    public boolean onNavBack(boolean byGesture) {
        // Returns true only when the intercept popup was actually opened.
        return showInterceptPopupIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();

        /*
          Send comic details page exit event to firebase.
         */
        FirebaseAnalyticsWrapper.logCommonEvent("OnComicDetailPage");
    }

    @Override
    protected void onRegisterEventWatchers() {
        // Events 202 and 303 share purchaseWatcher, which branches on the event id. Each register
        // here has a matching unregister in onUnregisterEventWatchers.
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(1, readChapterWatcher);
        eventManager.register(2, favoriteStateWatcher);
        eventManager.register(-99, networkWatcher);

        eventManager.register(201, favoriteWatcher);
        eventManager.register(202, purchaseWatcher);
        eventManager.register(303, purchaseWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(1, readChapterWatcher);
        eventManager.unregister(2, favoriteStateWatcher);
        eventManager.unregister(-99, networkWatcher);

        eventManager.unregister(201, favoriteWatcher);
        eventManager.unregister(202, purchaseWatcher);
        eventManager.unregister(303, purchaseWatcher);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to this fragment, so the child pages in the pager can reach the same instance
        // through the parent.
        viewModel = new ViewModelProvider(this).get(ChapterViewModel.class);
        // Posted so it runs after the bottom bar has been laid out and has a real window position.
        // Its Y coordinate and the comic id are then handed to the view model.
        bottomLayout.post(() -> {
                    int[] location = new int[2];
                    bottomLayout.getLocationInWindow(location);
                    viewModel.getBottomLayoutY().b(location[1]);
                    viewModel.getComicId().b(item.comicId);
                }
        );
        // Observed with the view's lifecycle owner, so it stops with the view. It repeats the same
        // three loads as the initial load below, each of which reuses its cache when present.
        viewModel.getReloadEvent().a(getViewLifecycleOwner(), e -> {
            loadPurchasedChapters();
            loadComicDetail();
            loadUserComicInfo();
        });
        loadPurchasedChapters();
        loadComicDetail();
        loadUserComicInfo();
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // Becoming visible reports the description exposure (at most once per visible period) and
        // resumes the countdown. Becoming hidden re-arms the report and pauses the countdown.
        if (visible) {
            reportDescriptionShown();
            if (countdown != null) {
                countdown.resume();
            }
        } else {
            visibilityReported = false;
            if (countdown != null) {
                countdown.pause();
            }
        }
    }

    /**
     * Label used only in the description touch logs. Codes not listed here print in brackets, so
     * an action code of 5 yields "[5]".
     */
    private static String actionName(int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            return "Down";
        } else if (action == MotionEvent.ACTION_MOVE) {
            return "Move";
        } else if (action == MotionEvent.ACTION_UP) {
            return "";
        } else if (action == MotionEvent.ACTION_CANCEL) {
            return "Cancel";
        } else {
            return "[" + action + "]";
        }
    }

    /**
     * A finishState of 2 shows the ic_end drawable at the start and leaves the text alone.
     * Otherwise the formatted update days are shown. An empty day string hides the view with
     * INVISIBLE, which keeps its space in the cover layout.
     */
    private void bindUpdateDays(Comic info) {
        if (info == null) {
            return;
        }

        String day = formatDaysOfWeek(info.updateDays);
        if (info.finishState == 2) {
            Drawable drawable = getDrawable(R.drawable.ic_end);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            updateDaysText.setVisibility(View.VISIBLE);
            updateDaysText.setCompoundDrawables(drawable, null, null, null);
        } else if (!TextUtils.isEmpty(day)) {
            updateDaysText.setVisibility(View.VISIBLE);
            updateDaysText.setText(day);
        } else {
            updateDaysText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decides whether the description needs a fold toggle. Line counts exist only after layout, so
     * the work is posted; if the text still has no Layout, the runnable reposts itself on descText
     * until it does.
     */
    private void updateDescriptionExpand() {
        if (descActionText == null) {
            return;
        }

        descActionText.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the view is gone. Without this guard, descText would
                // already be null when the check below runs.
                if (!mViewAttached) {
                    return;
                }

                Layout layout = descText.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    int	maxLines = descText.getMaxLines();
                    // The text is cut off when it has more lines than allowed, or exactly the
                    // limit with an ellipsis on the last line. For example, with maxLines 2 and 3
                    // laid-out lines, "full text" appears; a 2-line text with no ellipsis falls
                    // through.
                    if (lines > maxLines || lines == maxLines && layout.getEllipsisCount(lines - 1) > 0) {
                        descActionText.setVisibility(View.VISIBLE);
                        descExpanded = false;
                        descActionText.setText(R.string.full_text);
                        descActionText.setOnClickListener(v -> {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_id", getPageName());
                            params.put("mod_id", "");
                            params.put("mod_name", "description");
                            params.put("button_id", "description_more");
                            params.put("item_type", "comic");
                            params.put("item_id", String.valueOf(item.comicId));
                            params.put("context_type", "comic");
                            params.put("context_id", String.valueOf(item.comicId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", params);

                            // Collapsing always returns to 2 lines, not to the maxLines field, so
                            // the folded height stays fixed even if the field held another value.
                            if (descExpanded) {
                                descText.setMaxLines(2);
                                descActionText.setText(R.string.full_text);
                                descExpanded = false;
                            } else {
                                descText.setMaxLines(Integer.MAX_VALUE);
                                descActionText.setText(R.string.collapse);
                                descExpanded = true;
                            }
                        });
                    } else if (maxLines == Integer.MAX_VALUE) {
                        descActionText.setVisibility(View.VISIBLE);
                        descExpanded = true;
                        descActionText.setText(R.string.collapse);
                        descActionText.setOnClickListener(v -> {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_id", getPageName());
                            params.put("mod_id", "");
                            params.put("mod_name", "description");
                            params.put("button_id", "description_more");
                            params.put("item_type", "comic");
                            params.put("item_id", String.valueOf(item.comicId));
                            params.put("context_type", "comic");
                            params.put("context_id", String.valueOf(item.comicId));
                            BeaconWrapper.trackEventWithParams("OnPageClick", params);

                            if (descExpanded) {
                                descText.setMaxLines(2);
                                descActionText.setText(R.string.full_text);
                                descExpanded = false;
                            } else {
                                descText.setMaxLines(Integer.MAX_VALUE);
                                descActionText.setText(R.string.collapse);
                                descExpanded = true;
                            }
                        });
                    } else {
                        descActionText.setVisibility(View.GONE);
                    }
                    // Stores the current limit so a recreated view (see onFindViews) restores the
                    // same folding.
                    ComicDetailFragment.this.maxLines = descText.getMaxLines();
                } else {
                    descText.post(this);
                }
            }
        });
    }

    private void updateTabs() {
        // Bounds must be set because setCompoundDrawables uses the drawable's own bounds. The one
        // indicator drawable moves to whichever tab is selected.
        Drawable drawable = getDrawable(R.drawable.ic_tab_indicator);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (selectedTab == 0) {
            chaptersTab.setTextColor(getColor(R.color.app_main_text_color));
            chaptersTab.setCompoundDrawables(null, null, null, drawable);
            commentsTab.setTextColor(getColor(R.color.app_main_text_color_grey));
            commentsTab.setCompoundDrawables(null, null, null, null);
        } else {
            chaptersTab.setTextColor(getColor(R.color.app_main_text_color_grey));
            chaptersTab.setCompoundDrawables(null, null, null, null);
            commentsTab.setTextColor(getColor(R.color.app_main_text_color));
            commentsTab.setCompoundDrawables(null, null, null, drawable);
        }
    }

    /**
     * Includes at most the first three tags, each prefixed with "#" and separated by four spaces.
     * For example, tags A and B give "#A    #B", and an empty or null list gives "".
     */
    private String formatTags(List<Comic.ComicTag> tagList) {
        if (tagList == null || tagList.isEmpty()) {
            return "";
        }

        int size = tagList.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i < 3) {
                builder.append("#").append(tagList.get(i).name);
            } else {
                break;
            }
            if (i != size - 1) {
                builder.append("    ");
            }
        }

        return builder.toString();
    }

    private boolean isFavorited() {
        // A collectionState of 2 means favorited. Any other value, or no loaded user state, counts
        // as not favorited.
        return comicDetail != null && comicDetail.collectionState == 2;
    }

    private void setFavorited(boolean favorite) {
        // Only the cached user state changes. With no comicDetail the call has no effect, and
        // isFavorited keeps returning false.
        if (comicDetail != null) {
            if (favorite) {
                comicDetail.collectionState = 2;
            } else {
                comicDetail.collectionState = 1;
            }
        }
    }

    private Comic.ComicUserState.ReadHistory getCurrentChapter() {
        // Never returns null. The fallback is a new object, so writes to it are lost;
        // setReadChapter is the way to update the cached history.
        if (comicDetail != null && comicDetail.readHistory != null) {
            return comicDetail.readHistory;
        }
        return new Comic.ComicUserState.ReadHistory();
    }

    private void setReadChapter(long chapterId, int chapterSeqNo) {
        // Only updates an existing history. It creates none, so a user state loaded without
        // history keeps showing "read now" on later rebinds.
        if (comicDetail != null && comicDetail.readHistory != null) {
            comicDetail.readHistory.chapterId = chapterId;
            comicDetail.readHistory.chapterSeqNo = chapterSeqNo;
        }
    }

    // Lays out the cover and switches the title bar style while scrolling.
    private class CoverBehavior extends CoordinatorLayout.Behavior<View> {

        /**
         * Both heights are captured lazily in b once the views have been measured. Zero means "not
         * yet known".
         */
        private int collapsedHeight;
        private int expandedHeight;
        private boolean firstLayout = true;

        public CoverBehavior() {
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            // The first layout restores the top saved in onClearViews, or 0. Later layouts keep
            // the current top, so offsets applied by scrolling survive a relayout pass.
            int top;
            if (firstLayout) {
                if (coverTop != Integer.MIN_VALUE) {
                    top = coverTop;
                } else {
                    top = 0;
                }
                firstLayout = false;
            } else {
                top = child.getTop();
            }
            child.layout(0, top, parent.getWidth(), top + child.getMeasuredHeight());
            return true;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View directTargetChild, View target, int axes, int type) {
            // Records the cover's full height and the title bar height the first time each is
            // nonzero. It returns true only when both are known, so nothing is accepted before the
            // first measured layout.
            if (expandedHeight == 0) {
                expandedHeight = child.getHeight();
            }
            if (collapsedHeight == 0) {
                collapsedHeight = titleBarLayout.getHeight();
            }
            return expandedHeight > 0 && collapsedHeight > 0;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
            consumed[0] = 0;
            // Upward content scroll (dy > 0) is taken by the cover until its bottom reaches the
            // title bar height. For example, bottom 600, collapsed height 120, dy 50 gives s = 480
            // and consumes 50; bottom 140 with dy 50 gives s = 20 and consumes only 20.
            if (dy > 0) {
                int bottom = child.getBottom();
                // The cover is fully collapsed here, so it takes nothing and switches the title
                // bar to its solid style; later calls skip the restyle through the coverCollapsed
                // check.
                if (bottom <= collapsedHeight) {
                    consumed[1] = 0;
                    applyCollapsedTitleBar(false);
                } else {
                    int s = bottom - collapsedHeight;
                    consumed[1] = s >= dy ? dy : s;
                    ViewCompat.e(child, -consumed[1]);
                }
            }
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            consumed[0] = 0;
            // Downward leftover is split: the description takes its share first, and the rest
            // reopens the cover. Example: dyUnconsumed -100, and the description takes -30,
            // leaving -70. With cover bottom 500 and expanded height 600, s = -100 is clamped to
            // -70. The cover moves down 70, and the description's pendingOffset becomes 30 + 70 =
            // 100, so it follows the cover.
            if (dyUnconsumed < 0) {
                DescriptionBehavior descBehavior = (DescriptionBehavior) ((CoordinatorLayout.LayoutParams) descLayout.getLayoutParams()).d();
                // The description's layout params must carry a DescriptionBehavior. Otherwise this
                // throws, since the split below depends on it.
                if (descBehavior == null) {
                    throw new RuntimeException();
                }
                int s = descBehavior.computeScrollConsumed(descLayout, dyUnconsumed);
                int remaining = dyUnconsumed;
                // Only stored here. DescriptionBehavior.onNestedScroll applies consumedScroll and
                // pendingOffset to the description view.
                descBehavior.consumedScroll = s;
                descBehavior.pendingOffset = -s;
                dyUnconsumed -= s;
                if (dyUnconsumed < 0) {
                    int bottom = child.getBottom();
                    if (bottom >= expandedHeight) {
                        consumed[1] = 0;
                    } else {
                        applyExpandedTitleBar(false);
                        // Reports the whole original leftover as consumed once the cover can still
                        // expand, even if the clamp above moved the cover by less.
                        consumed[1] = remaining;
                        s = bottom - expandedHeight;
                        if (s < dyUnconsumed) {
                            s = dyUnconsumed;
                        }
                        ViewCompat.e(child, -s);
                        descBehavior.pendingOffset -= s;
                    }
                }
            }
        }

        /**
         * force bypasses the state check for freshly bound views. Otherwise the title bar is
         * restyled only on the transition into the collapsed state: solid background, dark icons,
         * elevation on Lollipop and above, and a centered notification without the clock icon.
         */
        private void applyCollapsedTitleBar(boolean force) {
            if (force || !coverCollapsed) {
                titleBarLayout.setBackgroundColor(getColor(R.color.app_main_color));
                navTitleText.setVisibility(View.VISIBLE);
                navTitleText.setTextColor(getColor(R.color.app_main_text_color));

                backButton.setImageResource(R.drawable.ic_back_black);
                backButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
                downloadButton.setImageResource(R.drawable.ic_download_black);
                downloadButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);
                shareButton.setImageResource(R.drawable.ic_share_black);
                shareButton.setBackgroundResource(R.drawable.btn_small_round_dark_gray_bg);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    titleBarLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
                    notificationLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
                }

                notificationText.setCompoundDrawables(null, null, null, null);
                notificationText.setGravity(Gravity.CENTER);

                coverCollapsed = true;
            }
        }

        /**
         * The mirror of applyCollapsedTitleBar: a transparent bar, white icons on gray buttons, no
         * elevation, and the clock icon with start alignment restored on the notification.
         */
        private void applyExpandedTitleBar(boolean force) {
            if (force || coverCollapsed) {
                titleBarLayout.setBackground(null);
                navTitleText.setVisibility(View.INVISIBLE);
                backButton.setImageResource(R.drawable.ic_back_white2);
                backButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                downloadButton.setImageResource(R.drawable.ic_download_white);
                downloadButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                shareButton.setImageResource(R.drawable.ic_share_white);
                shareButton.setBackgroundResource(R.drawable.btn_small_round_gray_bg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    titleBarLayout.setElevation(0);
                    notificationLayout.setElevation(0);
                }
                Drawable drawable = getDrawable(R.drawable.ic_time);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                notificationText.setCompoundDrawables(drawable, null, null, null);
                notificationText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                coverCollapsed = false;
            }
        }
    }

    // Layout the description below the notification layout.
    private class DescriptionBehavior extends CoordinatorLayout.Behavior<View> {

        private boolean firstLayout = true;
        /**
         * pendingOffset and consumedScroll are written only by CoverBehavior.onNestedScroll. This
         * behavior's onNestedScroll applies whatever values were stored last.
         */
        private int pendingOffset;
        private int consumedScroll;
        private VelocityTracker velocityTracker;
        private int touchSlop;
        private int initialTouchY;
        private boolean dragging;
        private boolean touchInDescription;
        private boolean interceptLogged;
        private boolean touchLogged;

        DescriptionBehavior() {
            ViewConfiguration config = ViewConfiguration.get(mBaseActivity);
            // The platform touch slop, used below as the minimum vertical distance before a
            // gesture counts as a drag.
            touchSlop = config.getScaledTouchSlop();
            config.getScaledMaximumFlingVelocity();
        }

        private boolean isTouchInDescription(View parent, int y) {
            // With the cover collapsed, touches above the notification strip's bottom belong to
            // the title area, not the description.
            if (coverCollapsed && y < notificationLayout.getBottom()) {
                Logger.info("DescBehavior", "Down on cover or notification layout, skip.");
                return false;
            }

            // Otherwise the touch counts only when it lies strictly between the passed view's top
            // (the description, as called) and the tab strip's bottom.
            return y > parent.getTop() && y < tabLayout.getBottom();
        }

        @Override
        public boolean a(CoordinatorLayout parent, View child, MotionEvent event) {
            // Coordinates are rounded to the nearest pixel by adding 0.5 before truncating.
            int action = event.getActionMasked();
            int x = (int) (event.getX() + 0.5f);
            int y = (int) (event.getY() + 0.5f);
            // Logs every non-move event, and only the first move after each down, so long drags do
            // not flood the log.
            if (action != MotionEvent.ACTION_MOVE || !interceptLogged) {
                Log.i("DescBehavior", "onInterceptTouchEvent(), action = " + actionName(action) + ""
                        + x + "" + y + "]");
                if (!interceptLogged) {
                    interceptLogged = true;
                }
            }

            // Each down event re-decides whether the whole gesture belongs to the description.
            // Every later event of that gesture follows this decision.
            if (action == MotionEvent.ACTION_DOWN) {
                touchInDescription = isTouchInDescription(child, y);
                if (!touchInDescription) {
                    Logger.info("DescBehavior", "Down event not in expected bound.");
                }
                // Reset the log flags on every down event
                interceptLogged = false;
                touchLogged = false;
            }

            if (!touchInDescription) {
                return false;
            }

            // The tracker is obtained lazily and fed every event of an accepted gesture. An up
            // event clears its samples.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    initialTouchY = y;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        // A drag starts once the vertical distance exceeds the touch slop. For
                        // example, with a slop of 24, a down at y 300 and a move to y 330 gives 30
                        // > 24, and from then on this method returns true.
                        int sy = y - initialTouchY;
                        if (Math.abs(sy) > touchSlop) {
                            dragging = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    velocityTracker.clear();
                    break;
            }

            return dragging;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, MotionEvent event) {
            int action = event.getActionMasked();
            int x = (int) (event.getX() + 0.5f);
            int y = (int) (event.getY() + 0.5f);
            if (action != MotionEvent.ACTION_MOVE || !touchLogged) {
                Log.i("DescBehavior", "onTouchEvent(), action = " + actionName(action) + ""
                        + x + "" + y + "]");
                if (!touchLogged) {
                    touchLogged = true;
                }
            }

            if (!touchInDescription) {
                return false;
            }

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            if (action == MotionEvent.ACTION_DOWN) {
                touchLogged = false;
            }

            return true;
        }

        /**
         * Returns how much of a downward scroll (negative offset) the description takes to come
         * back into view, never positive. Example: height 400, with its bottom 250 below the
         * notification strip, leaves 150 hidden. An offset of -100 returns -100, and an offset of
         * -200 returns -150.
         */
        int computeScrollConsumed(View child, int scrollOffset) {
            if (scrollOffset >= 0) {
                return 0;
            }

            int s1 = child.getHeight();
            int s2 = child.getBottom() - notificationLayout.getBottom();
            if (s2 >= s1) {
                return 0;
            }

            s1 -= s2;
            return s1 >= -scrollOffset ? scrollOffset : -s1;
        }

        private void setElevatedTitle(View target, boolean force) {
            // Unless forced, it acts only when the flag changes, so repeated scroll steps do not
            // reset the elevation each time.
            if (force || !titleElevated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tabLayout.setElevation(getDimension(R.dimen.app_title_bar_elevation));
                }
                target.getId();
                titleElevated = true;
            }
        }

        private void clearElevatedTitle(View target, boolean force) {
            if (force || titleElevated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tabLayout.setElevation(0);
                }
                target.getId();
                titleElevated = false;
            }
        }

        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // Makes this behavior depend on the notification panel, so the panel's changes reach
            // the description's layout.
            return dependency.getId() == R.id.fl_notification_panel;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View directTargetChild, View target, int axes, int type) {
            // Accept all nested scrolls.
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            // Three placements. The first layout uses the saved top, or sits under the
            // notification. A collapsed cover with elevated tabs pins the description's bottom to
            // the notification bottom, so it is fully scrolled away. A collapsed cover without
            // elevation keeps the current top. An expanded cover puts it right under the
            // notification.
            int height = child.getMeasuredHeight();
            if (firstLayout) {
                if (descTop != Integer.MIN_VALUE) {
                    child.layout(0, descTop, parent.getWidth(), descTop + height);
                } else {
                    int top = notificationLayout.getBottom();
                    child.layout(0, top, parent.getWidth(), top + height);
                }
                firstLayout = false;
            } else if (coverCollapsed) {
                if (titleElevated) {
                    int bottom = notificationLayout.getBottom();
                    child.layout(0, bottom - height, parent.getWidth(), bottom);
                } else {
                    int top = child.getTop();
                    child.layout(0, top, parent.getWidth(), top + height);
                }
            } else {
                int top = notificationLayout.getBottom();
                child.layout(0, top, parent.getWidth(), top + height);
            }
            return true;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
            consumed[0] = 0;
            // Like the cover's pre-scroll, but it stops at the notification's bottom: an upward
            // scroll slides the description under the strip, and once fully hidden the tabs gain
            // elevation.
            if (dy > 0) {
                int bottom = child.getBottom();
                int layoutBottom = notificationLayout.getBottom();
                if (bottom <= layoutBottom) {
                    consumed[1] = 0;
                    setElevatedTitle(target, false);
                } else {
                    int s = bottom - layoutBottom;
                    consumed[1] = s >= dy ? dy : s;
                    ViewCompat.e(child, -consumed[1]);
                }
            }
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            // A downward leftover applies the share and offset stored by CoverBehavior and drops
            // the tab elevation. An upward leftover means the content is still scrolling up, so
            // the tabs become elevated.
            if (dyUnconsumed < 0) {
                consumed[1] = consumedScroll;
                ViewCompat.e(child, pendingOffset);
                clearElevatedTitle(target, false);
            } else if (dyUnconsumed > 0) {
                setElevatedTitle(target, false);
            }
        }
    }

    // Layout the notification below the cover.
    private class NotificationBehavior extends CoordinatorLayout.Behavior<View> {

        public NotificationBehavior() {
        }

        /**
         * Recomputed on every layout and every cover change from coverLayout's current bottom, so
         * the strip tracks the cover while it scrolls.
         */
        private void layoutNotification(CoordinatorLayout parent, View child) {
            parent.c(child, ViewCompat.p(parent));
            ViewCompat.e(child, coverLayout.getBottom());
        }

        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // Depends only on the cover, matched by its view id.
            return dependency.getId() == R.id.fl_cover_layout;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View dependency) {
            layoutNotification(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            layoutNotification(parent, child);
            return true;
        }
    }

    // Layout tabs below description and before view pager.
    private class TabLayoutBehavior extends CoordinatorLayout.Behavior<View> {

        public TabLayoutBehavior() {
        }

        /**
         * Uses the description's current bottom, so the tabs move with the description as it
         * scrolls or expands.
         */
        private void layoutTabs(CoordinatorLayout parent, View child) {
            parent.c(child, ViewCompat.p(parent));
            ViewCompat.e(child, descLayout.getBottom());
        }

        @Override
        public boolean a(CoordinatorLayout parent, View child, View dependency) {
            // Depends only on the description layout, matched by its view id.
            return dependency.getId() == R.id.cl_comic_desc_layout;
        }

        @Override
        public boolean b(CoordinatorLayout parent, View child, View dependency) {
            layoutTabs(parent, child);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            layoutTabs(parent, child);
            return true;
        }
    }

    // Layout view pager below tabs
    private class ViewPagerBehavior extends CoordinatorLayout.Behavior<ViewPager> {

        public ViewPagerBehavior() {
        }

        private void layoutPager(CoordinatorLayout parent, View child) {
            // The pager fills whatever is left below the fixed chrome. For example, parent 2000,
            // title 150, notification 100, tabs 120, bottom 160 give a height of 1470; the cover
            // and description are not subtracted, since they scroll away.
            int height = parent.getHeight() - titleBarLayout.getHeight() - notificationLayout.getHeight()
                    - tabLayout.getHeight() - bottomLayout.getHeight();
            ViewGroup.MarginLayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            // Layout params are written only when the height changes, because setLayoutParams
            // requests another layout and would otherwise do so on every dependency change.
            if (layoutParams.height != height) {
                layoutParams.height = height;
                child.setLayoutParams(layoutParams);
            }
            int top = tabLayout.getBottom();
            child.layout(0, top, parent.getWidth(), top + height);
        }

        @Override
        public boolean b(CoordinatorLayout parent, ViewPager child, View dependency) {
            layoutPager(parent, child);
            return true;
        }

        @Override
        public boolean a(CoordinatorLayout parent, ViewPager child, View dependency) {
            // Depends on the tab strip, so the pager is placed again each time the tabs move.
            return dependency.getId() == R.id.ll_comic_tab_layout;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, ViewPager child, int layoutDirection) {
            layoutPager(parent, child);
            return true;
        }
    }

    /**
     * For event 361, args[0] must be a comic id. A match finishes the hosting activity after a
     * delay.
     */
    private EventManager.Watcher finishWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            if (eventId == 361) {
                long id = (long) args[0];
                if (id == item.comicId) {
                    finishActivityWithDelay();
                }
            }
        }
    };

    private EventManager.Watcher favoriteWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Reads the comic id from args[1], not args[0], and forwards the whole args array
            // unchanged to the view model's interaction event.
            long id = (long) args[1];
            if (id == item.comicId) {
                viewModel.getInteractionEvent().b(args);
            }

        }
    };

    private EventManager.Watcher readChapterWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // When chapter has been read, save the chapterSeqNo to view model
            UserSession session = (UserSession) args[0];
            // args[0] must be a UserSession. A null session is ignored.
            if (session == null) {
                return;
            }
            long id = session.userAccount.comicId;
            if (id == item.comicId) {
                setReadChapter(session.userProfile.chapterId, session.userProfile.chapterSeqNo);
                int chapterSeqNo = session.userProfile.chapterSeqNo;
                // A sequence number of -1 means the event carries no chapter. The button then
                // shows tag 2 with the cached history's number (or the default from a new
                // ReadHistory); any other number shows tag 3 with it.
                if (chapterSeqNo != -1){
                    readButton.setTag(3);
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, chapterSeqNo));
                }else {
                    readButton.setTag(2);
                    readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, getCurrentChapter().chapterSeqNo));
                }
                readButton.setEnabled(true);
                Log.e("===>", "" + chapterSeqNo);
                // The raw sequence number, including -1, is passed to the view model.
                viewModel.getReadChapterNumber().b(chapterSeqNo);
            }
        }
    };

    private EventManager.Watcher purchaseWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // args[0] is the comic id and args[1] a chapter id; both must be boxed longs or the
            // casts fail.
            long id = (long) args[0];
            long chapterId = (long) args[1];
            if (id == item.comicId) {
                if (eventId == 202) {
                    // Appends only when the list has already loaded. The view model receives the
                    // list even when it is still null.
                    if (purchasedIds != null) {
                        purchasedIds.add(chapterId);
                    }
                    // update purchased chapter ids viewModel
                    Logger.debug("===>", "");
                    if (viewModel != null) {
                        viewModel.getPurchasedIds().b(purchasedIds);
                    }
                } else if (eventId == 303) {
                    Logger.debug("===>", "发送点赞状态：" + args[2]);
                    viewModel.getInteractionEvent().b(args);
                }
            }
        }
    };

    // Reload purchased chapters and the user state
    private EventManager.Watcher chapterListWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Setting the field to null makes the next loadPurchasedChapters hit the network.
            // comicDetail is kept, so loadUserComicInfo republishes its cache when it is present.
            purchasedIds = null;
            if (mViewAttached) {
                loadPurchasedChapters();
                loadUserComicInfo();
            }
        }
    };

    private EventManager.Watcher favoriteStateWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Needs at least a comic id (args[0]) and a boolean state (args[1]). This fragment's
            // own addToFavorites and removeFromFavorites send exactly this shape.
            if (args == null || args.length < 2) {
                return;
            }
            long comicId = (long) args[0];
            boolean isFav = (boolean) args[1];
            if (comicId == item.comicId) {
                setFavorited(isFav);
                if (isFav) {
                    favButton.setText(R.string.favorited);
                    favButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_added, 0, 0);
                } else {
                    favButton.setText(R.string.favorite);
                    favButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_fav_not_added, 0, 0);
                }
                // Reload comic details after favorite state is modified
                loadComicDetail();
            }
        }
    };

    private EventManager.Watcher networkWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Runs the same three loads as onViewCreated. Each returns early with its cached value
            // when one exists.
            if (eventId == -99) {
                logI("Network connected, fresh data in background");
                loadPurchasedChapters();
                loadComicDetail();
                loadUserComicInfo();
            }
        }
    };

    /**
     * Called from onCreate so the tracker has the id before any view or request exists.
     */
    private void trackComicId(long id) {
        tracker.setComicId(String.valueOf(id));
    }

    private void reportFirstImageTime() {
        // The elapsed time is uptime minus openTime. For example, opening at 10000 and loading at
        // 10850 sends "850" together with the comic id.
        if (firstImageLoaded) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("time", String.valueOf(SystemClock.uptimeMillis() - openTime));
            params.put("comic_id", String.valueOf(item.comicId));
            BeaconWrapper.trackEventWithParams("load_first_image_wait_time", params);
            firstImageLoaded = false;
        }
    }

    private void reportDescriptionShown() {
        // The flag is set before sending, so the exposure goes out once until onVisibleChanged
        // clears it on hide.
        if (!visibilityReported) {
            visibilityReported = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "");
            params.put("mod_name", "description");
            params.put("item_type", "comic");
            params.put("item_id", String.valueOf(item.comicId));
            params.put("context_type", "comic");
            params.put("context_id", String.valueOf(item.comicId));
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
        }
    }

    private void bindLimitedActivities(Comic info) {
        // Returns without change when there are no activities, which leaves the layout's default
        // heights.
        if (info == null || info.limitedActivities == null || info.limitedActivities.isEmpty()) {
            return;
        }

        ViewGroup.LayoutParams mainParams = notificationLayout.getLayoutParams();
        ViewGroup.LayoutParams otherParams = otherNotificationsLayout.getLayoutParams();
        mainParams.height = 0;
        otherParams.height = 0;

        int itemCounts = info.limitedActivities.size();
        int height = getDimension(R.dimen.comic_limited_activity_height);
        mainParams.height = height;
        // One row for the main strip; every extra activity adds a row plus a 1-pixel divider. For
        // example, a row height of 40 with 3 activities gives the second layout (40 + 1) × 2 = 82.
        otherParams.height = itemCounts > 1 ? (height + 1) * (itemCounts - 1) : 0;

        // Rows are built only while the second layout is empty, so rebinding the same comic adds
        // no duplicates. Each row is a 1-pixel white divider followed by a single-line,
        // end-ellipsized text row with a clock icon.
        if (itemCounts > 1 && otherNotificationsLayout.getChildCount() == 0) {
            int marginWidth = getDimension(R.dimen.comic_limited_activity_horizontal_padding);
            for (Comic.LimitedActivity activity : info.limitedActivities) {
                View line = new View(mBaseActivity);
                line.setBackgroundColor(0xFFFFFFFF);
                otherNotificationsLayout.addView(
                        line,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1
                        )
                );
                AppCompatTextView notification = new AppCompatTextView(mBaseActivity);
                notification.setText(activity.title);
                notification.setGravity(Gravity.CENTER_VERTICAL);
                notification.setPadding(marginWidth, 0, marginWidth, 0);
                notification.setMaxLines(1);
                notification.setEllipsize(TextUtils.TruncateAt.END);
                notification.setTextColor(getColor(R.color.fg_text_comic_activity));
                notification.setTextSize(13);
                Drawable drawable = getDrawable(R.drawable.ic_time);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                notification.setCompoundDrawablePadding(getDimension(R.dimen.dimen_8dp));
                notification.setCompoundDrawables(drawable, null, null, null);
                otherNotificationsLayout.addView(
                        notification,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                height
                        )
                );
            }
        }

        Comic.LimitedActivity topLimitedActivity = info.limitedActivities.get(0);
        // The difference of the server's end and current times is truncated to int. Zero or less
        // shows the plain title and starts no countdown.
        int countdown = (int) (topLimitedActivity.endTime - topLimitedActivity.nowTime);
        if (countdown <= 0) {
            notificationText.setText(topLimitedActivity.title);
            return;
        }

        // If countdown is finished already, set the text to the title by default.
        if (this.countdown != null && this.countdown.isFinished()) {
            notificationText.setText(topLimitedActivity.title);
        }

        // Initialize with previous state
        if (this.countdown != null) {
            SpanAppendBuilder builder = new SpanAppendBuilder();
            builder.append(topLimitedActivity.title);
            builder.append(' ');
            builder.append(formatCountdown(this.countdown.getRemainingValue()), new StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            notificationText.setText(builder);
        }

        // Always replaces the counter with a new one running from 0 to the computed value. Its
        // listener writes the bold remaining time after the title, and only while the view is
        // attached.
        this.countdown = new TimeCounter();
        this.countdown.setValues2(0, countdown);
        this.countdown.setListener(new TimeCounter.TimerListener() {
            @Override
            public void onValueUpdated(int previous, int now) {
                if (mViewAttached) {
                    SpanAppendBuilder builder = new SpanAppendBuilder();
                    builder.append(topLimitedActivity.title);
                    builder.append(' ');
                    builder.append(formatCountdown(now), new StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    notificationText.setText(builder);
                }
            }
        });
        this.countdown.start2();
        // The heights computed above take effect only here, after the counter has started.
        notificationLayout.setLayoutParams(mainParams);
        otherNotificationsLayout.setLayoutParams(otherParams);
    }

    private void bindComicInfo(Comic info) {
        if (info == null) {
            return;
        }

        // Hides the author line when no non-null list of names is given. Otherwise the joined
        // names fill a formatted string.
        String authors = joinAuthors(info.artistName);
        if (authors.length() > 0) {
            authorText.setVisibility(View.VISIBLE);
            authorText.setText(getStringSafe(R.string.fmt_by_some_author, authors));
        } else {
            authorText.setVisibility(View.GONE);
        }

        tagsText.setText(formatTags(info.tags));

        descText.setText(info.briefIntrd);
        // Recomputes the fold toggle because the new text may need a different number of lines.
        updateDescriptionExpand();

        // Popularity, favorite and comment counts all go through AppUtils.formatCount for display.
        freshnessText.setText(AppUtils.formatCount(info.pgvCount));
        favoriteCountText.setText(AppUtils.formatCount(info.collectCount));
        commentCountText.setText(AppUtils.formatCount(info.commentCount));
    }

    /**
     * Trims each name and joins them with ", ". For example, [" A ", "B"] gives "A, B", and a null
     * or empty list gives "".
     */
    private String joinAuthors(List<String> artistName) {
        if (artistName == null || artistName.isEmpty()) {
            return "";
        }

        int size = artistName.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(artistName.get(i).trim());
            if (i != size - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    private void setupViewPager(View root) {
        viewPager = (ViewPager) root.findViewById(R.id.vp_comic_details);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        ViewPagerBehavior behavior = new ViewPagerBehavior();
        // The pager must also be a CoordinatorLayout child, so ViewPagerBehavior can size and
        // place it under the tabs.
        layoutParams.setBehavior(behavior);

        FragmentManager fm = getChildFragmentManager();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page changes that arrive after the view is gone are logged and ignored, since
                // the tab views are already null.
                if (!mViewAttached) {
                    logE("View pager detects page changing after detached.");
                    return;
                }
                selectedTab = position;
                updateTabs();
            }
        });
        // The adapter uses the child fragment manager, so the pages' fragments belong to this
        // fragment.
        viewPager.setAdapter(new ChapterPagerAdapter(fm));
    }

    private void bindReadButton(Comic.ComicUserState comicDetail) {
        // No user state, no history, or a sequence number of -1 all show "read now" with tag 2 and
        // publish chapter 0. A real history shows its chapter with tag 3.
        if (comicDetail == null || comicDetail.readHistory == null || comicDetail.readHistory.chapterSeqNo == -1) {
            readButton.setText(R.string.read_now);
            readButton.setTag(2);
            viewModel.getReadChapterNumber().b(0);
        } else {
            readButton.setTag(3);
            readButton.setText(getStringSafe(R.string.fmt_read_to_chapter_number, comicDetail.readHistory.chapterSeqNo));
            viewModel.getReadChapterNumber().b(comicDetail.readHistory.chapterSeqNo);
        }
        readButton.setEnabled(true);
    }

    private void loadComicDetail() {
        // Cache hit: republishes the chapters and rebinds the cached comic without a request. It
        // needs both a non-empty chapter list and comicInfo.
        if (chapterList != null && !chapterList.isEmpty() && comicInfo != null) {
            viewModel.getChapterList().b(chapterList);
            bindUpdateDays(comicInfo);
            bindLimitedActivities(comicInfo);
            bindComicInfo(comicInfo);
            return;
        }
        Http.get("v2/Comic/getDetail/comic_id/" + item.comicId)
                .enqueue(getViewLifecycleOwner(), new HttpCallback() {
                    @Override
                    public void onFailure(HttpResponse response) {
                        // On failure both the comic and the chapter list are published as null, so
                        // observers leave their loading state.
                        viewModel.getComic().b(null);
                        Logger.debug(getLogTag(), "加载当前漫画===>" + response.errorMessage);
                        viewModel.getChapterList().b(null);
                    }

                    @Override
                    public void onSucceed(HttpResponse response) {

                        Log.e(getLogTag(), "" + response.getBody());
                        List<Chapter> chapters = null;
                        // The body is parsed only when msg equals ""; any other msg publishes a
                        // null comic and leaves the chapter list untouched.
                        if ("".equals(response.getString("msg"))) {
                            String data = response.getString("data");
                            Comic info = response.parseObject(data, Comic.class);
                            // Stored before binding, so a later cache hit in this method sees it
                            // even when no chapters were parsed.
                            comicInfo = info;
                            if (info != null) {
                                bindUpdateDays(info);
                                bindLimitedActivities(info);
                                bindComicInfo(info);
                            }
                            viewModel.getComic().b(info);
                            String chapterListJson = response.getString(data, "chapter_list");
                            String chapterJson = response.getString(data, "chapter");
                            // Chapters come either under "chapter_list" or under "chapter"
                            if (chapterListJson != null) {
                                chapters = response.parseList(chapterListJson, Chapter.class);
                            } else if (chapterJson != null) {
                                chapters = response.parseList(chapterJson, Chapter.class);
                            }
                            if (chapters != null) {
                                // Chapter cover URLs in the response are relative; each gets
                                // cdn_base_url prepended once, here, before caching.
                                String baseUrl = response.getString(data, "cdn_base_url");
                                for (Chapter chapter1 : chapters) {
                                    chapter1.coverUrl = baseUrl + chapter1.coverUrl;
                                }
                            }
                            // Caches the list, or null if neither chapter field was present. A
                            // null makes the next call request again.
                            chapterList = chapters;
                            viewModel.getChapterList().b(chapters);
                        } else {
                            viewModel.getComic().b(null);
                        }
                    }
                });
    }

    private void loadUserComicInfo() {
        // Logged-out users get a null state and the "read now" button without a request.
        if (!WeComicsApp.getInstance().isLoggedIn()) {
            // Not logged in: publish an empty user state
            viewModel.getUserState().b((Comic.ComicUserState) null);
            bindReadButton(null);
            return;
        }
        // Reuses the cached user state. Nothing resets comicDetail except onDestroy, so a
        // read-history change reaches the button through readChapterWatcher instead of this path.
        if (comicDetail != null) {
            // Update read history.
            viewModel.getUserState().b(comicDetail);
            bindReadButton(comicDetail);
            return;
        }
        Http
                .get("v1/UserComicChapter/getUserComicInfo/comic_id/" + item.comicId)
                .enqueue(getViewLifecycleOwner(), new HttpCallback() {
                    @Override
                    public void onFailure(HttpResponse response) {
                        // Reset the read button when the request fails
                        bindReadButton(null);
                        viewModel.getUserState().b(null);
                    }

                    @Override
                    public void onSucceed(HttpResponse response) {
                        Logger.debug(getLogTag(), "" + response.getBody());
                        // The user state is replaced only when msg equals "" and data exists.
                        // Otherwise the previous comicDetail, possibly null, is published as it
                        // is.
                        if ("".equals(response.getString("msg"))) {
                            String data = response.getString("data");
                            if (data != null) {
                                // The button stays in its loading state (tag 1) when the response
                                // carries no data, since bindReadButton is not called then.
                                comicDetail = response.parseObject(data, Comic.ComicUserState.class);
                                bindReadButton(comicDetail);
                            }
                        }
                        // Publish the user state
                        viewModel.getUserState().b(comicDetail);
                    }
                });
    }

    private void loadPurchasedChapters() {
        // Any non-null cache, even an empty list, is published without a request.
        if (purchasedIds != null) {
            viewModel.getPurchasedIds().b(purchasedIds);
            return;
        }
        Http
                .get("v1/Pay/android/getChapterBuyList/comic_id/" + item.comicId)
                .enqueue(getViewLifecycleOwner(), new HttpCallback() {
                    @Override
                    public void onFailure(HttpResponse response) {
                        viewModel.getPurchasedIds().b(null);
                    }

                    @Override
                    public void onSucceed(HttpResponse response) {
                        Logger.debug(getLogTag(), "===>加载已购买章节ID：" + response.getBody());
                        if ("".equals(response.getString("msg"))) {
                            String data = response.getString("data");
                            String chapters = response.getString(data, "chapter_buy_list");
                            Logger.debug(getLogTag(), "===>加载已购买章节ID：purchasedIds:" + chapters);
                            List<Chapter.ChapterIdItem> items
                                    = response.parseList(chapters, Chapter.ChapterIdItem.class);
                            // The ids are collected only when the list parses. The field is
                            // published either way, so observers get null on a missing list.
                            if (items != null) {
                                purchasedIds = Chapter.ChapterIdItem.collectChapterIds(items);
                                Logger.debug(getLogTag(), "===>加载已购买章节ID：ids:" + items.size());
                            }
                        }
                        viewModel.getPurchasedIds().b(purchasedIds);
                    }
                });
    }

    /**
     * Check if the global popup item is available.
     * @return
     *      true if app popup is displayed.
     */
    private boolean showInterceptPopupIfNeeded() {
        if (doLogsMatter()) {
            logI("checkInterceptionPopup().");
        }


        // A missing first-open time reads as 0, so the elapsed time is huge and the user counts as
        // old.
        long firstOpenTime = SharedPrefs.getLong("_first_open_time", 0L);
        long currentTime = System.currentTimeMillis();
        PopupListConfig.PopupItem popupItem = null;

        // Ignore if the popup item does not exist or the user is not a new user.
        if (currentTime - firstOpenTime < 86400000L) {
            if (doLogsMatter()) {
                logI("New user(app was installed in less than 24 hours)");
            }

            // The static data lock is held while scanning. The first item with popupPosition 2 and
            // popupType 2 is chosen.
            synchronized (StaticDataManager.getInstance().getLock()) {
                PrivilegeListData response = StaticDataManager.getInstance().getPopupInfo(WeComicsApp.getInstance().getLocaleTag());
                if (response != null && response.items != null) {
                    Iterator<PopupListConfig.PopupItem> it = response.items.iterator();
                    while (it.hasNext()) {
                        PopupListConfig.PopupItem candidate = it.next();
                        if (candidate.popupPosition == 2 && candidate.popupType == 2) {
                            popupItem = candidate;
                            break;
                        }
                    }
                }
            }
        } else if (doLogsMatter()) {
            logI("Old user(app has been installed more than a day)");
        }

        if (popupItem == null) {
            if (doLogsMatter()) {
                logI("Target popup item was not found.");
            }
            return false;
        } else if (doLogsMatter()) {
            logI("Target popup item was found.");
        }

        // A user who has entered the comic preview page skips this popup
        if (enteredPreview) {
            if (doLogsMatter()) {
                logI("Has entered into comic preview page, reset intercept flag.");
            }
            SharedPrefs.putInt2("_enter_cd_page_num", 0);
            return false;
        }

        int total = SharedPrefs.getInt("_enter_cd_page_num", 0);
        // A stored count of 3 or more means the popup threshold was already reached, so it is
        // never shown again.
        if (total >= 3) {
            // Current user has shown popup before, skip.
            if (doLogsMatter()) {
                logI("Popup already showed in comic details page for this user.");
            }
            return false;
        }

        // Counts exits without reading. For example, a stored 1 becomes 2 and returns false; a
        // stored 2 becomes 3 and goes on to open the popup, so it appears on the third such exit.
        total++;
        if (doLogsMatter()) {
            logI("Unexpected leaving, total count = " + total);
        }
        SharedPrefs.putInt2("_enter_cd_page_num", total);
        if (total < 3) {
            return false;
        }

        if (doLogsMatter()) {
            logI("Bring up intercept popup window.");
        }
        // The counter has already been written as 3 at this point, so if a popup is already
        // showing, this exit is skipped and later exits stop at the check above.
        if(AppConfig.showing)
        {
            return false;
        }
        Bundle params = new Bundle();
        params.putParcelable("_pp_item", popupItem);
        openInterceptPopup(params);
        return true;
    }

    private void openInterceptPopup(Bundle args) {
        // Adds the popup fragment under the tag "ComicPreviewPopup", committed immediately and
        // with no back-stack entry or transitions, and without replacing this fragment.
        FragmentLauncher launcher = new FragmentLauncher(this);
        launcher.setFragmentClass(AppConfig.class);
        launcher.setTag("ComicPreviewPopup");
        launcher.setArguments(args);
        launcher.setEnterTransition(null);
        launcher.setExitTransition(null);
        launcher.setCover(false);
        launcher.setReplace(false);
        launcher.setCommitNow(true);
        launcher.setAddToBackStack(false);
        launcher.build();
    }

    private void openChapter(long chapterId, int chapterWeight) {
        // Needs both the chapter list and the comic detail. Until loadComicDetail has succeeded,
        // the read button does nothing beyond its analytics.
        if (chapterList == null || comicInfo == null) {
            Logger.debug(getLogTag(), "===>mChapterList=" + chapterList);
            return;
        }

        // When fromPage is 1, the activity finishes first and event 360 carries the chapter id and
        // number to whoever listens.
        if (fromPage == 1) {
            finishActivityWithNoDelay();
            WeComicsApp.getInstance().getNetClient().sendEvent(360, chapterId, chapterWeight);
        } else {
            Bundle params = new Bundle();
            params.putSerializable("_item", ComicListResponse2.ComicInfo.fromComic(comicInfo));
            params.putBoolean("_item_updated", true);
            // Converts every chapter for the preview activity. The purchased ids go as a
            // Serializable and may still be null.
            ArrayList<ComicInfo> chapters = new ArrayList<>(chapterList.size());
            for (Chapter chapter : chapterList) {
                chapters.add(ComicInfo.fromComicDetail(chapter));
            }
            params.putParcelableArrayList("_chapters", chapters);
            params.putSerializable("_purchased_chapters", purchasedIds);
            params.putLong("_chapter_id", chapterId);
            params.putInt("_chapter_number", chapterWeight);
            params.putBoolean("_added_to_fav", isFavorited());
            // The server-side read position is sent separately from the requested chapter, which
            // can be the same chapter or a different one.
            params.putLong("_server_chp_id", getCurrentChapter().chapterId);
            params.putInt("_server_chp_number", getCurrentChapter().chapterSeqNo);

            Intent request = new Intent(mBaseActivity, ComicsPreviewActivity.class);
            request.putExtras(params);
            mBaseActivity.startActivity(request);
        }
        // Set on both paths, so the intercept popup is skipped from here on.
        enteredPreview = true;
    }

    private void shareComic() {
        Intent request = new Intent();
        request.setAction(Intent.ACTION_SEND);
        request.putExtra(Intent.EXTRA_TEXT, getStringSafe(R.string.share_text));
        request.setType("text/plain");
        Intent intent = Intent.createChooser(request, null);
        // Any exception from starting the chooser is reported and swallowed, so a missing share
        // target does not end the page.
        try {
            startActivity(intent);
        } catch (Exception e) {
            CrashHelper.reportException(e);
        }
    }

    private void addToFavorites() {
        // Disabled while the request runs to block repeated taps. Each outcome re-enables it only
        // if the view is still attached.
        favButton.setEnabled(false);
        HttpRequest request = Http.post("v1/Comic/collection/add");
        request.param("comic_id", item.comicId);
        request.enqueue(getViewLifecycleOwner(), new HttpCallback() {
                    @Override
                    public void onFailure(HttpResponse response) {
                        Logger.debug(getLogTag(), "" + response.errorMessage);
                        showToast(R.string.operation_failed);
                        if (mViewAttached) {
                            favButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onSucceed(HttpResponse response) {
                        Logger.debug(getLogTag(), "" + response.getBody());
                        if ("".equals(response.getString("msg"))) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_id", getPageName());
                            params.put("mod_id", "");
                            params.put("mod_name", "buttontools");
                            params.put("button_id", "comic_collection");
                            params.put("item_type", "comic");
                            params.put("item_id", String.valueOf(item.comicId));
                            params.put("context_type", "comic");
                            params.put("context_id", String.valueOf(item.comicId));
                            BeaconWrapper.trackEventWithParams("OnCollection", params);

                            // Event 2 with true also reaches this fragment's favoriteStateWatcher,
                            // which updates the cached state and the button text and reloads the
                            // detail.
                            WeComicsApp.getInstance().getNetClient().sendEvent(
                                    2, item.comicId, true);
                            showToast(R.string.add_to_fav_suc);

                            if (mViewAttached) {
                                // After a successful add, the push-state check runs only while the
                                // view is attached, since it needs the activity.
                                OpenPushChecker checker = new OpenPushChecker();
                                if (checker.shouldCheckPushState(true)) {
                                    checker.checkPushState(mBaseActivity);
                                }
                            }
                        } else {
                            showToast(R.string.operation_failed);
                        }

                        if (mViewAttached) {
                            favButton.setEnabled(true);
                        }
                    }
                });
    }

    private void removeFromFavorites() {
        // A logged-out user returns here without a toast or any UI change.
        if (!WeComicsApp.getInstance().isLoggedIn()) {
            return;
        }

        favButton.setEnabled(false);
        long[] comicIdList = {item.comicId};
        HttpRequest request = Http.post("v1/Comic/collection/del");
        // This endpoint takes a JSON array of ids, so the single comic id is wrapped in a
        // one-element array.
        request.param("comic_id_list", AppUtils.toJsonArray(comicIdList));
        request.enqueue(getViewLifecycleOwner(), new HttpCallback() {
                    @Override
                    public void onFailure(HttpResponse response) {
                        showToast(R.string.operation_failed);
                        if (mViewAttached) {
                            favButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onSucceed(HttpResponse response) {
                        if ("".equals(response.getString("msg"))) {

                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_id", getPageName());
                            params.put("mod_id", "");
                            params.put("mod_name", "buttontools");
                            params.put("button_id", "comic_uncollection");
                            params.put("item_type", "comic");
                            params.put("item_id", String.valueOf(item.comicId));
                            params.put("context_type", "comic");
                            params.put("context_id", String.valueOf(item.comicId));
                            BeaconWrapper.trackEventWithParams("UnCollection", params);

                            // Sends event 2 with false so the shared watcher restyles the button.
                            // The cached state is also cleared directly and published through
                            // getFavoriteState.
                            WeComicsApp.getInstance().getNetClient().sendEvent(
                                    2, item.comicId, false);

                            showToast(R.string.remove_from_fav_suc);
                            setFavorited(false);
                            viewModel.getFavoriteState().b(isFavorited());
                            // Records the id in CollectionPresetModel's deleted set.
                            if (item != null) {
                                CollectionPresetModel.addDeleted(item.comicId);
                            }
                        } else {
                            showToast(R.string.operation_failed);
                        }

                        if (mViewAttached) {
                            favButton.setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Each value indexes R.array.DayOfWeek directly, so it must lie inside that array's range. For
     * example, [1, 3] gives weeks[1] + ", " + weeks[3], and a null or empty list gives "".
     */
    private String formatDaysOfWeek(List<Integer> daysOfWeek) {
        StringBuilder builder = new StringBuilder();
        if (daysOfWeek != null) {
            int size = daysOfWeek.size();
            if (size > 0) {
                String[] weeks = getResources().getStringArray(R.array.DayOfWeek);
                for (int i = 0; i < size; i++) {
                    int week = daysOfWeek.get(i);
                    builder.append(weeks[week]);
                    if (i != size - 1) {
                        builder.append(", ");
                    }
                }
            }
        }
        return builder.toString();
    }

    private String formatCountdown(long duration) {
        // When the first element of the split duration is zero, the remaining three go to the
        // shorter format; otherwise all four go to the format with days.
        int[] t = AppUtils.splitDuration(duration);
        if (t[0] == 0) {
            return getStringSafe(R.string.fmt_time_count_down, t[1], t[2], t[3]);
        } else {
            return getStringSafe(R.string.fmt_time_count_down_with_days, t[0], t[1], t[2], t[3]);
        }
    }

    @Override
    public String getPageName() {
        // The page id used in every analytics map in this class. The enter/leave name below is a
        // different string.
        return "ComicDetailPage";
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "ComicDetailsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_comics_details2;
    }

    @Override
    protected String getUsageLogsRelatedPageName() {
        return "ComicDetailPage";
    }

    /**
     * Holder with a single public response field and no behavior of its own.
     */
    public static class ComicDetailParams {
        public ComicListResponse2 response;
    }
}
