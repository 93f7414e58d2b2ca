/*
 * Base Fragment for pages hosted by a BaseActivity. It sets up the shared title bar and status-bar
 * spacer, tracks whether the page is really visible, and reports page enter, leave and duration
 * events, plus optional per-page usage logs. Lifecycle callbacks update the started, resumed,
 * hidden and covered state, and each one calls checkVisibleToUser, which drives a FragmentMonitor.
 * PageVisibilityMonitor turns those signals into single enter or leave transitions and calls
 * onVisibleChanged; PageDurationMonitor adds visible-time reports and starts sessions for root
 * pages. onAttach must run first: it requires a BaseActivity host, assigns the page id, caches
 * Resources and creates the monitor. onDetach clears the host and Resources, so getColor,
 * getDrawable, getStringSafe and showToast fall back to defaults afterwards. FragmentLauncher
 * builds and commits a transaction that adds or replaces a BaseFragment, and can mark the
 * launching fragment as covered.
 */
package com.tencent.wecomic.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.LegacyRecord;
import com.tencent.wecomic.session.SessionEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.util2.AppUtils;
import app.config.Logger;

import androidx.core.view.ViewCompat;
import androidx.transition.Slide;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

public class BaseFragment extends Fragment implements BaseActivity.NavBackListener,
        BaseActivity.StatusBarHeightListener {
    private static final String TAG = "BaseFragment";

    /**
     * Argument key that FragmentLauncher sets when cover is requested; onCreate reads it into
     * mCoveringPreviousFragment.
     */
    protected static final String EXTRA_COVER = "_cover";
    /**
     * Keys under which onSaveInstanceState stores the ViewPager flag and the covered flag, so that
     * onCreate can restore them after recreation.
     */
    protected static final String RESTORE_KEY_IS_PAGE_OF_VIEW_PAGER = "_bf_page_of_vp";
    protected static final String RESTORE_KEY_COVERED_BY_NEXT_FRAGMENT = "_bf_covered_by_next_fragment";
    /**
     * Sentinel for getLayoutResource; onCreateView throws when a subclass leaves it at this value.
     */
    protected static final int LAYOUT_RESOURCE_NONE = 0;
    /**
     * Sentinel for getTitleResourceID; when it is combined with a null getTitleStr, the title text
     * is hidden.
     */
    protected static final int STRING_RESOURCE_TITLE_NONE = 0;

    protected static final int STATUS_UNINITIALIZED = 0;
    protected static final int STATUS_REQ_LOADING = 1;
    protected static final int STATUS_REQ_SUCCESSFUL = 2;
    protected static final int STATUS_REQ_FAILED = 3;

    /**
     * Shared counter for page ids. generateFragmentID increments before returning, so the first
     * attached fragment gets 20001 and later ones count up from there.
     */
    private static int sFragmentID = 20000;
    /**
     * Counter behind generateTransitionName; the first name it produces ends in 1001.
     */
    private static int sTransitionID = 1000;

    /**
     * Created in onAttach by onCreateFragmentMonitor and rejected if null; checkVisibleToUser does
     * nothing while it is still unset.
     */
    private FragmentMonitor mFragmentMonitor;

    // Whether current page is from a ViewPager.
    private boolean mIsPageOfViewPager;

    // Whether next Fragment's on top of the current Fragment's view
    private boolean mIsCoveredByNextFragment;

    // Whether current Fragment's is on top of previous Fragment's view
    private boolean mCoveringPreviousFragment;

    /**
     * Set by PageVisibilityMonitor.onVisibilityChanged just before onVisibleChanged is called, so
     * subclasses can read the new value inside that hook.
     */
    protected boolean mIsVisibleToUser;

    /**
     * True between onViewCreated and onDestroyView.
     */
    protected boolean mViewAttached;

    /** Current context, NULL when the associated fragment is detached. */
    protected BaseActivity mBaseActivity;

    /**
     * Used only for ViewPager pages, whose visibility in checkVisibleToUser follows resume rather
     * than start.
     */
    private boolean mResumed;

    /**
     * Read from the running_on_phone boolean resource in onAttach.
     */
    protected boolean mRunningOnPhone;

    /**
     * Gets a new value from generateFragmentID on each onAttach, and serves as this page's key in
     * the session monitor and in session entries.
     */
    private int mFragmentID;

    // Whether this fragment skips adding itself to the nav-back watch list of the Activity
    private boolean mDoNotAddToNavBackWatchList;

    // The following fields are used for reporting page session & duration logs
    private String mPrevPageName;
    private String mPrevEnterOrLeavePageName;

    /**
     * Cached from the host in onAttach and cleared in onDetach. While it is null, the resource
     * helpers return 0, an empty string or a transparent drawable.
     */
    private Resources mResources;

    // Customized Log related
    private String mLogTag = getClass().getSimpleName();

    /**
     * Turned on in onAttach when getUsageLogsRelatedPageName matches a configured name.
     * mUsageLogsBuilder is created only in that branch, so every use of the builder checks this
     * flag first.
     */
    private boolean mShouldReportLogsOfUsage;
    private StringBuilder mUsageLogsBuilder;
    private String mPageNameWhenReportingLogs;

    /**
     * True between onStart and onStop; it decides visibility for pages that are not ViewPager
     * pages.
     */
    private boolean mStarted;

    /**
     * Increments before returning, so successive calls give 20001, 20002 and so on.
     */
    public static int generateFragmentID() {
        sFragmentID++;
        return sFragmentID;
    }

    private static String generateTransitionName() {
        sTransitionID++;
        return "base:fragment:transition:" + sTransitionID;
    }

    /**
     * Creates an instance through the public no-argument constructor. Any reflective failure is
     * printed and turned into a null return, which FragmentLauncher.build checks.
     */
    public static Fragment newInstance(Class<? extends Fragment> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the class by its fully qualified name and instantiates it. Returns null both when
     * loading or construction fails and when the result is not a BaseFragment.
     */
    public static BaseFragment newInstance(String className) {
        try {
            Object instance = Class.forName(className).newInstance();
            if (instance instanceof BaseFragment) {
                return (BaseFragment) instance;
            }
            Logger.e(TAG, "'glassName' must be a BaseFragment's subclass name");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Attached to the title bar back icon in onActivityCreated; a click asks the host to navigate
     * back, passing false. The view only exists while a host is attached.
     */
    private View.OnClickListener mTitleBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBaseActivity.doNavBack(false);
        }
    };

    /** The BaseActivity this fragment is attached to, or null when detached. */
    public final BaseActivity getHostActivity() {
        return mBaseActivity;
    }

    /**
     * Registers for nav-back callbacks from the host and needs an attached host. onStart calls it
     * and onStop undoes it, unless setDoNotAddToNavBackWatchList(true) was called.
     */
    protected final void addToNavBackWatchList() {
        mBaseActivity.addNavListener(this);
    }

    /**
     * Scopes the ViewModel to the host Activity so that sibling fragments share one instance; when
     * no Activity is attached, it falls back to a model scoped to this fragment.
     */
    public <T extends ViewModel> T createActivitySharedViewModel(Class<T> viewModelClass) {
        if (getActivity() != null) {
            return new ViewModelProvider(getActivity()).get(viewModelClass);
        } else {
            return createViewModel(viewModelClass);
        }
    }
    public <T extends ViewModel> T createViewModel(Class<T> viewModelClass) {
        return new ViewModelProvider(this).get(viewModelClass);
    }

    /**
     * {@link androidx.fragment.app.Fragment#onHiddenChanged(boolean)} will not be called to
     *  children fragments by Android, we should dispatch this event manually.
     */
    protected final void dispatchHiddenChangedEventToChildren() {
        FragmentManager manager = getChildFragmentManager();
        List<Fragment> attachedFragments = manager.getFragments();
        int count = attachedFragments.size();
        // One transaction copies this fragment's hidden flag onto every attached child: a hidden
        // parent hides each child and a shown parent shows each child.
        if (count > 0) {
            FragmentTransaction ft = manager.beginTransaction();
            for (int i = 0; i < count; i++) {
                Fragment f = attachedFragments.get(i);
                // Null entries are skipped, and once the child manager has saved state, no further
                // children are added to the transaction.
                if ((f == null) || manager.isStateSaved()) {
                    continue;
                }
                if (isHidden()) {
                    ft.hide(f);
                } else {
                    ft.show(f);
                }
            }
            // Committed allowing state loss; if every child was skipped, the transaction commits
            // with no operations.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * True when global logging is on or when this page collects usage logs. Callers test it to
     * avoid building log strings otherwise.
     */
    protected final boolean doLogsMatter() {
        return Logger.enabled || mShouldReportLogsOfUsage;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (doLogsMatter()) {
            logI("finalize() #" + Integer.toHexString(hashCode()));
        }
    }

    /**
     * Posts finish on the fragment's view after 500 ms. The host is checked again when the
     * runnable runs, because the fragment may have detached in between; nothing is posted when
     * there is no view.
     */
    protected final void finishActivityWithDelay() {
        View pendingView = getView();
        if (pendingView != null) {
            pendingView.postDelayed(() -> {
                if (mBaseActivity != null) {
                    mBaseActivity.finish();
                } else {
                    logE("finishActivityWithDelay(), but it is already detached");
                }
            }, 500);
        } else {
            logE("finishActivityWithDelay(), fragment's view is null");
        }
    }

    /**
     * Same as finishActivityWithDelay, but the runnable is posted to the view's queue with no
     * delay.
     */
    protected final void finishActivityWithNoDelay() {
        View pendingView = getView();
        if (pendingView != null) {
            pendingView.post(() -> {
                if (mBaseActivity != null) {
                    mBaseActivity.finish();
                } else {
                    logE("finishActivityWithNoDelay(), but it is already detached");
                }
            });
        } else {
            logE("finishActivityWithNoDelay(), fragment's view is null");
        }
    }

    /**
     * Removes this fragment with a normal commit. It returns silently when there is no manager or
     * the manager has already saved state, because commit throws an IllegalStateException after
     * state is saved.
     */
    protected final void finishSelf() {
        FragmentManager mgr = getFragmentManager();
        if ((mgr == null) || mgr.isStateSaved()) {
            return;
        }

        FragmentTransaction ft = mgr.beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    /**
     * Removes this fragment even after state has been saved; only a missing manager stops it.
     */
    protected final void finishSelfAllowingStateLoss() {
        FragmentManager mgr = getFragmentManager();
        if (mgr == null) {
            return;
        }

        FragmentTransaction ft = mgr.beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    /**
     * A positive delay posts the removal on the view, and nothing happens if the view is already
     * gone. Zero or a negative delay removes the fragment at once.
     */
    protected final void finishSelfAllowingStateLoss(long delayMillis) {
        if (delayMillis > 0) {
            View pendingView = getView();
            if (pendingView != null) {
                pendingView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishSelfAllowingStateLoss();
                    }
                }, delayMillis);
            }
        } else {
            finishSelfAllowingStateLoss();
        }
    }

    /**
     * Returns 0 when detached. On API 23 and later it uses the overload that takes a theme,
     * passing null.
     */
    protected final int getColor(int resID) {
        if (mResources == null) {
            return 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mResources.getColor(resID, null);
        } else {
            return mResources.getColor(resID);
        }
    }

    /**
     * Pixel size of a dimension resource, or 0 when detached.
     */
    protected final int getDimension(int resID) {
        if (mResources == null) {
            return 0;
        }

        return mResources.getDimensionPixelSize(resID);
    }

    /**
     * Returns a transparent ColorDrawable when detached, so this helper does not return null in
     * that case.
     */
    protected final Drawable getDrawable(int resID) {
        if (mResources == null) {
            return new ColorDrawable(0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return mResources.getDrawable(resID, null);
        } else {
            return mResources.getDrawable(resID);
        }
    }

    /**
     * Name sent as page_id in OnPageEnter and OnPageLeave events and stored in the session entry.
     * It is empty by default, which makes the monitor log an error but still send the event.
     */
    protected String getEnterOrLeavePageName() {
        return "";
    }

    public int getFragmentID() {
        return mFragmentID;
    }

    protected final FragmentMonitor getFragmentMonitor() {
        return mFragmentMonitor;
    }

    /**
     * Get the page name which is matched against the configured page names to turn on
     * {@link #mShouldReportLogsOfUsage}.
     * Derived classes should override this method to let the class report their usage logs.
     *
     * @see #onAttach(Context)
     */
    protected String getUsageLogsRelatedPageName() {
        return "";
    }

    /**
     * Subclasses must override this with a real layout; otherwise onCreateView throws.
     */
    protected int getLayoutResource() {
        return LAYOUT_RESOURCE_NONE;
    }

    protected String getLogTag() {
        return mLogTag;
    }

    /**
     * Name stored with the session entry and sent as page_id by PageDurationMonitor; an empty
     * value is logged there as an error.
     */
    protected String getPageName() {
        return "";
    }

    /**
     * Referrer names are filled in by performPostCreate; both getters return an empty string while
     * the field is still null.
     */
    protected String getPrevEnterOrLeavePageNameSafe() {
        if (mPrevEnterOrLeavePageName == null) {
            return "";
        }
        return mPrevEnterOrLeavePageName;
    }

    protected String getPrevPageNameSafe() {
        if (mPrevPageName == null) {
            return "";
        }
        return mPrevPageName;
    }

    /**
     * Return the display text of custom title bar.
     *
     * If it returns <strong>null</strong> and {@link #getTitleResourceID()} returns
     * {@link #STRING_RESOURCE_TITLE_NONE}, the title text of the custom title bar is hidden.
     * Otherwise, the text of this String will be shown by the custom title bar.
     */
    protected String getTitleStr() {
        return null;
    }

    /**
     * Return the display text of custom title bar.
     * It is used only when {@link #getTitleStr()} returns null. If both are unset,
     * the title text of the custom title bar is hidden.
     */
    protected int getTitleResourceID() {
        return STRING_RESOURCE_TITLE_NONE;
    }

    public final String getStringSafe(int id) {
        if (mResources == null) {
            return "";
        }

        return mResources.getString(id);
    }

    public final String getStringSafe(int id, Object... args) {
        if (mResources == null) {
            return "";
        }

        return mResources.getString(id, args);
    }

    /**
     * Length of the collected usage logs, or 0 when collection is off, so the builder is never
     * read when it was not created.
     */
    public final int getUsageLogsLength() {
        if (mShouldReportLogsOfUsage) {
            return mUsageLogsBuilder.length();
        } else {
            return 0;
        }
    }

    boolean isCovered() {
        return mIsCoveredByNextFragment;
    }

    boolean isCoveringPreviousFragment() {
        return mCoveringPreviousFragment;
    }

    /**
     * Read by onActivityCreated: isBackIconOfCloseImg swaps the back icon for a close icon, and
     * isBackOrCloseWhite picks the white or the black variant of that icon.
     */
    protected boolean isBackIconOfCloseImg() {
        return false;
    }

    public boolean isNeedReceiveEventBusEvents() {
        return false;
    }

    protected boolean isBackOrCloseWhite() {
        return false;
    }

    /**
     * Root pages are neither inserted into nor removed from the current session.
     * PageDurationMonitor instead starts a new session each time a root page becomes visible.
     */
    protected boolean isRootPage() {
        return false;
    }

    /**
     * Shorthands that launch the default BaseActivity with the launch-main-UI flag set to false.
     */
    public final void launchActivityWithFragment(Class<? extends BaseFragment> fragmentCls) {
        launchActivityWithFragment(fragmentCls, null, BaseActivity.class,
                false);
    }

    public final void launchActivityWithFragment(Class<? extends BaseFragment> fragmentCls,
                                                 Bundle extras) {
        launchActivityWithFragment(fragmentCls, extras, BaseActivity.class,
                false);
    }

    /**
     * Launch a new Activity, which hosts a single fragment.
     *
     * @param fragmentCls Class of Fragment which is hosted in the new activity.
     * @param extras The extras passing to Activity, and then passing to Fragment's arguments.
     * @param activityCls Class of Activity to be launched.
     * @param launchSelfNeeded Flag passed to the Activity whether to launch the main UI.
     */
    public final void launchActivityWithFragment(Class<? extends BaseFragment> fragmentCls,
                                                 Bundle extras,
                                                 Class<? extends BaseActivity> activityCls,
                                                 boolean launchSelfNeeded) {
        // Packs the single-fragment flag, the fragment class name, the argument Bundle (which may
        // be null) and the launch flag as extras. The attached host is the Intent's context, so
        // the fragment must be attached.
        Intent intent = new Intent(mBaseActivity, activityCls);
        intent.putExtra("_single_fragment", true);
        intent.putExtra("_fragment_name", fragmentCls.getName());
        intent.putExtra("_fragment_args", extras);
        intent.putExtra("_fragment_launch_main_ui", launchSelfNeeded);
        startActivity(intent);
    }

    /**
     * Each log method first appends the text to the usage log buffer when collection is on, then
     * hands it to Logger under getLogTag().
     */
    public final void logE(String text) {
        gatherUsageLogsIfNecessary(text);
        Logger.e(getLogTag(), text);
    }

    public final void logI(String text) {
        gatherUsageLogsIfNecessary(text);
        Logger.b(getLogTag(), text);
    }

    public final void logW(String text) {
        gatherUsageLogsIfNecessary(text);
        Logger.c(getLogTag(), text);
    }

    @Override
    public boolean onNavBack(boolean swipeGesture) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (doLogsMatter()) {
            logI("onActivityCreated() #" + Integer.toHexString(hashCode()));
        }

        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        if (rootView != null) {
            ImageView backImage = rootView.findViewById(R.id.app_back);
            TextView titleTextView = rootView.findViewById(R.id.app_nav_title);
            View statusBarReservedPlace = rootView.findViewById(R.id.app_reserved_s_b);

            // A non-null getTitleStr takes precedence over the resource id, and the title is
            // hidden only when both are unset. For example, a null string with a real string id
            // shows that resource.
            int titleResID = getTitleResourceID();
            String titleStr = getTitleStr();
            if ((titleResID == STRING_RESOURCE_TITLE_NONE) &&
                (titleStr == null)) {
                setTitleTextVisible(titleTextView, false);
            } else {
                setTitleTextVisible(titleTextView, true);
                if (titleStr != null) {
                    setTitleStr(titleTextView, titleStr);
                } else {
                    setTitleResID(titleTextView, titleResID);
                }
            }

            // Every title bar view is optional in the layout; the private setters skip any view
            // that was not found.
            setTitleBtnNavBackVisible(backImage, showBackIcon());

            setStatusBarReservedPlaceVisible(statusBarReservedPlace, showStatusBarReservedPlace());

            // Set if need close image
            if (backImage != null) {
                // The close icon replaces the back image only when requested; the click listener
                // is attached in both cases.
                if (isBackIconOfCloseImg()) {
                    if (isBackOrCloseWhite()) {
                        backImage.setImageResource(R.drawable.ic_close_white);
                    } else {
                        backImage.setImageResource(R.drawable.ic_close_black);
                    }
                }

                backImage.setOnClickListener(mTitleBackClickListener);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Usage-log matching runs first, so the attach log lines that follow are already captured
        // in the buffer.
        LegacyRecord configs = WeComicsApp.getInstance().getAppConfig();
        if ((configs != null) && (configs.names != null)) {
            final String name = getUsageLogsRelatedPageName();
            for (String subName : configs.names) {
                if (subName.equals(name)) {
                    mShouldReportLogsOfUsage = true;
                    mPageNameWhenReportingLogs = name;

                    mUsageLogsBuilder = new StringBuilder();
                    // The buffer starts with a header holding the attach time, formatted from
                    // seconds since the epoch.
                    mUsageLogsBuilder.append("\nGenerated at ");
                    mUsageLogsBuilder.append(AppUtils.formatDateTime(System.currentTimeMillis() / 1000));
                    mUsageLogsBuilder.append("\n");

                    break;
                }
            }
        }

        if (doLogsMatter()) {
            logI("mShouldReportLogsOfUsage = " + mShouldReportLogsOfUsage);
            logI("onAttach() #" + Integer.toHexString(hashCode()));
        }

        super.onAttach(context);

        // A host that is not a BaseActivity is a hard error, because the fragment casts to
        // BaseActivity and calls into it throughout.
        if (!(context instanceof BaseActivity)) {
            throw new RuntimeException("BaseFragment should only be attached with BaseActivity instance");
        }

        // A new id on every attach; session entries and referrer lookups are keyed by it.
        mFragmentID = generateFragmentID();

        mBaseActivity = (BaseActivity) context;

        mResources = mBaseActivity.getResources();
        mRunningOnPhone = mResources.getBoolean(R.bool.running_on_phone);

        // The monitor is created after the host and resources are set, and a null returned by an
        // override is rejected.
        mFragmentMonitor = onCreateFragmentMonitor();
        if (mFragmentMonitor == null) {
            throw new RuntimeException("onCreateFragmentMonitor() must not return null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (doLogsMatter()) {
            logI("onCreate() (" + "savedInstanceState is "
                    + ((savedInstanceState != null) ? "NOT NULL" : "NULL")
                    + ") #" + Integer.toHexString(hashCode()));
        }

        super.onCreate(savedInstanceState);

        // Flags saved by onSaveInstanceState come back here after recreation; on a fresh start
        // both stay false.
        if (savedInstanceState != null) {
            mIsPageOfViewPager = savedInstanceState.getBoolean(RESTORE_KEY_IS_PAGE_OF_VIEW_PAGER, false);
            mIsCoveredByNextFragment = savedInstanceState.getBoolean(RESTORE_KEY_COVERED_BY_NEXT_FRAGMENT, false);
        }

        Bundle args = getArguments();
        if (args != null) {
            // Set when FragmentLauncher launched this fragment with cover. It is read from the
            // arguments on every create, so it survives recreation without being saved separately.
            mCoveringPreviousFragment = args.getBoolean(EXTRA_COVER);
        }
    }

    /**
     * The default monitor reports enter and leave events; a subclass can return a
     * PageDurationMonitor to also report visible time. This method must not return null.
     */
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageVisibilityMonitor(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (doLogsMatter()) {
            logI("onCreateView() #" + Integer.toHexString(hashCode()));
        }

        int layoutResource = getLayoutResource();
        if (layoutResource != LAYOUT_RESOURCE_NONE) {
            View rootView = inflater.inflate(layoutResource, container, false);

            // A covering fragment sits over the previous page's view. It gets the app main color
            // as its background, and its root is passed to ViewTouchBlocker.blockTouch.
            if (mCoveringPreviousFragment) {
                rootView.setBackgroundColor(getColor(R.color.app_main_color));

                ViewTouchBlocker.blockTouch(rootView);
            }

            // Give the root view a unique transition name when any transition is set.
            if ((getEnterTransition() != null)
                    || (getReenterTransition() != null)
                    || (getExitTransition() != null)
                    || (getReturnTransition() != null)) {
                ViewCompat.setTransitionName(rootView, generateTransitionName());
            }
            return rootView;
        } else {
            throw new RuntimeException("getLayoutResource() must be override and returns a valid layout resource.");
        }
    }

    /**
     * Called when the Fragment is no longer in use.
     */
    @Override
    public void onDestroy() {
        if (doLogsMatter()) {
            logI("onDestroy() #" + Integer.toHexString(hashCode()));
        }

        super.onDestroy();
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.
     */
    @Override
    public void onDestroyView() {
        if (doLogsMatter()) {
            logI("onDestroyView() #" + Integer.toHexString(hashCode()));
        }

        super.onDestroyView();

        // Teardown mirrors onViewCreated in reverse: watchers first, then the status bar listener,
        // then the subclass's view references, and finally the attached flag.
        onUnregisterEventWatchers();

        // Stop receiving status bar height changes
        mBaseActivity.removeStatusBarListener(this);

        // Let subclasses drop their view references
        onClearViews();

        mViewAttached = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (doLogsMatter()) {
            logI("onDetach() #" + Integer.toHexString(hashCode()));
        }

        // Runs while mFragmentID is still valid and before the host reference is dropped.
        removeSelfFromCurrSession();

        // Drop reference to Activity; delayed actions check for null before using it.
        mBaseActivity = null;
        mResources = null;

        // Report collected logs of usage, if any.
        reportUsageLogsIfNecessary();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (doLogsMatter()) {
            logI("onHiddenChanged() #" + Integer.toHexString(hashCode()));
        }

        // Hiding or showing this fragment re-evaluates visibility. Children are not notified here;
        // see dispatchHiddenChangedEventToChildren.
        super.onHiddenChanged(hidden);

        checkVisibleToUser();
    }

    @Override
    public void onPause() {
        if (doLogsMatter()) {
            logI("onPause()");
        }

        super.onPause();

        // This flag matters for ViewPager pages, whose visibility follows resume state.
        mResumed = false;

        checkVisibleToUser();
    }

    /**
     * Results are forwarded to the three-argument overload only when reuse is true; otherwise they
     * are dropped.
     */
    protected void onPostResult(int requestCode, @Deprecated String requestSource,
                                Object data, boolean reuse) {
        if (reuse) {
            onPostResult(requestCode, requestSource, data);
        }
    }

    protected void onPostResult(int requestCode, @Deprecated String requestSource, Object data) {
    }

    @Override
    public void onResume() {
        if (doLogsMatter()) {
            logI("onResume()");
        }

        super.onResume();

        mResumed = true;

        checkVisibleToUser();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (doLogsMatter()) {
            logI("onSaveInstanceState() #" + Integer.toHexString(hashCode()));
        }

        super.onSaveInstanceState(outState);

        outState.putBoolean(RESTORE_KEY_IS_PAGE_OF_VIEW_PAGER, mIsPageOfViewPager);
        outState.putBoolean(RESTORE_KEY_COVERED_BY_NEXT_FRAGMENT, mIsCoveredByNextFragment);
    }

    @Override
    public void onStart() {
        if (doLogsMatter()) {
            logI("onStart()");
        }

        super.onStart();

        // Registration here is undone in onStop, so the fragment receives nav-back callbacks only
        // while it is started.
        if (!mDoNotAddToNavBackWatchList) {
            addToNavBackWatchList();
        }

        // Set before checkVisibleToUser, so the visibility check sees the started state.
        mStarted = true;

        checkVisibleToUser();

        if (isNeedReceiveEventBusEvents()) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Notify us current actual status bar height, the reserved status bar view adjusts its height.
     * @param newHeightInPx Current status bar height, in pixel.
     */
    @Override
    public final void onStatusBarHeightChanged(int newHeightInPx) {
        if (doLogsMatter()) {
            logI("onStatusBarHeightChanged(), height = " + newHeightInPx);
        }

        // Resizes the reserved status bar view in the current layout to the reported height.
        // Nothing happens without a view or when the layout lacks that view.
        View pendingView = getView();
        if (pendingView != null) {
            View reservedView = pendingView.findViewById(R.id.app_reserved_s_b);
            if (reservedView != null) {
                ViewGroup.LayoutParams params = reservedView.getLayoutParams();
                params.height = newHeightInPx;
                reservedView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onStop() {
        if (doLogsMatter()) {
            logI("onStop()");
        }

        super.onStop();

        // The started flag is cleared before the visibility check, so a page that is not a
        // ViewPager page reports leave here.
        if (!mDoNotAddToNavBackWatchList) {
            removeFromNavBackWatchList();
        }

        mStarted = false;

        checkVisibleToUser();

        if (isNeedReceiveEventBusEvents()) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Called immediately after {@link #onCreateView} has returned, but
     * before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (doLogsMatter()) {
            logI("onViewCreated() #" + Integer.toHexString(hashCode()));
        }

        super.onViewCreated(view, savedInstanceState);

        // The flag is set and subclasses find their views before the status bar and event
        // callbacks are registered, so those callbacks can use the views.
        mViewAttached = true;

        onFindViews(view);

        mBaseActivity.addStatusBarListener(this);

        onRegisterEventWatchers();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (doLogsMatter()) {
            logI("onViewStateRestored() #" + Integer.toHexString(hashCode()));
        }

        super.onViewStateRestored(savedInstanceState);
    }

    protected void onClearViews() {
    }

    protected void onFindViews(View view) {
    }

    protected void onPostCreate(Bundle savedInstanceState) {
    }

    protected void onRegisterEventWatchers() {
    }

    protected void onUnregisterEventWatchers() {
    }

    protected void onVisibleChanged(boolean visible) {
    }

    @Deprecated
    protected final void performNavBack() {
        performNavBack(true);
    }

    protected final void performNavBack(boolean animation) {
        FragmentManager mgr = getFragmentManager();
        if (mgr != null) {
            // After state is saved, the host's back navigation is skipped, and this fragment is
            // simply removed allowing state loss.
            if (mgr.isStateSaved()) {
                logW("performNavBack() called, but state has already been saved.");
                FragmentTransaction ft = mgr.beginTransaction();
                ft.remove(this);
                ft.commitAllowingStateLoss();
                return;
            }
            // The normal path delegates to the host's navBack. Both failure paths log and send a
            // tracking event carrying the source, the class name and a message.
            if (mBaseActivity != null) {
                mBaseActivity.navBack(animation);
            } else {
                logE("performNavBack() called with null BaseActivity.");
                final HashMap<String, String> params = new HashMap<>();
                params.put("source", "performNavBack");
                params.put("exception:class", getClass().getName());
                params.put("exception:msg", "null BaseActivity");
                BeaconWrapper.trackEventWithParams("10059", params);
            }
        } else {
            logE("performNavBack() called with null associated fragment manager.");
            final HashMap<String, String> params = new HashMap<>();
            params.put("source", "performNavBack");
            params.put("exception:class", getClass().getName());
            params.put("exception:msg", "null associated fragment manager");
            BeaconWrapper.trackEventWithParams("10059", params);
        }
    }

    /**
     * Needs mFragmentID, so it must run after onAttach. The page is inserted into the session
     * before the referrer lookups that are keyed by its id, then subclasses get onPostCreate.
     */
    void performPostCreate(Bundle savedInstanceState) {
        addPageToCurrSession();
        mPrevPageName = SessionMonitor.getInstance().getPrevPageName2(mFragmentID);
        mPrevEnterOrLeavePageName = SessionMonitor.getInstance().getPrevEnterOrLeavePageName2(mFragmentID);
        onPostCreate(savedInstanceState);
    }

    protected final void removeFromNavBackWatchList() {
        mBaseActivity.removeNavListener(this);
    }

    /**
     * Sends the whole buffer as a custom report tagged with the page name, then empties it so that
     * a later call sends only new lines. It locks this fragment, the same lock
     * gatherUsageLogsIfNecessary uses.
     */
    public final void reportUsageLogsIfNecessary() {
        if (mShouldReportLogsOfUsage) {
            synchronized (this) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("logs", mUsageLogsBuilder.toString());
                CrashHelper.reportCustomException("PageUsageLogs",
                        "Page=" + mPageNameWhenReportingLogs,
                        "Reserved", params);

                // Clear the collected logs.
                mUsageLogsBuilder.setLength(0);
            }
        }
    }

    protected boolean shouldReportOnPageEvent() {
        return true;
    }

    /**
     * Must be set before onStart to take effect; changing it between onStart and onStop leaves the
     * add and remove calls unbalanced.
     */
    public void setDoNotAddToNavBackWatchList(boolean doNot) {
        mDoNotAddToNavBackWatchList = doNot;
    }

    /**
     * FragmentLauncher calls this with true when it launches a covering fragment. Re-evaluating
     * visibility then makes the covered page go invisible.
     */
    void setIsCovered(boolean covered) {
        mIsCoveredByNextFragment = covered;

        checkVisibleToUser();
    }

    /**
     * ViewPager pages decide visibility by resume state and skip enter and leave events by
     * default. The flag is saved and restored across recreation.
     */
    public void setIsPageOfViewPager(boolean pageOfViewPager) {
        mIsPageOfViewPager = pageOfViewPager;
    }

    protected boolean shouldReportOnPageEnterEvent() {
        return !mIsPageOfViewPager;
    }

    protected boolean shouldReportOnPageLeaveEvent() {
        return !mIsPageOfViewPager;
    }

    /**
     * Read by onActivityCreated: the back icon and the reserved status bar view are shown unless a
     * subclass returns false.
     */
    protected boolean showBackIcon() {
        return true;
    }

    protected boolean showStatusBarReservedPlace() {
        return true;
    }
    protected final void showToast(final int msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the text while attached, then shows it directly on the main thread, or through
     * runOnUiThread from any other thread, using the application instance as context. Does nothing
     * when detached.
     */
    protected final void showToast(final int msg, final int duration) {
        if (mBaseActivity == null) {
            return;
        }

        final String text = mBaseActivity.getResources().getString(msg);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(WeComicsApp.getInstance(), text, duration).show();
        } else {
            mBaseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WeComicsApp.getInstance(), text, duration).show();
                }
            });
        }
    }

    /**
     * CharSequence variant with a short duration and the same threading rule.
     */
    protected final void showToast(final CharSequence msg) {
        if (mBaseActivity == null) {
            return;
        }

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(WeComicsApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
        } else {
            mBaseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WeComicsApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Root pages are skipped here; PageDurationMonitor starts their session instead.
     */
    private void addPageToCurrSession() {
        if (!isRootPage()) {
            SessionEditor editor = SessionMonitor.getInstance().beginInsertToSession2();
            editor.setPageId(mFragmentID);
            editor.setPageName(getPageName());
            editor.setEnterOrLeavePageName(getEnterOrLeavePageName());
            editor.commit2();
        }
    }

    /**
     * Visible means not hidden, not covered by a later fragment, and started (for normal pages) or
     * resumed (for ViewPager pages). For example, a started normal page that is covered calls
     * onInvisible, and after setIsCovered(false) it calls onVisible. PageVisibilityMonitor ignores
     * repeated calls in the same direction.
     */
    private void checkVisibleToUser() {
        if (mFragmentMonitor == null) {
            return;
        }

        if (!mIsPageOfViewPager) {
            if (!isHidden() && mStarted && !mIsCoveredByNextFragment) {
                mFragmentMonitor.onVisible();
            } else {
                mFragmentMonitor.onInvisible();
            }
        } else {
            if (!isHidden() && mResumed && !mIsCoveredByNextFragment) {
                mFragmentMonitor.onVisible();
            } else {
                mFragmentMonitor.onInvisible();
            }
        }
    }

    /**
     * Appends one timestamped line per log call while holding the same lock as
     * reportUsageLogsIfNecessary.
     */
    private void gatherUsageLogsIfNecessary(String text) {
        if (mShouldReportLogsOfUsage) {
            synchronized (this) {
                mUsageLogsBuilder.append(AppUtils.formatLogTime(System.currentTimeMillis()));
                mUsageLogsBuilder.append(" ");
                mUsageLogsBuilder.append(text);
                mUsageLogsBuilder.append("\n");
            }
        }
    }

    private void removeSelfFromCurrSession() {
        if (!isRootPage()) {
            SessionMonitor.getInstance().removePage2(mFragmentID);
        }
    }

    /**
     * These setters are shared by onActivityCreated. Each one skips a missing view and hides with
     * GONE, so the hidden view takes up no space.
     */
    private void setStatusBarReservedPlaceVisible(View statusBarReservedPlace, boolean visible) {
        if (statusBarReservedPlace != null) {
            statusBarReservedPlace.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setTitleBtnNavBackVisible(View back, boolean visible) {
        if (back != null) {
            back.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setTitleResID(TextView titleTextView, int resID) {
        if (titleTextView != null) {
            titleTextView.setText(resID);
        }
    }

    private void setTitleStr(TextView titleTextView, String str) {
        if (titleTextView != null) {
            titleTextView.setText(str);
        }
    }

    private void setTitleTextVisible(TextView titleTextView, boolean visible) {
        if (titleTextView != null) {
            titleTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds visible-time reporting on top of enter and leave events. The uptime is stamped each
     * time the page becomes visible, and the elapsed time is sent as an OnPage event when it
     * becomes invisible.
     */
    public static class PageDurationMonitor extends PageVisibilityMonitor {
        /**
         * Stays -1 until the page first becomes visible, so a leave before any enter reports
         * nothing.
         */
        private long visibleStartUptime = -1;

        public PageDurationMonitor(BaseFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onVisibilityChanged(boolean newVisibleFlag) {
            super.onVisibilityChanged(newVisibleFlag);

            if (newVisibleFlag) {
                // Uses SystemClock.uptimeMillis, which does not jump when the wall clock is
                // changed.
                visibleStartUptime = SystemClock.uptimeMillis();

                // A root page starts a new session each time it becomes visible, because it never
                // inserts itself in addPageToCurrSession.
                if (fragment.isRootPage()) {
                    SessionEditor editor = SessionMonitor.getInstance().beginNewSession2();
                    editor.setPageId(fragment.mFragmentID);
                    editor.setPageName(fragment.getPageName());
                    editor.setEnterOrLeavePageName(fragment.getEnterOrLeavePageName());
                    editor.commit2();
                }
            } else  {
                if (visibleStartUptime <= 0) {
                    return;
                }

                // Example: visible at uptime 10000 and invisible at 13500 gives du 3500. A
                // duration of zero or less is logged instead of reported.
                long now = SystemClock.uptimeMillis();
                long duration = now - visibleStartUptime;
                if (duration > 0) {
                    if (fragment.shouldReportOnPageEvent()) {
                        reportPageDuration(duration);
                    }
                } else {
                    fragment.logW("Duration of visible state is negative");
                }
            }
        }

        /**
         * Reports the time since the last stamp without waiting for the page to become invisible,
         * then restarts the timer at now, so consecutive calls cover back-to-back intervals.
         * Unlike the invisible path, it does not check shouldReportOnPageEvent.
         */
        public final void reportOnPageEventForSubPage() {
            if (visibleStartUptime <= 0) {
                return;
            }

            long now = SystemClock.uptimeMillis();
            long duration = now - visibleStartUptime;
            if (duration > 0) {
                reportPageDuration(duration);
            } else {
                fragment.logW("reportOnPageEventForSubPage(), duration of visible state is negative");
            }

            // Reset timer
            visibleStartUptime = now;
        }

        /**
         * Derived classes may append some params to the report parameters.
         */
        protected void appendReportParams(final HashMap<String, String> params) {
        }

        /**
         * Sends page_id, du in milliseconds as a string, and refer taken from the previous page
         * name. Subclasses may add fields through appendReportParams before the event is sent.
         */
        private void reportPageDuration(long duration) {
            final HashMap<String, String> params = new HashMap<>();
            final String pageName = fragment.getPageName();
            if (pageName.length() == 0) {
                fragment.logE("getPageName() in " + fragment.getClass().getSimpleName() + " is not set");
            }
            params.put("page_id", pageName);
            params.put("du", String.valueOf(duration));
            params.put("refer", fragment.getPrevPageNameSafe());

            appendReportParams(params);

            BeaconWrapper.trackEventWithParams("OnPage", params);
        }
    }

    /**
     * Turns repeated visibility signals into single transitions. visibleState starts false, so the
     * first onVisible fires and a second one in a row does nothing.
     */
    protected static class PageVisibilityMonitor extends FragmentMonitor {
        private boolean visibleState;

        public PageVisibilityMonitor(BaseFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onInvisible() {
            if (!visibleState) {
                return;
            }

            if (fragment.doLogsMatter()) {
                fragment.logI("Becomes invisible #" + Integer.toHexString(fragment.hashCode()));
            }

            visibleState = false;

            onVisibilityChanged(visibleState);
        }

        @Override
        protected void onVisible() {
            if (visibleState) {
                return;
            }

            if (fragment.doLogsMatter()) {
                fragment.logI("Becomes visible #" + Integer.toHexString(fragment.hashCode()));
            }

            visibleState = true;

            onVisibilityChanged(visibleState);
        }

        /**
         * Sends the enter or leave event when the fragment allows it, then updates
         * mIsVisibleToUser and calls onVisibleChanged, so subclasses see the flag already set.
         * Overrides must call super to keep these steps.
         */
        protected void onVisibilityChanged(boolean newVisibleFlag) {
            if (newVisibleFlag) {
                if (fragment.shouldReportOnPageEnterEvent()) {
                    reportPageEnter();
                }
            } else {
                if (fragment.shouldReportOnPageLeaveEvent()) {
                    reportPageLeave();
                }
            }

            fragment.mIsVisibleToUser = newVisibleFlag;
            fragment.onVisibleChanged(newVisibleFlag);
        }

        /**
         * Both events carry this page's enter-or-leave name and the previous page's name as
         * referrer; an empty name is logged but still sent.
         */
        private void reportPageEnter() {
            final HashMap<String, String> params = new HashMap<>();
            final String enterOrLeavePageName = fragment.getEnterOrLeavePageName();
            if (enterOrLeavePageName.length() == 0) {
                fragment.logE("getEnterOrLeavePageName() in " + fragment.getClass().getSimpleName() + " is not set");
            }
            params.put("page_id", enterOrLeavePageName);
            params.put("refer", fragment.getPrevEnterOrLeavePageNameSafe());
            BeaconWrapper.trackEventWithParams("OnPageEnter", params);
        }

        private void reportPageLeave() {
            final HashMap<String, String> params = new HashMap<>();
            final String enterOrLeavePageName = fragment.getEnterOrLeavePageName();
            if (enterOrLeavePageName.length() == 0) {
                fragment.logE("getEnterOrLeavePageName() in " + fragment.getClass().getSimpleName() + " is not set");
            }
            params.put("page_id", enterOrLeavePageName);
            params.put("refer", fragment.getPrevEnterOrLeavePageNameSafe());
            BeaconWrapper.trackEventWithParams("OnPageLeave", params);
        }
    }

    /**
     * Receives visibility transitions from checkVisibleToUser; each subclass decides what to do
     * with them.
     */
    public static abstract class FragmentMonitor {
        protected BaseFragment fragment;

        public FragmentMonitor(BaseFragment fragment) {
            this.fragment = fragment;
        }

        protected abstract void onInvisible();
        protected abstract void onVisible();
    }

    /**
     * Helper class to launch Fragment in single Activity.
     */
    public static class FragmentLauncher {
        /**
         * Builder state. initDefaults sets the content container, replace mode, adding to the back
         * stack, and slide transitions.
         */
        private int containerId;
        private Class<? extends BaseFragment> fragmentClass;
        private BaseActivity activity;
        private Bundle arguments;
        private Fragment targetFragment;
        private int requestCode;
        private Object enterTransition;
        private Object exitTransition;
        private boolean addToBackStack;
        private String backStackName;
        private String tag;
        private BaseFragment sourceFragment;
        private boolean replace;
        private boolean cover;
        private boolean commitNow;
        private boolean childMode;

        /**
         * When launched from a fragment, the host is that fragment's attached activity, and the
         * fragment becomes the source used by child mode and by the cover flag.
         */
        public FragmentLauncher(BaseFragment fragment) {
            this.sourceFragment = fragment;
            this.activity = fragment.mBaseActivity;

            initDefaults();
        }

        /**
         * When launched from an activity there is no source fragment, so child mode throws and
         * cover marks no page as covered.
         */
        public FragmentLauncher(BaseActivity activity) {
            this.activity = activity;

            initDefaults();
        }

        private void initDefaults() {
            containerId = android.R.id.content;
            replace = true;
            addToBackStack = true;

            // By default the new fragment slides in from the end edge and out toward the start
            // edge at constant speed; setting either transition to null makes build skip it.
            Slide enterSlide = new Slide(Gravity.END);
            enterSlide.setInterpolator(new LinearInterpolator());
            enterTransition = enterSlide;
            Slide exitSlide = new Slide(Gravity.START);
            exitSlide.setInterpolator(new LinearInterpolator());
            exitTransition = exitSlide;
        }

        public FragmentLauncher setChildMode(boolean childMode) {
            this.childMode = childMode;
            return this;
        }

        public FragmentLauncher setFragmentClass(Class<? extends BaseFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public FragmentLauncher setCover(boolean cover) {
            this.cover = cover;
            return this;
        }

        public FragmentLauncher setReplace(boolean replace) {
            this.replace = replace;
            return this;
        }

        public FragmentLauncher setArguments(Bundle arguments) {
            this.arguments = arguments;
            return this;
        }

        public FragmentLauncher setContainerId(int containerId) {
            this.containerId = containerId;
            return this;
        }

        public FragmentLauncher setEnterTransition(Object enterTransition) {
            this.enterTransition = enterTransition;
            return this;
        }

        public FragmentLauncher setExitTransition(Object exitTransition) {
            this.exitTransition = exitTransition;
            return this;
        }

        public FragmentLauncher setAddToBackStack(boolean addToBackStack) {
            this.addToBackStack = addToBackStack;
            return this;
        }

        public FragmentLauncher setBackStackName(String backStackName) {
            this.backStackName = backStackName;
            return this;
        }

        public FragmentLauncher setCommitNow(boolean commitNow) {
            this.commitNow = commitNow;
            return this;
        }

        public FragmentLauncher setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Fragment build() {
            if (fragmentClass == null) {
                throw new IllegalStateException("setClass() must be called");
            }

            FragmentManager fm;
            // Child mode commits into the source fragment's child manager; otherwise the
            // activity's support manager is used.
            if (childMode) {
                if (this.sourceFragment == null) {
                    throw new IllegalArgumentException("Child mode should only be used for a BaseFragment launching another BaseFragment");
                }

                fm = this.sourceFragment.getChildFragmentManager();
            } else {
                fm = this.activity.getSupportFragmentManager();
            }

            // Prepare fragment tx, and fragment object
            FragmentTransaction ft = fm.beginTransaction();
            // A failed instantiation returns null without committing anything.
            Fragment newFragment = newInstance(fragmentClass);
            if (newFragment == null) {
                Logger.e(TAG, "bringUp() unknown fragment class " + fragmentClass.getSimpleName());
                return null;
            }

            // Set target fragment
            if (targetFragment != null) {
                newFragment.setTargetFragment(targetFragment, requestCode);
            }

            // Set transition
            if (enterTransition != null) {
                newFragment.setEnterTransition(enterTransition);
            }
            if (exitTransition != null) {
                newFragment.setExitTransition(exitTransition);
            }

            // Process 'cover' flag
            if (cover) {
                if (this.arguments == null) {
                    this.arguments = new Bundle();
                }
                this.arguments.putBoolean(BaseFragment.EXTRA_COVER, true);

                if (this.sourceFragment != null) {
                    this.sourceFragment.setIsCovered(true);
                }
            }

            // Set arguments
            newFragment.setArguments(this.arguments);

            // Set tag
            if (tag == null) {
                tag = fragmentClass.getSimpleName() + "#" + Integer.toHexString(newFragment.hashCode());
            }

            if (replace) {
                ft.replace(containerId, newFragment, tag);
            } else {
                ft.add(containerId, newFragment, tag);
            }

            if (addToBackStack) {
                ft.addToBackStack(backStackName);
            }

            // commitNow selects commitAllowingStateLoss; otherwise commit is used, which throws if
            // the manager has already saved state.
            if (commitNow) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }

            // The transaction may not have run yet when this returns, so the new fragment may not
            // be attached.
            return newFragment;
        }
    }
}
