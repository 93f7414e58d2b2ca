/*
 * Shows a two-column grid of genres, lets the user pick some, then either opens the recommendation
 * screen with the picked tag ids or skips the new-user flow. onFindViews finds the views, wires
 * the loading animation, grid, retry view, buttons and observers, and then asks the view model to
 * load categories. The view model's categories live data fills the adapter and hides the retry
 * view. Its errorEvent shows the retry view, whose tap runs the same load again. Button taps and
 * each picked genre are sent as analytics events through EventBuilder.
 */
package com.tencent.wecomic.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.custom.decoration.SpaceItemDecoration;
import com.tencent.wecomic.feature.guide.model.bean.CategoryBean;
import com.tencent.wecomic.guide.recommend.adapter.CategoryAdapter;
import com.tencent.wecomic.thirdparty.EventBuilder;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class GenresSelectFragment extends BaseFragment {

    private LottieAnimationView loadingView;
    private TextView skipButton;
    private TextView recommendButton;
    private RecyclerView recyclerView;
    private TextView errorRetryView;
    private GenresSelectViewModel viewModel;
    private CategoryAdapter adapter;

    /**
     * Both observers are tied to this fragment's lifecycle. The adapter check passes in practice
     * because onFindViews runs setupRecyclerView before this method.
     */
    private void createObserver() {
        viewModel.categories.observe(this, new Observer<List<CategoryBean>>() {
            @Override public void onChanged(List<CategoryBean> categories) {
                if (adapter != null) {
                    adapter.setCategories(categories);
                    errorRetryView.setVisibility(View.GONE);
                }
            }
        });

        viewModel.errorEvent.observe(this, new Observer<String>() {
            @Override public void onChanged(String s) {
                // The posted message text is ignored; only the retry view's visibility changes.
                errorRetryView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void bindButtons() {
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The network check comes first, so with no connection the user only sees a toast
                // and nothing is launched or reported.
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    showToast(R.string.network_down);
                } else {
                    if (!AppUtils.isListEmpty(adapter.getSelectedTagIds())) {

                        Bundle args = new Bundle();
                        // The picked ids travel as a JSON array string, for example [3,7] for two
                        // picks, which the next fragment receives under "tag_id_list".
                        args.putString("tag_id_list", JSON.toJSONString(adapter.getSelectedTagIds()));

                        FragmentLauncher launcher = new FragmentLauncher(GenresSelectFragment.this);
                        launcher.setArguments(args);
                        launcher.setReplace(false);
                        launcher.setFragmentClass(GuideRecommendFragment.class);
                        launcher.setCommitNow(true);
                        launcher.build();

                        // The picked genres are reported only after the recommendation fragment
                        // has been launched, with one event per picked id.
                        selectCategoriesByTag(adapter.getCategories(), adapter.getSelectedTagIds());

                        reportRecommendClick();
                    } else {
                        Toast.makeText(getContext(), R.string.not_select_genres_tips, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The finished flag is stored before the activity is closed and the next launch
                // step runs.
                SharedPrefs.putBoolean2("_tt_new_user_finished", true);

                reportSkipClick();

                finishActivityWithDelay();
                StaticDataManager.getInstance().getLaunchOptions().launchNext2(GenresSelectFragment.this);
            }
        });

        ViewClickCoolDownSet.setClickCoolDown(recommendButton, 500L);
        ViewClickCoolDownSet.setClickCoolDown(skipButton, 500L);
    }

    private void setupLoading() {
        loadingView.setImageAssetsFolder("lt_images/guide_category/");

        adjustLoadingSize();

        // The animation starts 500 ms after setup. A repeat count of -1 makes Lottie loop it until
        // stopped.
        loadingView.postDelayed(new Runnable() {
            @Override public void run() {
                loadingView.setRepeatCount(-1);
                loadingView.playAnimation();
            }
        }, 500L);
    }

    private void setupRecyclerView() {
        // A vertical grid with two columns, so the categories fill rows left to right, two per
        // row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));

        adapter = new CategoryAdapter();

        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpaceItemDecoration(0,
                ScreenUtils.dpToPx(18.0F),
                ScreenUtils.dpToPx(11.0F),
                ScreenUtils.dpToPx(11.0F)));
    }

    /**
     * The retry view stays hidden until errorEvent fires. A tap reloads the categories, with a
     * 1000 ms cool-down between taps.
     */
    private void setupErrorRetry() {
        errorRetryView.setVisibility(View.GONE);

        errorRetryView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewModel.loadCategories(GenresSelectFragment.this);
            }
        });

        ViewClickCoolDownSet.setClickCoolDown(errorRetryView, 1000L);
    }

    private void adjustLoadingSize() {
        // The cast assumes the animation's parent is a LinearLayout; any other parent type throws
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingView.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth();
        // Keeps a 375:165 width-to-height ratio at full screen width. For example, width 1080
        // gives 1080 * 165 / 375 = 475 after integer division.
        lp.height = lp.width * 165 / 375;
        loadingView.setLayoutParams(lp);
    }

    private void reportRecommendClick() {
        EventBuilder.Builder builder = EventBuilder.event("OnPageClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10300001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("button_id", "recommend_for_me");
        builder.send();
    }

    private void reportSkipClick() {
        EventBuilder.Builder builder = EventBuilder.event("OnPageClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10300001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("button_id", "go_home");
        builder.send();
    }

    @Override protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this);
    }

    /**
     * The views must be found before the setup calls that use them. The adapter is created before
     * the observers that fill it, and loading starts last, once everything is wired.
     */
    @Override protected void onFindViews(View root) {
        viewModel = createActivitySharedViewModel(GenresSelectViewModel.class);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        errorRetryView = (TextView) root.findViewById(R.id.error_retry);
        recommendButton = (TextView) root.findViewById(R.id.bottom_recommend);
        skipButton = (TextView) root.findViewById(R.id.bottom_skip);
        loadingView = (LottieAnimationView) root.findViewById(R.id.header_loading);

        setupLoading();
        setupRecyclerView();
        setupErrorRetry();
        bindButtons();
        createObserver();

        viewModel.loadCategories(this);
    }

    /**
     * For each picked id in pick order, finds the first category with that tagId and reports it
     * with its grid index. An id with no match sends nothing. For example, with category tagIds
     * [5,9,2] and picks [2,5], events go out for position 2 and then position 0.
     */
    private void selectCategoriesByTag(List<CategoryBean> categories, List<Integer> tagIds) {
        if (!AppUtils.isListEmpty(categories) && !AppUtils.isListEmpty(tagIds)) {
            for (Integer tagId : tagIds) {
                for (int i = 0; i < categories.size(); i++) {
                    if (tagId.intValue() == categories.get(i).tagId) {
                        reportCategoryClick(categories.get(i), i);
                        break;
                    }
                }
            }
        }
    }

    private void reportCategoryClick(CategoryBean category, int position) {
        EventBuilder.Builder builder = EventBuilder.event("OnClick");
        builder.addParam("page_id", getPageName());
        builder.addParam("mod_id", "10300001");
        builder.addParam("mod_name", "buttontools");
        builder.addParam("item_seq", String.valueOf(position));
        // ext1 carries the tagId plus one, so tagId 4 is sent as "5". String.valueOf turns a null
        // name into the text "null".
        builder.addParam("ext1", String.valueOf(category.tagId + 1));
        builder.addParam("ext2", String.valueOf(category.name));
        builder.send();
    }

    /**
     * Returns the same "GenresSelectPage" name as getPageName and getUsageLogsRelatedPageName, so
     * enter/leave, click and usage records share one page name.
     */
    @Override public String getEnterOrLeavePageName() {
        return "GenresSelectPage";
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_guide_category;
    }

    @Override public String getPageName() {
        return "GenresSelectPage";
    }

    @Override public boolean onNavBack(boolean byKeyDown) {
        return true;
    }

    @Override protected String getUsageLogsRelatedPageName() {
        return "GenresSelectPage";
    }
}
