/*
 * Runs network checks through NetworkCheckViewModel and shows each check in a recycler list.
 * onFindViews builds the list, creates the view model and wires the action button, whose current
 * label decides between starting a run and sending a report. An observer on the view model's
 * results switches the screen to failed, or to passed with a feedback button and tip, after each
 * update. Views are looked up through a cache keyed by id, which onDestroyView clears along with
 * the view model's records.
 */
package com.tencent.wecomic.setting.testing;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.tencent.lib.multi.MultiRecyclerView;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewIds;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.fragments.FeedbackCheckFragment;
import com.tencent.wecomic.me.setting.view.TestActionButton;
import com.tencent.wecomic.networkcheck.NetworkCheckViewModel;
import com.tencent.wecomic.setting.testing.model.TestRecord;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@Metadata
public final class TestingPageFragment extends BaseFragment {
    /**
     * Assigned in onFindViews; every read before that throws through the uninitialized-property
     * check.
     */
    private NetworkCheckViewModel viewModel;
    /**
     * Maps view ids to views found in the current view hierarchy; it is created lazily on the
     * first lookup.
     */
    private HashMap _$_findViewCache;

    /**
     * Used by the click handlers; it throws instead of returning null when onFindViews has not run
     * yet.
     */
    public static final NetworkCheckViewModel access$getViewModel$p(TestingPageFragment $this) {
        NetworkCheckViewModel viewModel2 = $this.viewModel;
        if (viewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewMode");
        }
        return viewModel2;
    }

    /**
     * Gives the feedback click listener access to getPageName, which it sends as the page id of
     * the tracking event.
     */
    public static final String access$pageNameOf(TestingPageFragment $this) {
        return $this.getPageName();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The records are cleared when the view goes away. The view cache is emptied because its
        // entries belong to the destroyed hierarchy; keeping them would hand old views to lookups
        // against the next one.
        NetworkCheckViewModel networkCheckViewModel = this.viewModel;
        if (networkCheckViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewMode");
        }
        networkCheckViewModel.clearRecords();
        _$_clearFindViewByIdCache();
    }

    @Override
    protected void onFindViews(View view) {
        ((MultiRecyclerView) _$_findCachedViewById(ViewIds.rv_test_list)).config().apply();
        ((MultiRecyclerView) _$_findCachedViewById(ViewIds.rv_test_list)).setHasFixedSize(true);
        // The value 1 equals DividerItemDecoration.VERTICAL, so a divider is drawn between rows.
        DividerItemDecoration it = new DividerItemDecoration(getContext(), 1);
        it.setDrawable(getDrawable(R.drawable.shape_setting_testing_list_divider));
        ((MultiRecyclerView) _$_findCachedViewById(ViewIds.rv_test_list)).addItemDecoration(it);
        TextView tv_tip = (AppCompatTextView) _$_findCachedViewById(ViewIds.tv_tip);
        Intrinsics.checkExpressionValueIsNotNull(tv_tip, "tv_tip");
        // Starting state: no tip text and an invisible feedback button, until a result list with
        // no failing record arrives.
        tv_tip.setText("");
        MaterialButton btn_to_feedback = (MaterialButton) _$_findCachedViewById(ViewIds.btn_to_feedback);
        Intrinsics.checkExpressionValueIsNotNull(btn_to_feedback, "btn_to_feedback");
        btn_to_feedback.setVisibility(View.INVISIBLE);
        // create() on the factory builds a new instance rather than fetching one from a
        // ViewModelStore. Nothing is shared or kept across configuration changes, so each
        // onFindViews call starts with a new model.
        ViewModel current = new ViewModelProvider.AndroidViewModelFactory(WeComicsApp.getInstance()).create(NetworkCheckViewModel.class);
        Intrinsics.checkExpressionValueIsNotNull(current, "ViewModelProvider.Androi…te(TestingVM::class.java)");
        this.viewModel = (NetworkCheckViewModel) current;
        NetworkCheckViewModel networkCheckViewModel = this.viewModel;
        if (networkCheckViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewMode");
        }
        networkCheckViewModel.getTestItemList().addItemType(new TestItemAdapter());
        NetworkCheckViewModel networkCheckViewModel2 = this.viewModel;
        if (networkCheckViewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewMode");
        }
        Resources resources = getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        // setupTestItems builds the items from the fragment's resources. The same list object then
        // becomes the recycler adapter, so the view model and the list share it.
        networkCheckViewModel2.setupTestItems(resources);
        RecyclerView recyclerView = (MultiRecyclerView) _$_findCachedViewById(ViewIds.rv_test_list);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "rv_test_list");
        NetworkCheckViewModel networkCheckViewModel3 = this.viewModel;
        if (networkCheckViewModel3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewMode");
        }
        recyclerView.setAdapter(networkCheckViewModel3.getTestItemList());
        ((MaterialButton) _$_findCachedViewById(ViewIds.btn_to_feedback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Tracking fields: the page id comes from getPageName, and the module and button
                // fields are fixed strings.
                HashMap<String, String> map = new HashMap<>();
                String pageName = access$pageNameOf(TestingPageFragment.this);
                Intrinsics.checkExpressionValueIsNotNull(pageName, "pageName");
                map.put("page_id", pageName);
                map.put("mod_id", "10100013");
                map.put("mod_name", "buttontools");
                map.put("button_id", "feedback");
                BeaconWrapper.trackEventWithParams("OnPageClick", map);
                // Opens FeedbackCheckFragment on top of this page without replacing it, with no
                // transitions and no arguments.
                BaseFragment.FragmentLauncher starter = new BaseFragment.FragmentLauncher(TestingPageFragment.this);
                starter.setFragmentClass(FeedbackCheckFragment.class);
                starter.setReplace(false);
                starter.setEnterTransition(null);
                starter.setExitTransition(null);
                starter.setArguments(null);
                starter.build();
            }
        });
        ((TestActionButton) _$_findCachedViewById(ViewIds.btn_test_action)).showReady();
        ((TestActionButton) _$_findCachedViewById(ViewIds.btn_test_action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Button button = (TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action);
                Intrinsics.checkExpressionValueIsNotNull(button, "btn_test_action");
                // The label is the only state kept: testActions 0 and 1 start a run, 3 sends the report,
                // and any other label does nothing.
                CharSequence text = button.getText();
                // The current button label tells which state the test is in
                if (Intrinsics.areEqual(text,
                        ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).testActions[0])) {
                    ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).showTesting();
                    access$getViewModel$p(TestingPageFragment.this).startTests();
                    return;
                }
                // The testActions[1] label reruns the tests like testActions[0], but first clears
                // the tip that a passed run set.
                if (Intrinsics.areEqual(text,
                        ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).testActions[1])) {
                    TextView tipView = (AppCompatTextView) TestingPageFragment.this._$_findCachedViewById(ViewIds.tv_tip);
                    Intrinsics.checkExpressionValueIsNotNull(tipView, "tv_tip");
                    tipView.setText("");
                    ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).showTesting();
                    access$getViewModel$p(TestingPageFragment.this).startTests();
                    return;
                }
                if (Intrinsics.areEqual(text,
                        ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).testActions[3])) {
                    // Sending the report leaves the button label unchanged here.
                    access$getViewModel$p(TestingPageFragment.this).sendReport();
                }
            }
        });
        NetworkCheckViewModel networkCheckViewModel4 = this.viewModel;
        if (networkCheckViewModel4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewMode");
        }
        // Bound to the fragment's lifecycle, this runs on each update of the result list.
        networkCheckViewModel4.getResultLiveData().observe(this, new Observer<List<? extends TestRecord>>() {
            @Override
            public final void onChanged(List<? extends TestRecord> list) {
                Intrinsics.checkExpressionValueIsNotNull(list, "it");
                Iterator<? extends TestRecord> iterator = list.iterator();
                while (iterator.hasNext()) {
                    // The first record with ok false ends the scan: feedback stays hidden and the
                    // button shows failed. For records ok true, false, true, the scan stops at the
                    // second. A list with no failing record, including an empty one, counts as
                    // passed.
                    if (!iterator.next().ok) {
                        Button button = (MaterialButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_to_feedback);
                        Intrinsics.checkExpressionValueIsNotNull(button, "btn_to_feedback");
                        button.setVisibility(View.INVISIBLE);
                        ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).showFailed();
                        return;
                    }
                }
                Button button = (MaterialButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_to_feedback);
                Intrinsics.checkExpressionValueIsNotNull(button, "btn_to_feedback");
                button.setVisibility(View.VISIBLE);
                ((AppCompatTextView) TestingPageFragment.this._$_findCachedViewById(ViewIds.tv_tip)).setText(R.string.setting_test_tip);
                ((TestActionButton) TestingPageFragment.this._$_findCachedViewById(ViewIds.btn_test_action)).showPassed();
            }
        });
    }

    /**
     * Empties the map but keeps it, so later lookups rebuild their entries from the current view.
     */
    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * When getView() returns null, before the view exists or after it is destroyed, this returns
     * null and caches nothing. Otherwise the found view is cached; a null lookup result is stored
     * too, but it is looked up again on the next call because get returns null.
     */
    public View _$_findCachedViewById(int i2) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i2));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i2);
            this._$_findViewCache.put(Integer.valueOf(i2), view);
        }
        return view;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.setting_testing_page_layout;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.setting_test_page_title;
    }
}
