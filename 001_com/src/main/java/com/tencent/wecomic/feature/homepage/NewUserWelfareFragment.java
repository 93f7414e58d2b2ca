/*
 * Shows a new-user page in a RecyclerView backed by NewUserPageAdapter, with data loaded by
 * NewUserWelfareViewModel. onFindViews creates the view model, sizes a title spacer, builds the
 * list with a loading row, registers the observers and then loads. Two LiveData observers take the
 * recommend results and the limit-free results, replacing placeholder rows with content or retry
 * rows. The limit-free result also adds a countdown row, at most three comics and an
 * expand/collapse row that reveals the rest. Event-bus events restyle the spacer, retry loads and
 * expand or collapse the list, and exposure is reported by walking the visible view holders.
 */
package com.tencent.wecomic.feature.homepage;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.event.ExpandStateChangedEvent;
import com.tencent.wecomic.event.RefreshLayoutStyleEvent;
import com.tencent.wecomic.event.RetryEvent;
import com.tencent.wecomic.feature.homepage.adapter.newuser.NewUserPageAdapter;
import com.tencent.wecomic.feature.homepage.components.newuser.BaseViewHolder;
import com.tencent.wecomic.feature.homepage.components.newuser.PageVisibleChecker;
import com.tencent.wecomic.feature.homepage.data.bean.NewUserResultData;
import com.tencent.wecomic.feature.homepage.viewmodel.NewUserWelfareViewModel;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewUserWelfareFragment extends BaseFragment implements PageVisibleChecker {

    private RecyclerView mRecyclerView;
    private NewUserPageAdapter mAdapter;
    private View mSpaceView;
    /**
     * Counts down to the limit-free expiry and updates the countdown row each second; cancelled in
     * onDestroy.
     */
    CountDownTimer mCountDownTimer;
    private NewUserWelfareViewModel mViewModel;
    /**
     * Starts true, so a first event with blackStyle true leaves the spacer unchanged.
     */
    private boolean mIsBlackTitleStyle = true;
    /**
     * Full limit-free list: the first three comics show while collapsed, and the rest are inserted
     * on expand.
     */
    private List<Comic> mLimitFreeComicList;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_new_user_welfare;
    }

    @Override
    protected void onFindViews(View view) {
        // The adapter must exist before createObserver and loadData, since the observers write
        // rows into it.
        mViewModel = createViewModel(NewUserWelfareViewModel.class);
        initSpaceView(view);
        initRecyclerView(view);
        createObserver();
        loadData();
    }

    @Override
    public boolean isNeedReceiveEventBusEvents() {
        return true;
    }

    @Override
    protected boolean isRootPage() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshLayoutStyleEvent(RefreshLayoutStyleEvent event) {
        setUpSpaceViewStyle(event.blackStyle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetryEvent(RetryEvent event) {
        // sectionRetry true re-requests only the limit-free data; otherwise loadData reloads both
        // sections.
        boolean isRetrySection = event.sectionRetry;
        if (isRetrySection) {
            mViewModel.loadLimitFreeData(this, false);
        } else {
            loadData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpAndDownEvent(ExpandStateChangedEvent event) {
        // A position of 0 or less means there is no expand row, so nothing happens.
        int itemPos = mAdapter.getUpAndDownItemPos();
        if (itemPos <= 0) return;
        // The row's data holds the expanded flag so its view can show the matching state.
        mAdapter.getItem(itemPos).data = event.expanded;
        mAdapter.notifyItemChanged(itemPos);
        List<Comic> moreLimitFreeDataList = getMoreLimitData();
        // With three or fewer comics there is nothing to insert or remove; only the row state
        // changes.
        if (moreLimitFreeDataList == null) return;
        // Example with 5 comics: the countdown row is at 0, comics at 1-3 and the expand row at 4.
        // Expanding inserts the 2 extra comics at 4, which moves the row to 6. Collapsing then
        // removes 2 rows starting at 6-2=4.
        if (event.expanded) {
            mAdapter.addLimitFreeData(moreLimitFreeDataList, itemPos, getFragmentID());
            mAdapter.notifyItemRangeInserted(itemPos, moreLimitFreeDataList.size());
        } else {
            mAdapter.removeData(itemPos - moreLimitFreeDataList.size(), moreLimitFreeDataList.size());
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // reportExposedData checks this flag, so reports only happen while the page is visible.
        mIsVisibleToUser = visible;
        if (mAdapter == null) return;
        if (visible) {
            mAdapter.onPageVisible();
            reportExposedData();
        }
    }

    private void createObserver() {
        mViewModel.mRecommendReadData.observe(this, new Observer<NewUserResultData>() {
            @Override
            public void onChanged(NewUserResultData newUserResultData) {
                // Each delivery clears the loading and retry rows first, so repeated results don't
                // stack placeholders.
                mAdapter.removeLoadingData();
                mAdapter.removeRetryData();
                if (newUserResultData == null) {
                    mAdapter.addRetryData();
                } else {
                    // If the user is not a valid new user, the observer saves a false state and
                    // sends request 106 to the net client instead of showing rows.
                    if (isValidNewUser(newUserResultData)) {
                        if (!WeComicsApp.getInstance().isLoggedIn()) {
                            mAdapter.addLoginTipsData();
                        }
                        // Both keys end in the user id, so each account keeps its own new-user
                        // flag and expiry.
                        SharedPrefs.putBoolean2("new_user_state" + WeComicsApp.getInstance().getAccountManager().getUserId(), true);
                        SharedPrefs.putLong2("new_user_time" + WeComicsApp.getInstance().getAccountManager().getUserId(), newUserResultData.expireAtTime);
                        mAdapter.addRecommendReadData(newUserResultData.comicList, getFragmentID());
                        mAdapter.notifyDataSetChanged();
                        reportExposedModuleData("10010020", 2);
                        // Delayed by 500 ms so the new rows are laid out before the visible
                        // holders are reported.
                        mRecyclerView.postDelayed(() -> reportExposedData(), 500);
                    } else {
                        SharedPrefs.putBoolean2("new_user_state" + WeComicsApp.getInstance().getAccountManager().getUserId(), false);
                        WeComicsApp.getInstance().getNetClient().send(106);
                    }
                }
            }
        });

        mViewModel.mLimitFreeData.observe(this, new Observer<NewUserResultData>() {
            @Override
            public void onChanged(NewUserResultData newUserResultData) {
                mAdapter.removeLoadingData();
                // Also removes the login tips row, since loadData requests limit-free data only
                // for logged-in users.
                mAdapter.removeLoginTipsData();
                mAdapter.removeRetryData();
                mAdapter.removeSectionRetryData();
                if (newUserResultData == null) {
                    mAdapter.addSectionRetryData();
                } else {
                    if (isValidNewUser(newUserResultData)) {
                        // expireAtTime is in seconds; with an expiry 1000 s from now, limitOfTime
                        // is about 1,000,000 ms and the countdown row starts at 1000.
                        long endTimeOfMillis = newUserResultData.expireAtTime * 1000L;
                        long limitOfTime = endTimeOfMillis - System.currentTimeMillis();
                        mAdapter.addDownTimeData(limitOfTime / 1000);
                        initCountDownTimer(limitOfTime);
                        mLimitFreeComicList = newUserResultData.comicList;
                        List<Comic> limitFreeComicLList = buildLimitData(false);
                        mAdapter.addLimitFreeData(limitFreeComicLList, 1, getFragmentID());

                        // The expand row goes right after the shown comics: three comics put it at
                        // 4, and a null list puts it at 1.
                        int moreTipsPos = limitFreeComicLList == null ? 1 : limitFreeComicLList.size() + 1;
                        mAdapter.addUpAndDownData(moreTipsPos, false);
                        mAdapter.notifyDataSetChanged();
                        reportExposedModuleData("10010019", 1);
                        mRecyclerView.postDelayed(() -> reportExposedData(), 500);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they don't keep updating after the fragment is destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    protected BaseFragment.FragmentMonitor onCreateFragmentMonitor() {
        return new BaseFragment.PageDurationMonitor(this);
    }

    private void loadData() {
        mViewModel.loadRecommendReadData(this, false);
        // Limit-free data is only requested when the user is logged in.
        if (WeComicsApp.getInstance().isLoggedIn()) {
            mViewModel.loadLimitFreeData(this, false);
        }
    }

    private void initSpaceView(View view) {
        mSpaceView = view.findViewById(R.id.title_space);
        mSpaceView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSpaceView.getLayoutParams();
                // Same height rule as the home title bar: status bar height plus 48dp.
                params.height = ScreenUtils.getStatusBarHeight() + ScreenUtils.dpToPx(48.0F);
                mSpaceView.setLayoutParams(params);
            }
        });
    }

    private void initRecyclerView(View view) {
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Zero durations and no change animations, so the per-second countdown updates redraw
        // without cross-fading.
        removeItemAnimator();
        mAdapter = new NewUserPageAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.addLoadingData();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Reports exposure 500 ms after scrolling settles.
                    recyclerView.postDelayed(() -> reportExposedData(), 500);
                }
            }
        });
    }

    private void reportExposedData() {
        if (!mIsVisibleToUser || mRecyclerView == null || mAdapter == null) return;

        // On an empty list both positions are -1, so the loop looks up position -1, gets no holder
        // and skips it.
        int firstVisibleItemPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleItemPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i ++) {
            // The cast assumes every holder in this list is a BaseViewHolder.
            BaseViewHolder viewHolder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder == null) continue;
            viewHolder.reportExposedData();
        }
    }

    @Override
    public void onPageVisibleChanged(boolean visible) {
        // The PageVisibleChecker callback goes through the same visibility path as the fragment's
        // own visibility changes.
        onVisibleChanged(visible);
    }

    private void removeItemAnimator() {
        mRecyclerView.getItemAnimator().setAddDuration(0L);
        mRecyclerView.getItemAnimator().setChangeDuration(0L);
        mRecyclerView.getItemAnimator().setMoveDuration(0L);
        mRecyclerView.getItemAnimator().setRemoveDuration(0L);
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private boolean isValidNewUser(NewUserResultData data) {
        // Valid only with showState 2 and more than 5 s left before expiry; for expireAtTime 1000
        // this means now is before 995,000 ms.
        return data.showState == 2 && System.currentTimeMillis() < (data.expireAtTime - 5L) * 1000L;
    }

    private void initCountDownTimer(long timeOfMilliseconds) {
        mCountDownTimer = new CountDownTimer(timeOfMilliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mRecyclerView == null || mAdapter == null) return;
                int pos = mAdapter.getDownTimeItemPos();
                if (pos < 0) return;
                // Only writes when the row holds a Long (seconds left), storing the remaining time
                // in whole seconds.
                if (mAdapter.getItem(pos).data instanceof Long) {
                    mAdapter.getItem(pos).data = millisUntilFinished / 1000;
                    mAdapter.notifyItemChanged(pos);
                }
            }

            @Override
            public void onFinish() {
                cancel();
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After expiry, removes rows 0 through the expand row inclusive, i.e. the
                        // countdown, comics and row; with the row at 4 that is 5 rows.
                        int itemPos = mAdapter.getUpAndDownItemPos();
                        if (mAdapter == null || itemPos <= 0) return;
                        mAdapter.removeData(0, itemPos + 1);
                    }
                }, 500);
            }
        }.start();
    }

    private void setUpSpaceViewStyle(boolean blackStyle) {
        // Skips the update when the style is unchanged; blackStyle true makes the spacer
        // transparent, false fills it with shape_121727.
        if (blackStyle == mIsBlackTitleStyle) return;
        mSpaceView.setBackground(getDrawable(blackStyle ? R.color.transparent : R.drawable.shape_121727));
        mIsBlackTitleStyle = blackStyle;
    }

    private List<Comic> getMoreLimitData() {
        // Returns items from index 3 onward only when there are more than three comics, otherwise
        // null.
        if (mLimitFreeComicList == null || mLimitFreeComicList.size() <= 3) return null;
        return mLimitFreeComicList.subList(3, mLimitFreeComicList.size());
    }

    private List<Comic> buildLimitData(boolean isExpand) {
        // Collapsed view: the first three comics at most, e.g. two comics give subList(0, 2).
        if (isExpand) return mLimitFreeComicList;
        return mLimitFreeComicList == null ?
                null : mLimitFreeComicList.subList(0, Math.min(3, mLimitFreeComicList.size()));
    }

    @Override
    public void onChangeTitleStyleIfNeed(boolean isShow) {
        // Ignored once the activity is finishing; the cast assumes the host is MainActivity.
        if (mBaseActivity == null || mBaseActivity.isFinishing()) return;
        if (isShow) {
            // Posting blackStyle true reaches this fragment's own onRefreshLayoutStyleEvent and
            // HomeSelectFragment's handler.
            EventBus.getDefault().post(new RefreshLayoutStyleEvent(true));
            ((MainActivity)mBaseActivity).refreshTitleStyle();
        }
    }

    /**
     * Logs a module exposure under the page id HomePage; the observers call it with 10010020 at
     * seq 2 for recommend data and 10010019 at seq 1 for limit-free data.
     */
    public void reportExposedModuleData(String modId, int modSeq) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "HomePage");
        params.put("mod_id", modId);
        params.put("mod_seq", String.valueOf(modSeq));
        BeaconWrapper.trackEventWithParams("OnPageMod", params);
    }
}
