/*
 * Runs the onboarding step that shows recommended comics for the tags chosen earlier and lets the
 * user add some to their library or skip. The tag list arrives as a fragment argument and is
 * passed to the activity-shared GenresSelectViewModel, whose comics and errorMessage LiveData
 * drive one of three panels: loading, grid or retry. ComicSelectAdapter holds the selection, and
 * this fragment keeps the "select all" view and the add button in step with it after every change.
 * Both bottom buttons set the new-user-finished preference, finish the activity with a delay and
 * launch the next screen through the shared launch options.
 */
package com.tencent.wecomic.guide;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.custom.decoration.SpaceItemDecoration;
import com.tencent.wecomic.custom.recyclerview.RecyclerItemClickListener;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.guide.recommend.adapter.ComicSelectAdapter;
import com.tencent.wecomic.thirdparty.EventBuilder;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class GuideRecommendFragment extends BaseFragment {
    private GenresSelectViewModel viewModel;
    private ComicSelectAdapter comicAdapter;
    private ImageView backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private TextView errorRetryView;
    private LinearLayout loadingLayout;
    private ViewGroup container;
    private TextView addToLibraryButton;
    private TextView skipButton;
    private TextView selectAllView;
    /**
     * Raw string from the "tag_id_list" argument, passed unchanged to every recommendation load;
     * it stays null when the fragment has no arguments.
     */
    private String tagIdList;

    private void createObserver() {
        viewModel.comics.observe(this, new Observer<List<Comic>>() {
            @Override
            public void onChanged(List<Comic> comics) {
                if (comicAdapter != null) {
                    // The update is posted to the RecyclerView's queue rather than applied inside
                    // the LiveData callback. An empty list still switches to the grid, because the
                    // adapter ignores empty input and keeps its old items.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            showState(STATE_SHOW_CONTENT);
                            comicAdapter.setComics(comics);

                            // With false, toggleSelectAll marks the select-all view as selected
                            // and turns on the adapter's all-selected flag, so a freshly loaded
                            // list starts fully selected.
                            toggleSelectAll(false);
                        }
                    });
                }
            }
        });
        viewModel.errorMessage.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                showState(STATE_ERROR);
            }
        });
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "ForYouSelectPage";
    }

    /**
     * All four button events share the page, mod_id and mod_name values; only button_id differs.
     */
    private void trackAddToLibraryClick() {
        EventBuilder.Builder builder= EventBuilder.event("OnPageClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10400001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("button_id", "add_to_library");
        builder.send();
    }

    private void trackSelectAllClick() {
        EventBuilder.Builder builder= EventBuilder.event("OnPageClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10400001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("button_id", "select_all_comics");
        builder.send();
    }

    private void trackGoHomeClick() {
        EventBuilder.Builder builder= EventBuilder.event("OnPageClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10400001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("button_id", "go_home");
        builder.send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onFindViews, which reads tagIdList for the first load.
        readArguments();
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this);
    }

    @Override
    protected String getUsageLogsRelatedPageName() {
        return "ForYouSelectPage";
    }

    @Override
    public String getPageName() {
        return "ForYouSelectPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_recommend;
    }

    @Override
    protected void onFindViews(View rootView) {
        viewModel = createActivitySharedViewModel(GenresSelectViewModel.class);
        initToolbar(rootView);
        initRecyclerView(rootView);
        initErrorRetry(rootView);
        initLoadingLayout(rootView);
        initSelectAll(rootView);
        initBottomButtons(rootView);
        // Observers are registered only after every view is found, because their callbacks touch
        // the grid, the panels and the select-all view.
        createObserver();
        viewModel.loadRecommendComics(this, tagIdList);
    }

    @Override
    public boolean onNavBack(boolean gesture) {
        // After 500 ms the loading panel replaces the grid or error view; false is returned to the
        // caller.
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    showState(STATE_SHOW_LOADING);
                }
            }
        }, 500L);
        return false;
    }

    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerview);
        // Two columns, scrolling vertically; ComicSelectAdapter sizes each cover to half the
        // screen width less 50 dp.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        comicAdapter = new ComicSelectAdapter();
        recyclerView.setAdapter(comicAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // The adapter flips the tapped item. The select-all view and add button are then
                // re-read from the adapter, since one tap can enter or leave the all-selected
                // mode.
                comicAdapter.toggleSelection(vh);

                setSelectAllSelected(comicAdapter.isAllSelected());

                updateAddButtonState();
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {

            }
        });
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, ScreenUtils.dpToPx(12.0F), ScreenUtils.dpToPx(7.0F), ScreenUtils.dpToPx(7.0F)));
    }

    private void initErrorRetry(View rootView) {
        errorRetryView = rootView.findViewById(R.id.error_retry);
        errorRetryView.setVisibility(View.GONE);
        errorRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reloads with the same tag list; the observers handle the result.
                viewModel.loadRecommendComics(GuideRecommendFragment.this, tagIdList);
            }
        });
        ViewClickCoolDownSet.setClickCoolDown(errorRetryView, 1000L);
    }

    private void initSelectAll(View rootView) {
        selectAllView = rootView.findViewById(R.id.select_all);

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until items are loaded, so select-all never toggles an empty grid.
                if (comicAdapter != null && comicAdapter.getItemCount() > 0) {
                    // The view's current selected state is passed in, so a selected view turns
                    // everything off and an unselected one turns everything on.
                    toggleSelectAll(selectAllView.isSelected());

                    trackSelectAllClick();
                }
            }
        });
        ViewClickCoolDownSet.setClickCoolDown(selectAllView, 500L);
    }

    private void initToolbar(View rootView) {
        container = rootView.findViewById(R.id.toolbar_layout);
        backButton = rootView.findViewById(R.id.toolbar_back);
        titleView = rootView.findViewById(R.id.toolbar_title);

        // Runs in a posted Runnable on the toolbar; the cast needs the toolbar's parent to be a
        // LinearLayout, and the top margin becomes the status-bar height.
        adjustToolbarMargin();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performNavBack();

                trackPreviousClick();
            }
        });
        titleView.setText(R.string.just_for_you);
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getString yields null when the key is absent.
            tagIdList = arguments.getString("tag_id_list");
        }
    }

    private void updateAddButtonState() {
        // The add button is enabled exactly when the adapter reports all-selected or a non-empty
        // explicit selection.
        addToLibraryButton.setEnabled(comicAdapter.hasSelection());
    }

    private void adjustToolbarMargin() {
        container.post(new Runnable() {
            @Override
            public void run() {
                int statusBarHeight = ScreenUtils.getStatusBarHeight();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
                layoutParams.topMargin = statusBarHeight;
                container.setLayoutParams(layoutParams);
            }
        });
    }

    private void trackPreviousClick() {
        EventBuilder.Builder builder= EventBuilder.event("OnPageClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10400001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("button_id", "previous");
        builder.send();
    }

    private void initLoadingLayout(View rootView) {
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void initBottomButtons(View rootView) {
        addToLibraryButton = rootView.findViewById(R.id.bottom_add_to_library);
        skipButton = rootView.findViewById(R.id.bottom_skip);

        addToLibraryButton.setSelected(false);
        addToLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast; no preference is written and no navigation
                // happens.
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    showToast(R.string.network_down);
                    return;
                }

                if (comicAdapter.hasSelection()) {
                    // The onboarding-finished flag is stored before leaving, both here and on
                    // skip.
                    SharedPrefs.putBoolean2("_tt_new_user_finished", true);
                    finishActivityWithDelay();

                    FireMarkManager.getInstance().saveComics(comicAdapter.getSelectedComics());
                    trackAddToLibraryClick();
                    // Reports the button event and then one event per selected comic with its grid
                    // position.
                    trackSelectedComics(comicAdapter.getComics(), comicAdapter.getSelectedComics());

                    // The "_entry_page" extra is set on the launch options before launchNext2, so
                    // only the add path carries "collection"; skip launches without it.
                    Bundle b = new Bundle();
                    b.putString("_entry_page", "collection");
                    StaticDataManager.getInstance().getLaunchOptions().setExtras(b);

                    StaticDataManager.getInstance().getLaunchOptions().launchNext2(GuideRecommendFragment.this);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip ends onboarding the same way but saves no comics and sends only the go_home
                // event.
                SharedPrefs.putBoolean2("_tt_new_user_finished", true);
                finishActivityWithDelay();

                trackGoHomeClick();

                StaticDataManager.getInstance().getLaunchOptions().launchNext2(GuideRecommendFragment.this);
            }
        });

        ViewClickCoolDownSet.setClickCoolDown(addToLibraryButton, 500L);
        ViewClickCoolDownSet.setClickCoolDown(skipButton, 500L);
    }

    /**
     * Panel states for showState.
     */
    private static final int STATE_SHOW_LOADING = 1;
    private static final int STATE_SHOW_CONTENT = 2;
    private static final int STATE_ERROR = 3;

    /**
     * Exactly one of the loading, grid and retry views is visible after each call.
     */
    private void showState(int state) {
        loadingLayout.setVisibility(state == STATE_SHOW_LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == STATE_SHOW_CONTENT ? View.VISIBLE : View.GONE);
        errorRetryView.setVisibility(state == STATE_ERROR ? View.VISIBLE : View.GONE);
    }

    private void setSelectAllSelected(boolean selected) {
        selectAllView.setSelected(selected);
    }

    /**
     * Each selected comic is matched by id to its index in the full list. For ids [5, 9, 3] with 3
     * selected, one event with item_seq "3" is sent; an id listed twice in the full list is
     * reported once per occurrence.
     */
    private void trackSelectedComics(List<Comic> comics, List<Comic> selectedComics) {
        if (AppUtils.isListEmpty(comics) || AppUtils.isListEmpty(selectedComics)) {
            return;
        }

        for (Comic selected : selectedComics) {
            for (int i = 0; i < comics.size(); i++) {
                if (selected.id == comics.get(i).id) {
                    trackComicClick(selected.id, i);
                }
            }
        }
    }

    private void trackComicClick(long comicId, int index) {
        EventBuilder.Builder builder = EventBuilder.event("OnClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10400001");
        builder.addParam("mod_name", "buttontools");
        // Positions are reported 1-based.
        builder.addParam("item_seq", String.valueOf(index + 1));
        builder.addParam("comic_id", String.valueOf(comicId));
        builder.send();
    }

    /**
     * Sets the select-all view to the opposite of isSelectAll. The adapter changes only when its
     * flag equals isSelectAll: with true and all selected, it clears the whole selection; with
     * false and not all selected, it selects everything. Both branches rebind the grid and refresh
     * the add button.
     */
    private void toggleSelectAll(boolean isSelectAll) {
        setSelectAllSelected(!isSelectAll);

        if (recyclerView != null && comicAdapter != null && comicAdapter.isAllSelected() == isSelectAll) {
            comicAdapter.setAllSelected(!isSelectAll);
            comicAdapter.notifyDataSetChanged();

            updateAddButtonState();
        }
    }
}
