/*
 * Shows a three-page library screen (history, favorites, downloads) in a ViewPager, with a row of
 * tab titles that follows the swipe, a bottom login bar and a slide-in edit bar. Tab taps go
 * through switchToIndex to the pager. TabPageChangeListener then scales title text, fades each
 * tab's icon and indicator, and shifts the title row by a third of its width per page. Its
 * onPageSelected is the only place that updates currentIndex, which the bottom bar and back
 * handling read. The adapter records each created page in pages, so edit-bar taps and back presses
 * reach the shown page through EditablePage. showEditOptions and hideEditOptions toggle editMode
 * and attach or detach one shared edit bar under the activity's content view.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.FragmentLauncher;

import java.util.ArrayList;

public class LibraryFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Index of the selected page. It starts at 1 (favorites), can be overridden by the
     * "_tab_sub_index" argument, and is afterwards changed only by onPageSelected.
     */
    private int currentIndex = 1;
    private LinearLayout titleLayout;
    private ViewPager pager;
    /**
     * True between showEditOptions and hideEditOptions. It makes repeated show or hide calls
     * no-ops and makes back presses go to the current page instead of closing the screen.
     */
    private boolean editMode;

    private FloatLerp selectedSizer;
    private FloatLerp unselectedSizer;
    private float selectedTextSize;
    private float normalTextSize;
    private TabPageChangeListener pageChangeListener;

    /**
     * Filled by the adapter's instantiateItem, indexed by pager position; a slot stays null until
     * its page has been created.
     */
    private EditablePage[] pages = new EditablePage[3];
    private Animation showAnimation;
    private Animation hideAnimation;
    private ViewGroup rootContainer;
    private ViewGroup editOptionsView;
    private LinearLayout bottomLayout;

    private void onEditEndClick() {
        // Uses the pager's current item rather than currentIndex, so a tap on the edit bar goes to
        // the page actually on screen.
        int index = pager.getCurrentItem();
        pages[index].onEditEnd();
    }

    private void onEditStartClick() {
        int index = pager.getCurrentItem();
        pages[index].onEditStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Text sizes passed to setTextSize(float), which TextView treats as sp. selectedSizer
        // spans 13 to 19 for the tab being entered, and unselectedSizer spans 19 to 13 for the tab
        // being left.
        normalTextSize = 13f;
        selectedTextSize = 19f;
        selectedSizer = new FloatLerp();
        selectedSizer.setRange(normalTextSize, selectedTextSize);
        unselectedSizer = new FloatLerp();
        unselectedSizer.setRange(selectedTextSize, normalTextSize);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // -1 marks a missing argument, which keeps the default index 1.
            int index = arguments.getInt("_tab_sub_index", -1);
            if (index != -1) {
                currentIndex = index;
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_library;
    }

    @Override
    protected void onFindViews(View view) {
        View statusBar = view.findViewById(R.id.v_fake_status_bar_view);
        // The host activity must be a MainActivity or this cast throws; the fake status bar view
        // is sized to the real status bar height.
        int statusBarHeight = ((MainActivity)mBaseActivity).getStatusBarHeight();
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBar.setLayoutParams(params);

        titleLayout = view.findViewById(R.id.ll_library_title_layout);
        int childCount = titleLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = titleLayout.getChildAt(i);
            // The tag stores the child's index, which onClick reads back as the page to switch to,
            // so the order of title children must match the adapter's page order.
            child.setTag(i);
            child.setOnClickListener(this);
        }
        bottomLayout = view.findViewById(R.id.login_bottom_layout);
        bottomLayout.setOnClickListener(this);

        pager = view.findViewById(R.id.vp_libraries);
        // With state saving off, the pager does not restore its own page, so the page shown after
        // recreation comes from currentIndex at the setCurrentItem call below.
        pager.setSaveEnabled(false);
        // A limit of 2 keeps both neighbours of any page alive, so with three pages all of them
        // stay created once shown and their pages slots stay filled.
        pager.setOffscreenPageLimit(2);
        pageChangeListener = new TabPageChangeListener();
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(new LibraryPagerAdapter(this));
        pager.setCurrentItem(currentIndex);
        // Hides the login bar when the user is logged in or when the downloads page (index 2) is
        // current.
        updateBottomVisibility();
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "LibraryPage";
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        dispatchHiddenChangedEventToChildren();
    }

    @Override
    public boolean onNavBack(boolean fromKeyEvent) {
        // In edit mode the back press is always consumed, even if the current page slot is still
        // null, and the page decides how to react.
        if (editMode) {
            if (pages[currentIndex] != null) {
                pages[currentIndex].onNavBackRequested();
            }
            return true;
        }
        return super.onNavBack(fromKeyEvent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_bottom_layout) {
            com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
        }else{
            Object tag = view.getTag();
            if (tag instanceof Integer) {
                int scrollState = pageChangeListener.scrollState;
                // Tab taps are ignored while the pager is being dragged or is settling, so a new
                // target is not started in the middle of a swipe.
                boolean scrolling = (scrollState == ViewPager.SCROLL_STATE_DRAGGING) ||
                        (scrollState == ViewPager.SCROLL_STATE_SETTLING);
                if (!scrolling) {
                    switchToIndex((Integer) tag);
                }
            }
        }
    }

    public void switchToIndex(int index) {
        // Tapping the tab already selected does nothing. Otherwise the pager scrolls smoothly, and
        // currentIndex changes later in onPageSelected.
        if (index == currentIndex) {
            return;
        }
        logI("Switch to new index " + index + ", old index " + currentIndex);
        pager.setCurrentItem(index, true);
    }

    void showEditOptions() {
        if (editMode) {
            return;
        }
        editMode = true;
        // The edit bar is inflated once and reused. rootContainer is also set here, so
        // hideEditOptions and updateSelectionUi rely on showEditOptions having run first.
        if (editOptionsView == null) {
            rootContainer = mBaseActivity.findViewById(android.R.id.content);
            editOptionsView = (ViewGroup) LayoutInflater.from(mBaseActivity).
                    inflate(R.layout.library_edit_options_layout, rootContainer, false);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.fl_edit_opt_start:
                            onEditStartClick();
                            break;
                        case R.id.fl_edit_opt_end:
                            onEditEndClick();
                            break;
                    }
                }
            };
            editOptionsView.findViewById(R.id.fl_edit_opt_start).setOnClickListener(listener);
            editOptionsView.findViewById(R.id.fl_edit_opt_end).setOnClickListener(listener);
        }

        // The hide animation removes the bar when it ends, so it is added again only when it has
        // no parent; if a hide is still running, it stays attached and is not added twice.
        if (editOptionsView.getParent() == null) {
            rootContainer.addView(editOptionsView);
        }

        if (showAnimation == null) {
            // Moves the bar from one of its own heights below its place up to its place over 300
            // ms.
            showAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.ABSOLUTE, 0.0f);
            showAnimation.setDuration(300);
        }
        editOptionsView.startAnimation(showAnimation);
    }

    void hideEditOptions() {
        if (!editMode) {
            return;
        }
        editMode = false;
        // Resets the delete and select-all labels to the zero-selection state, so the bar starts
        // empty the next time it is shown.
        updateSelectionUi(0,0);
        if (hideAnimation == null) {
            // Slides the bar down by one of its own heights. setFillAfter keeps it there until
            // onAnimationEnd removes it from the container.
            hideAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            hideAnimation.setFillAfter(true);
            hideAnimation.setDuration(300);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootContainer.removeView(editOptionsView);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        editOptionsView.startAnimation(hideAnimation);
    }

    /**
     * For example, 3 of 5 selected gives the formatted delete label with 3, enables the label and
     * its parent, and shows select_all. 5 of 5 shows unselect_all. 0 of 0 disables delete and
     * shows select_all.
     */
    void updateSelectionUi(int selectionCount, int totalCount) {
        TextView deleteView = editOptionsView.findViewById(R.id.tv_delete);
        ViewGroup vg = (ViewGroup) deleteView.getParent();
        if (selectionCount > 0) {
            deleteView.setText(getStringSafe(R.string.fmt_delete_count, selectionCount));
            deleteView.setEnabled(true);
            vg.setEnabled(true);
        } else {
            deleteView.setText(R.string.delete);
            deleteView.setEnabled(false);
            vg.setEnabled(false);
        }
        TextView selectOrCancelAllView = editOptionsView.findViewById(R.id.tv_select_or_cancel_all);
        if (selectionCount <= 0 || selectionCount != totalCount) {
            selectOrCancelAllView.setText(R.string.select_all);
        } else {
            selectOrCancelAllView.setText(R.string.unselect_all);
        }
    }

    private static class LibraryPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private LibraryFragment owner;

        LibraryPagerAdapter(LibraryFragment owner) {
            // Behavior flag 1 is FragmentStatePagerAdapter's resume-only-current-fragment mode, so
            // only the shown page reaches the resumed state.
            super(owner.getChildFragmentManager(), 1);
            this.owner = owner;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            // Position 0 is history, 1 is favorites and any other is downloads; this must match
            // the order of the title children and getCount.
            if (position == 0) {
                fragment = new LibraryHistoryFragment();
            } else if (position == 1) {
                fragment = new FavoritesFragment();
            } else {
                fragment = new LibraryDownloadsFragment();
            }
            fragment.setIsPageOfViewPager(true);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that already exists instead of a new one, so
            // storing its result keeps pages pointing at the live instance. Every page fragment
            // must implement EditablePage or this cast fails.
            Object created = super.instantiateItem(container, position);
            owner.pages[position] = (EditablePage) created;
            return created;
        }
    }

    public void updateBottomVisibility() {
        bottomLayout.setVisibility(isBottomHidden() ? View.GONE : View.VISIBLE);
    }
    public boolean isBottomHidden() {
        return WeComicsApp.getInstance().isLoggedIn() || currentIndex == 2;
    }

    private class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Last scroll state reported by the pager. onClick and onPageSelected read it.
         */
        int scrollState = ViewPager.SCROLL_STATE_IDLE;
        /**
         * Tab indices whose text size is left to be set at idle because onPageSelected fired
         * during a scroll.
         */
        private ArrayList<Integer> pendingTabs = new ArrayList<>();

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            // At idle, the last entry in the list is taken as the tab to highlight, and every
            // earlier entry is reset to normal size with icon and indicator hidden. For example, a
            // swipe from page 1 to 2 leaves [1, 2], so 2 is enlarged and 1 is reset.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int pendingCount = pendingTabs.size();
                if (pendingCount > 0) {
                    int newPosition = pendingTabs.remove(pendingCount - 1);
                    View child;
                    TextView textView;
                    for (int i = 0; i < pendingTabs.size(); i++) {
                        child = titleLayout.getChildAt(pendingTabs.get(i));
                        textView = child.findViewById(R.id.tv_library_tab_title);
                        textView.setTextSize(normalTextSize);
                        child.findViewById(R.id.iv_library_tab_icon).setAlpha(0.0f);
                        child.findViewById(R.id.iv_library_tab_selected_indicator).setAlpha(0.0f);
                    }
                    child = titleLayout.getChildAt(newPosition);
                    textView = child.findViewById(R.id.tv_library_tab_title);
                    textView.setTextSize(selectedTextSize);
                    child.findViewById(R.id.iv_library_tab_icon).setAlpha(1.0f);
                    child.findViewById(R.id.iv_library_tab_selected_indicator).setAlpha(1.0f);
                    pendingTabs.clear();
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only the tab at currentIndex and one neighbour are adjusted. When position equals
            // currentIndex the swipe moves toward the next page; otherwise position is the page to
            // the left and positionOffset falls from 1 toward 0.
            View child = titleLayout.getChildAt(currentIndex);
            TextView textView = child.findViewById(R.id.tv_library_tab_title);
            boolean scrollingToOther = currentIndex == position;
            float offset;
            if (scrollingToOther) {
                offset =positionOffset;
            } else {
                // offset is the progress away from the current tab. With current tab 1 and
                // position 0 at positionOffset 0.75, offset is 0.25, so the tab has shrunk a
                // quarter of the way and its icon alpha is 0.75.
                offset = 1 - positionOffset;
            }
            float newSize = unselectedSizer.lerp(offset);
            textView.setTextSize(newSize);

            View icon = child.findViewById(R.id.iv_library_tab_icon);
            View indicator = child.findViewById(R.id.iv_library_tab_selected_indicator);
            if (scrollingToOther) {
                icon.setAlpha(1.0f - positionOffset);
                indicator.setAlpha(1.0f - positionOffset);
            } else {
                icon.setAlpha(positionOffset);
                indicator.setAlpha(positionOffset);
            }

            // Shifts the row by (1 − position − offset) thirds of its width. Page 0 gives +w/3,
            // page 1 gives 0, page 2 gives −w/3, and halfway between 1 and 2 gives −w/6.
            float translationX = (-position + 1 - positionOffset) * titleLayout.getWidth() * 1.0f / 3;
            titleLayout.setTranslationX(translationX);

            if (scrollingToOther) {
                int newPosition = position + 1;
                // There is no page to the right of the last one, so nothing is grown when the
                // swipe starts from index 2.
                if (newPosition < 3) {
                    child = titleLayout.getChildAt(newPosition);
                    textView = child.findViewById(R.id.tv_library_tab_title);
                    newSize = selectedSizer.lerp(positionOffset);
                    textView.setTextSize(newSize);
                    icon = child.findViewById(R.id.iv_library_tab_icon);
                    icon.setAlpha(positionOffset);
                    indicator = child.findViewById(R.id.iv_library_tab_selected_indicator);
                    indicator.setAlpha(positionOffset);
                }
            } else {
                // When swiping left, the page at position is the one being entered, so its growth
                // uses 1 − positionOffset.
                child = titleLayout.getChildAt(position);
                textView = child.findViewById(R.id.tv_library_tab_title);
                newSize = selectedSizer.lerp(1.0f - positionOffset);
                textView.setTextSize(newSize);
                icon = child.findViewById(R.id.iv_library_tab_icon);
                icon.setAlpha(1.0f - positionOffset);
                indicator = child.findViewById(R.id.iv_library_tab_selected_indicator);
                indicator.setAlpha(1.0f - positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The previous index is kept so the reset below applies to the old tab and the
            // highlight to the new one.
            int oldIndex = currentIndex;
            currentIndex = position;
            if (currentIndex==0){
                // Sends a tracking event with no parameters for the newly selected page.
                BeaconWrapper.trackEventNoParams("10024");
            } else if (currentIndex==1) {
                BeaconWrapper.trackEventNoParams("10022");
            } else {
                BeaconWrapper.trackEventNoParams("10023");
            }
            if (editMode) {
                // Changing page always closes edit mode, so the edit bar never acts on a page
                // other than the one where it was opened.
                hideEditOptions();
            }
            updateBottomVisibility();
            // Snaps the title row to the rest position of the new page, whatever the last scroll
            // step set.
            float translationX = (-position + 1) * titleLayout.getWidth() * 1.0f / 3;
            titleLayout.setTranslationX(translationX);
            View child = titleLayout.getChildAt(oldIndex);
            TextView textView = child.findViewById(R.id.tv_library_tab_title);
            View alpha = child.findViewById(R.id.iv_library_tab_icon);
            alpha.setAlpha(0.0f);
            alpha = child.findViewById(R.id.iv_library_tab_selected_indicator);
            alpha.setAlpha(0.0f);

            child = titleLayout.getChildAt(position);
            TextView newTextView = child.findViewById(R.id.tv_library_tab_title);
            alpha = child.findViewById(R.id.iv_library_tab_icon);
            alpha.setAlpha(1.0f);
            alpha = child.findViewById(R.id.iv_library_tab_selected_indicator);
            alpha.setAlpha(1.0f);
            // During a scroll, onPageScrolled is still changing text sizes, so the final sizes are
            // left to the idle callback through pendingTabs, without duplicate entries. When the
            // pager is idle, as after a jump without animation, the sizes are set here.
            if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
                if (!pendingTabs.contains(oldIndex)) {
                    pendingTabs.add(oldIndex);
                }
                if (!pendingTabs.contains(position)) {
                    pendingTabs.add(position);
                }
            } else {
                textView.setTextSize(normalTextSize);
                newTextView.setTextSize(selectedTextSize);
            }
        }
    }

    /**
     * Contract each page fragment implements so the edit bar and back handling can start, end or
     * interrupt its editing.
     */
    interface EditablePage {
        void onEditStart();
        void onEditEnd();
        void onNavBackRequested();
    }
}
