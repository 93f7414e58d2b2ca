/*
 * Drives a search screen made of four parts: an edit field with an animated face, popular keywords
 * and popular comics loaded once from the server, a recent-searches panel, and a paged result
 * list. Typing posts a SearchRunnable 1500 ms later and reposts it on every change, while the IME
 * search action, keyword taps and recent-search taps run it at once. When it runs, it hides the
 * recent panel, shows the result list and reloads it for the new keyword. Background requests for
 * the keyword list (type 1) and for one comic's details (type 2) come back through onPostResult.
 * Listeners share searchData, searchTask and skipTextWatch. Each list marks items with extraFlag
 * so a view event is sent once per visible period, and the flags are reset when the page is
 * hidden.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.SearchHistory;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.SearchResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Acts as the click listener for the cancel and clear buttons, the recent-history controls and
 * every popular-keyword TextView that showPopularKeywords builds, so onClick tells them apart by
 * view id and falls back to the view's tag.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {

    private ImageView animationView;
    private EditText searchInput;
    /**
     * Set just before a click fills the input with setText. The next afterTextChanged then returns
     * early and resets the flag, so a filled-in keyword neither plays the face animation nor posts
     * a second delayed search.
     */
    private boolean skipTextWatch;

    private View clearButton;

    private View recentSearchesLayout;

    private Resources resources;
    private AnimationDrawable inputFaceDrawable;
    private AnimationDrawable deleteFaceDrawable;

    /**
     * Created lazily on the first text change. Each typed character reposts it 4000 ms later, so
     * the face returns to the normal image only after typing has paused that long;
     * deleteFaceResetTask works the same way for deletions.
     */
    private InputFaceStopper inputFaceResetTask;
    private DeleteFaceStopper deleteFaceResetTask;

    /**
     * A single SearchRunnable reused by every search entry point. Its query field keeps the last
     * keyword set, which applyPendingQuery reads back when a result is opened.
     */
    private SearchRunnable searchTask;
    private RecyclerView recentSearchList;
    private LinearLayout popularKeywordsLayout;
    private RecyclerView popularComicList;
    private ViewGroup popularComicsContainer;
    private PopularComicAdapter popularComicAdapter;
    private LinearLayoutManager popularLayoutManager;
    private SearchResultList searchResultList;
    private InputMethodManager inputMethodManager;
    private RecentSearchAdapter recentSearchAdapter;
    /**
     * Null until the keyword request succeeds. The popular comic adapter, exposure reporting, the
     * flag reset and the IME fallback to preInput all read it and must handle the null case.
     */
    private SearchResponse searchData;
    /**
     * Text length after the previous change, compared with the new length to pick the animation.
     * Going from 3 to 4 characters plays the input face; going from 4 to 3, or replacing text at
     * equal length, plays the delete face.
     */
    private int lastTextLength;

    /**
     * Recent keywords already reported as viewed. Entries are only added and never removed here,
     * so each keyword produces at most one view event for the life of this fragment instance.
     */
    private HashSet<String> reportedRecentSearches = new HashSet<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.f_search;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Ids without their own case are popular-keyword views, which carry
        // their data in tags.
        switch (v.getId()) {

            // Cancel backs out one layer per tap: first the result list, then the recent-searches
            // panel, and the activity is finished only when neither is visible.
            case R.id.tv_search_cancel:
                View resultLayout = searchResultList.getRootView();
                if (resultLayout.getVisibility() == View.VISIBLE) {
                    resultLayout.setVisibility(View.GONE);
                } else if (recentSearchesLayout.getVisibility() == View.VISIBLE) {
                    recentSearchesLayout.setVisibility(View.GONE);
                } else {
                    mBaseActivity.finish();
                }
                break;

            case R.id.iv_search_delete_keyword:
                // Emptying the text normally reaches afterTextChanged with length 0, which hides
                // the clear button and cancels the pending search and face resets. The extra hide
                // below runs only once keyword data has loaded.
                searchInput.setText("");
                if (searchData != null) {
                    searchResultList.getRootView().setVisibility(View.GONE);
                }
                break;

            case R.id.iv_clear_search_history:
                // Empties the stored history, which also notifies the recent list, and then closes
                // the panel that would otherwise show an empty list.
                recentSearchAdapter.clearRecentSearches();
                recentSearchesLayout.setVisibility(View.GONE);
                break;

            case R.id.v_recent_searches_blank_area:
                // Tapping the empty area under the recent list dismisses the panel without
                // touching the history.
                recentSearchesLayout.setVisibility(View.GONE);
                break;

            default:
                // Any other click comes from a popular-keyword view. The keyboard is hidden first;
                // only views tagged with a SearchKeyword go further.
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

                Object o = v.getTag();
                if (o instanceof SearchResponse.SearchKeyword) {
                    SearchResponse.SearchKeyword kw = (SearchResponse.SearchKeyword) o;
                    String kwString = kw.keyword;
                    int type = kw.type;
                    // Type 1 runs a search for the keyword at once. Type 2 fetches that comic's
                    // details, and onPostResult opens the detail page. Other types run neither,
                    // but the keyword is still saved to history and placed in the input.
                    if (type == 1) {
                        // search keyword
                        if (searchTask == null) {
                            searchTask = new SearchRunnable();
                        }
                        searchTask.query = kwString;
                        searchTask.run();
                    } else if (type == 2) {
                        // read comic
                        fetchComicDetail(kw.comicId);
                    }
                    // Moves the keyword to the top of recent history and scrolls the list to
                    // position 0 so the newest entry is visible when the panel next opens.
                    recentSearchAdapter.addRecentSearch(kwString);
                    recentSearchList.scrollToPosition(0);

                    // skipTextWatch must be set before setText, or the resulting afterTextChanged
                    // would post another delayed search and restart the face animation. Because
                    // that callback is skipped, the clear button is shown here by hand.
                    skipTextWatch = true;
                    clearButton.setVisibility(View.VISIBLE);
                    searchInput.setText(kwString);
                    // Places the cursor after the last character of the filled keyword.
                    searchInput.setSelection(kwString.length());

                    if (kw.type == 2) {
                        // For comic keywords the session's page editor records this module id and
                        // content flag before the detail page opens.
                        PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
                        //noinspection ConstantConditions
                        editor.setModeId("10050001");
                        editor.setContent(true);
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", getPageName());
                    if (kw.type == 2) {
                        params.put("item_type", "comic");
                        params.put("item_id", String.valueOf(kw.comicId));
                    } else {
                        params.put("item_type", "search_word");
                        params.put("item_id", "");
                    }
                    params.put("mod_id", "10050001");
                    params.put("mod_name", "popular_word");
                    // item_seq is one-based. It reads the Integer stored under R.id.index in
                    // showPopularKeywords, so the keyword at index 0 reports 1.
                    params.put("item_seq", String.valueOf((Integer) v.getTag(R.id.index) + 1));
                    params.put("session_id", "10050001");
                    params.put("ext1", kwString);
                    BeaconWrapper.trackEventWithParams("OnClick", params);
                }

                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources is cached for loading the two face AnimationDrawables, and InputMethodManager
        // for hiding the keyboard on keyword taps.
        resources = mBaseActivity.getResources();
        inputMethodManager = (InputMethodManager) mBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Page-duration reporting for this screen, with the whole-page module id and name added to
        // every report it sends.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("mod_id", "10050000");
                params.put("mod_name", "entire");
            }
        };
    }

    @Override
    protected void onFindViews(View v) {
        // Wires all views and listeners, creates the result, popular and recent adapters, and only
        // then starts the keyword request, so these fields are assigned before any result handling
        // reads them.
        animationView = v.findViewById(R.id.iv_search_animation_view);
        // Take the focus away from the edit text
        animationView.requestFocus();

        searchInput = v.findViewById(R.id.et_search_keyword);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.setOnFocusChangeListener(focusListener);
        searchInput.setOnClickListener(inputClickListener);
        // Keeping focus off the input means focusListener does not fire on entry, so the recent
        // panel stays closed until the user touches the field.
        searchInput.clearFocus();

        clearButton = v.findViewById(R.id.iv_search_delete_keyword);
        clearButton.setOnClickListener(this);

        v.findViewById(R.id.tv_search_cancel).setOnClickListener(this);

        // The result list starts hidden and gets the main background color. SearchResultList wraps
        // this view with paging; any page loaded while keyword is still null comes back empty from
        // loadPage without a request.
        View absListView = v.findViewById(R.id.search_result_list);
        absListView.setBackgroundColor(getColor(R.color.app_main_color));
        absListView.setVisibility(View.GONE);
        searchResultList = new SearchResultList(this, absListView);
        searchResultList.setLoadMoreEnabled(true);
        searchResultList.startLoading();

        // The popular comics block starts GONE and is shown by onPostResult only when at least 10
        // comics arrive.
        View searchHistoryLayout = v.findViewById(R.id.ll_popular_searches_layout);
        popularKeywordsLayout = searchHistoryLayout.findViewById(R.id.ll_popular_keyword_searches);
        popularComicsContainer = searchHistoryLayout.findViewById(R.id.cl_popular_comic_searches);
        popularComicsContainer.setVisibility(View.GONE);
        popularComicList = popularComicsContainer.findViewById(R.id.rv_popular_comic_list);
        popularComicList.setHasFixedSize(true);
        popularLayoutManager = new LinearLayoutManager(mBaseActivity);
        popularComicList.setLayoutManager(popularLayoutManager);
        // Each scroll of the popular list reports view events for comics that have newly come on
        // screen.
        popularComicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                reportPopularExposure();
            }
        });
        popularComicAdapter = new PopularComicAdapter();
        popularComicList.setAdapter(popularComicAdapter);

        // The recent panel starts hidden; focus or a tap on the input opens it through
        // showRecentSearches.
        recentSearchesLayout = v.findViewById(R.id.cl_recent_searches_layout);
        recentSearchesLayout.setVisibility(View.GONE);
        recentSearchesLayout.findViewById(R.id.iv_clear_search_history).setOnClickListener(this);
        recentSearchesLayout.findViewById(R.id.v_recent_searches_blank_area).setOnClickListener(this);
        recentSearchList = recentSearchesLayout.findViewById(R.id.rv_recent_search_list);
        final LinearLayoutManager recentListLayoutManager = new LinearLayoutManager(mBaseActivity);
        recentSearchList.setLayoutManager(recentListLayoutManager);
        recentSearchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int startIndex = recentListLayoutManager.findFirstVisibleItemPosition();
                int endIndex = recentListLayoutManager.findLastVisibleItemPosition();
            }
        });
        recentSearchAdapter = new RecentSearchAdapter();
        recentSearchList.setAdapter(recentSearchAdapter);

        // Request type 1; its result arrives in onPostResult and fills the popular keywords,
        // popular comics and hint.
        loadSearchKeywords();
    }

    @Override
    public void onPostResult(int requestType, @Nullable String errorMessage, Object result) {
        if (requestType == 1) {
            if (result != null) {
                searchData = (SearchResponse) result;
                showPopularKeywords(searchData);
                // The popular comics block is shown only with 10 or more comics, matching
                // PopularComicAdapter.getItemCount, which reports 0 below that. With 9 comics the
                // container stays GONE and the adapter is empty.
                if (searchData.comics.size() >= 10) {
                    popularComicsContainer.setVisibility(View.VISIBLE);
                    popularComicAdapter.notifyDataSetChanged();
                }
                // A non-empty preInput becomes the input hint; the IME search action also searches
                // for it when the field is left empty.
                String preInput = searchData.preInput;
                if (preInput != null && preInput.length() > 0) {
                    searchInput.setHint(searchData.preInput);
                }
            }

        } else if (requestType == 2) {
            // open comic detail page
            if (result != null) {
                ComicInfoResponse detail = (ComicInfoResponse) result;
                Bundle args = new Bundle();
                // The comic is wrapped as a ComicCard parcelable under "_item", the same key used
                // by the popular and result list clicks that open ComicDetailFragment.
                args.putParcelable("_item", ComicCard.fromCollection(detail.comicInfo));
                com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), ComicDetailFragment.class, args);
            }

        }
    }

    @Override
    protected void onVisibleChanged(boolean isResume) {
        if (isResume) {
            searchResultList.reportVisibleExposure();
            reportPopularExposure();
        } else {
            searchResultList.clearExposureFlags();
            clearPopularExposureFlags();
        }
    }

    private void clearPopularExposureFlags() {
        // Nothing to reset before the keyword request has delivered data.
        if (searchData == null) {
            return ;
        }
        int count = searchData.comics.size();
        for (int i = 0; i < count; i ++) {
            searchData.comics.get(i).extraFlag = false;
        }
    }

    @Override
    public String getPageName() {
        return "SearchPage";
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SearchPage";
    }

    private void loadSearchKeywords() {
        // Builds a request to v1/Search/getSearchList with the common headers and runs it through
        // a BackgroundTaskFragment. The task body blocks on execute2, parses a string body into
        // SearchResponse and returns it only when errorCode is 2; every other outcome returns
        // null.
        BackgroundTaskFragment fg = new BackgroundTaskFragment();
        fg.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Search/getSearchList");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall httpCall = builder.build();
                Object result = new ResponseParser(httpCall.execute2()).parse();
                if (result instanceof String) {
                    String responseBody = (String) result;
                    if (Logger.enabled) {
                        SearchFragment.this.logI("Resp(v1/Search/getSearchList) = " + responseBody);
                    }
                    SearchResponse searchResponse = ServerResponse.fromJson2(responseBody, SearchResponse.class);
                    if (searchResponse != null && searchResponse.errorCode == 2) {
                        return searchResponse;
                    }
                }
                return null;
            }
        });
        fg.execBackgroundTask3(this, null, 1);
    }

    private void reportPopularExposure() {
        // Reports view events for popular comics on screen, but only while the page is visible to
        // the user and neither the recent panel nor the result list covers the popular section.
        if (!mIsVisibleToUser || recentSearchesLayout.getVisibility() == View.VISIBLE
                || searchResultList.getRootView().getVisibility() == View.VISIBLE) {
            return ;
        }
        int firstVisiblePos = popularLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePos = popularLayoutManager.findLastVisibleItemPosition();
        // A position of -1 means the list has no laid-out rows; with no searchData there is
        // nothing to report.
        if (firstVisiblePos == -1 || lastVisiblePos == -1 || searchData == null) {
            return ;
        }
        for (int i = firstVisiblePos; i <= lastVisiblePos; i ++) {
            // Adapter positions index searchData.comics directly, because the adapter shows that
            // list unfiltered and in order.
            ComicListResponse2.ComicInfo ci = searchData.comics.get(i);
            // The flag is set here once reported and cleared elsewhere, so each visible comic is
            // reported once until the flags are reset.
            if (!ci.extraFlag) {
                ci.extraFlag = true;
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10050004");
                params.put("mod_name", "popular_search");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(ci.comicId));
                // One-based sequence: the comic at position 0 reports item_seq 1.
                params.put("item_seq", String.valueOf(i + 1));
                params.put("session_id", "10050004");
                BeaconWrapper.trackEventWithParams("OnView", params);

                if (Logger.enabled) {
                    logE("Popular comics {" + i + "} exposed");
                }
            }
        }
    }

    private void fetchComicDetail(final long comicId) {
        // Requests one comic's details, with the id appended to the URL path, on a task fragment
        // configured to attach to the content area in a container layout. The body returns the
        // parsed ComicInfoResponse only for errorCode 2, and request type 2 sends it to
        // onPostResult, which opens the detail page.
        BackgroundTaskFragment fg = new BackgroundTaskFragment();
        fg.setAddToContent(true);
        fg.setUseContainerLayout(true);
        fg.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Comic/getDetail/comic_id/" + comicId);
                builder.setHeaders(CommonHeaders.getInstance());
                builder.putAttribute("_id", 6);
                HttpCall httpCall = builder.build();
                Object result = new ResponseParser(httpCall.execute2()).parse();
                if (result instanceof String) {
                    String responseBody = (String) result;
                    if (Logger.enabled) {
                        SearchFragment.this.logI("Resp(v2/Comic/getDetail) = " + responseBody);
                    }
                    ComicInfoResponse gResponse = ServerResponse.fromJson2(responseBody, ComicInfoResponse.class);
                    if (gResponse != null && gResponse.errorCode == 2) {
                        return gResponse;
                    }
                }
                return null;
            }
        });
        fg.execBackgroundTask3(this, null, 2);
    }

    /**
     * Called when a search result is opened. The query of the last search run is moved to the top
     * of recent history, so a keyword that was typed and searched after the pause, but never
     * confirmed with the IME key, is still saved. Null or empty queries are ignored.
     */
    void applyPendingQuery() {
        if (searchTask != null) {
            String pendingQuery = searchTask.query;
            if (pendingQuery != null && pendingQuery.length() > 0) {
                recentSearchAdapter.addRecentSearch(pendingQuery);
                recentSearchList.scrollToPosition(0);
            }
        }
    }

    private void showRecentSearches(boolean viaWidgetFocus) {
        // Opens the recent panel from focus or a tap on the input. It returns early when the panel
        // is already open, a result list is showing, or there is no history.
        if (doLogsMatter()) {
            logI("showRecentSearchesLayout(), reasonHasFocus = " + viaWidgetFocus);
        }
        if (recentSearchesLayout.getVisibility() == View.VISIBLE) {
            logW("Recent searches layout is already visible.");
            return ;
        }
        if (searchResultList.getRootView().getVisibility() == View.VISIBLE) {
            logW("Search result layout is visible, skip.");
            return ;
        }
        int dataSetSize = recentSearchAdapter.getItemCount();
        if (dataSetSize <= 0) {
            logW("No recent searches history, skip.");
            return ;
        }
        recentSearchesLayout.setVisibility(View.VISIBLE);
        // Sends one view event per keyword that has not been reported yet, with a one-based
        // item_seq taken from its current position in the history.
        for (int i = 0; i < dataSetSize; i ++) {
            String recentKeyword = recentSearchAdapter.getRecentSearch(i);
            if (reportedRecentSearches.contains(recentKeyword)) {
                continue;
            }
            reportedRecentSearches.add(recentKeyword);

            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "10050002");
            params.put("mod_name", "recent_search");
            params.put("item_type", "search_word");
            params.put("item_id", "");
            params.put("item_seq", String.valueOf(i + 1));
            params.put("session_id", "10050002");
            params.put("ext1", recentKeyword);
            BeaconWrapper.trackEventWithParams("OnView", params);
        }
    }

    private void showPopularKeywords(SearchResponse response) {
        // The keyword response can arrive after the fragment has lost its activity; views cannot
        // be built without a context.
        if (mBaseActivity == null) {
            logI("generateKeywordsLayout(), but activity is finished");
            return ;
        }
        ArrayList<SearchResponse.SearchKeyword> popularKeywords = response.keywords;
        int count = popularKeywords.size();
        if (count == 0) {
            logI("generateKeywordsLayout(), empty keywords");
            return;
        }
        logI("Load " + count + " popular keywords");
        final int keywordsInRow = 3;
        // rows is the ceiling of count / 3. With 7 keywords, 7 / 3 gives 2 and the remainder adds
        // one, so 3 rows hold 3, 3 and 1 views; the inner loop breaks once index reaches count.
        int rows = count / keywordsInRow;
        if (count % keywordsInRow != 0) {
            rows ++;
        }
        for (int i = 0; i < rows; i ++) {
            LinearLayout rowLayout = new LinearLayout(mBaseActivity);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = getDimension(R.dimen.dimen_8dp);
            popularKeywordsLayout.addView(rowLayout, rowParams);
            for (int j = 0; j < keywordsInRow; j ++) {
                int index = i * keywordsInRow + j;
                if (index >= count) {
                    break;
                }

                SearchResponse.SearchKeyword kw = popularKeywords.get(index);
                TextView keywordView = new TextView(mBaseActivity);
                keywordView.setBackgroundResource(R.drawable.bg_popular_keyword_selector);
                keywordView.setGravity(Gravity.CENTER);
                keywordView.setText(kw.keyword);
                keywordView.setTextSize(11);
                keywordView.setTextColor(getColor(R.color.app_main_text_color_grey));
                keywordView.setMaxLines(1);
                // The keyword object and its zero-based index are stored as tags. onClick reads
                // them back to choose between searching and fetching details, and to report
                // item_seq.
                keywordView.setTag(kw);
                keywordView.setTag(R.id.index, Integer.valueOf(index));
                keywordView.setOnClickListener(this);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first view in each row has no start margin, so keywords are spaced
                // apart without an indent at the row's left edge.
                if (j != 0) {
                    itemParams.setMarginStart(getDimension(R.dimen.popular_keyword_margin));
                }
                rowLayout.addView(keywordView, itemParams);

                // A view event is sent for each keyword as soon as its view is built, whether or
                // not the row is on screen yet.
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                if (kw.type == 2) {
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(kw.comicId));
                } else {
                    params.put("item_type", "search_word");
                    params.put("item_id", "");
                }
                params.put("mod_id", "10050001");
                params.put("mod_name", "popular_word");
                params.put("item_seq", String.valueOf(index + 1));
                params.put("session_id", "10050001");
                params.put("ext1", kw.keyword);
                BeaconWrapper.trackEventWithParams("OnView", params);
            }
        }
    }

    /**
     * Handles only IME_ACTION_SEARCH. It trims the input and falls back to preInput when the field
     * is empty, then cancels any delayed search and runs the search at once. Returning true
     * consumes the action; with empty input and no preInput it returns false and nothing runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // search to perform search action
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String q = v.getText().toString().trim();
                if (q.length() == 0 && searchData != null && searchData.preInput != null && searchData.preInput.length() > 0) {
                    q = searchData.preInput;
                }
                if (q.length() > 0) {
                    if (searchTask == null) {
                        searchTask = new SearchRunnable();
                    }
                    searchInput.removeCallbacks(searchTask);
                    searchTask.query = q;
                    searchTask.run();
                    return true;
                }
            }
            return false;
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Gaining focus opens the recent panel; losing focus does nothing here.
                showRecentSearches(true);
            }
        }
    };

    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap also opens the panel, because a field that already holds focus gets no new
            // focus change.
            showRecentSearches(false);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // One change is skipped after a click has filled the input, and the flag is reset so
            // later typing is handled normally.
            if (skipTextWatch) {
                skipTextWatch = false;
                return ;
            }

            if (searchTask == null) {
                searchTask = new SearchRunnable();
            }
            if (inputFaceResetTask == null) {
                inputFaceResetTask = new InputFaceStopper();
            }
            if (deleteFaceResetTask == null) {
                deleteFaceResetTask = new DeleteFaceStopper();
            }

            String text = s.toString();
            int textLength = text.length();
            // Empty text returns to the idle state: clear button and results hidden, normal face
            // restored, and all three pending callbacks cancelled so no late search or face reset
            // runs.
            if (textLength == 0) {
                clearButton.setVisibility(View.GONE);
                searchResultList.getRootView().setVisibility(View.GONE);
                animationView.setImageResource(R.drawable.search_face_normal);
                animationView.removeCallbacks(inputFaceResetTask);
                animationView.removeCallbacks(deleteFaceResetTask);
                searchInput.removeCallbacks(searchTask);
            } else {
                clearButton.setVisibility(View.VISIBLE);
                // A longer text counts as typing and plays the input face. Shorter or equal length
                // counts as deleting. Each drawable is loaded once and then reused.
                if (textLength > lastTextLength) {
                    // input face
                    if (inputFaceDrawable == null) {
                        inputFaceDrawable = (AnimationDrawable) resources.getDrawable(R.drawable.search_input_face_drawable);
                    }
                    animationView.setImageDrawable(inputFaceDrawable);
                    inputFaceDrawable.start();
                    // The pending reset is removed before reposting, so only the last change's
                    // reset fires, 4000 ms after typing stops.
                    animationView.removeCallbacks(inputFaceResetTask);
                    animationView.postDelayed(inputFaceResetTask, 4000);
                } else {
                    // delete face
                    if (deleteFaceDrawable == null) {
                        deleteFaceDrawable = (AnimationDrawable) resources.getDrawable(R.drawable.search_del_face_drawable);
                    }
                    animationView.setImageDrawable(deleteFaceDrawable);
                    deleteFaceDrawable.start();
                    animationView.removeCallbacks(deleteFaceResetTask);
                    animationView.postDelayed(deleteFaceResetTask, 4000);
                }
                // Each change cancels the pending search and posts a new one 1500 ms later, so a
                // search runs only after a 1.5 s pause. The trimmed text is stored now and read
                // when the runnable fires.
                searchInput.removeCallbacks(searchTask);
                searchTask.query = text.trim();
                searchInput.postDelayed(searchTask, 1500);
            }
            // Recorded on every non-skipped change, including the empty case, so the next
            // comparison starts from the current length.
            lastTextLength = textLength;
        }
    };

    /**
     * Runs on the UI thread both when called directly and when posted to searchInput. It swaps the
     * recent panel for the result list, sets the keyword, drops old rows and reloads the list for
     * that keyword.
     */
    private class SearchRunnable implements Runnable {
        String query;

        @Override
        public void run() {
            recentSearchesLayout.setVisibility(View.GONE);
            searchResultList.getRootView().setVisibility(View.VISIBLE);
            searchResultList.keyword = query;
            searchResultList.clearData();
            searchResultList.reload();
        }
    }

    /**
     * Shows searchData.comics as a vertical list. It is also the click listener for each row's
     * click layout and finds the row through the holder stored in that view's tag.
     */
    private class PopularComicAdapter extends RecyclerView.Adapter<PopularComicAdapter.PopularComicViewHolder> implements View.OnClickListener {

        @Override
        public void onBindViewHolder(@NonNull PopularComicViewHolder holder, int pos) {
            holder.bind(searchData.comics.get(pos));
        }

        @Override
        public int getItemCount() {
            // Reports no rows until data arrives and while fewer than 10 comics exist, matching
            // the visibility rule in onPostResult.
            if (searchData == null) {
                return 0;
            }
            int count = searchData.comics.size();
            if (count >= 10) {
                return count;
            }
            return 0;
        }

        @Override
        public void onClick(View clickedView) {
            int pos = ((PopularComicViewHolder) clickedView.getTag()).getAdapterPosition();
            // NO_POSITION means the row is being removed or is not yet laid out; the click is
            // ignored rather than indexing the list with -1.
            if (pos == RecyclerView.NO_POSITION) {
                return ;
            }
            ComicListResponse2.ComicInfo comic = searchData.comics.get(pos);
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "10050004");
            params.put("mod_name", "popular_search");
            params.put("item_type", "comic");
            params.put("item_id", String.valueOf(comic.comicId));
            params.put("item_seq", String.valueOf(pos + 1));
            params.put("session_id", "10050004");
            BeaconWrapper.trackEventWithParams("OnClick", params);

            // The session's page editor records this module id and content flag before the detail
            // page opens.
            PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
            //noinspection ConstantConditions
            editor.setModeId("10050004");
            editor.setContent(true);

            Bundle args = new Bundle();
            // Opens ComicDetailFragment with the same "_item" ComicCard argument used by the other
            // detail launches.
            args.putParcelable("_item", ComicCard.fromCollection(comic));
            com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), ComicDetailFragment.class, args);
        }

        @NonNull
        @Override
        public PopularComicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popular_comic, parent, false);
            return new PopularComicViewHolder(v);
        }

        private class PopularComicViewHolder extends RecyclerView.ViewHolder {
            ImageView coverImage;
            TextView nameText;
            TextView tagsText;

            PopularComicViewHolder(View itemView) {
                super(itemView);
                // The click target is an inner layout tagged with this holder, so onClick can get
                // the adapter position from the view alone.
                View clickLayout = itemView.findViewById(R.id.v_fg_item_layout);
                clickLayout.setTag(this);
                clickLayout.setOnClickListener(PopularComicAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(clickLayout);
                coverImage = itemView.findViewById(R.id.iv_icon);
                nameText = itemView.findViewById(R.id.tv_name);
                tagsText = itemView.findViewById(R.id.tv_tags);
            }

            /**
             * Joins up to three tag names, each prefixed with '#' and separated by spaces. A null
             * comic, or null or empty tags, give the tag_unknown string. For tags [A, B] the
             * result is "#A #B".
             */
            private String buildTagsText(ComicListResponse2.ComicInfo comic) {
                ArrayList<ComicListResponse2.ComicInfo.ComicTag> tags = comic == null ? null : comic.tags;
                if (tags == null) {
                    return getStringSafe(R.string.tag_unknown);
                }
                int size = tags.size();
                if (size == 0) {
                    return getStringSafe(R.string.tag_unknown);
                }
                final int contentLimit = 3;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < size && i < contentLimit; i ++) {
                    builder.append("#").append(tags.get(i).name);
                    if (i != size - 1) {
                        builder.append(" ");
                    }
                }
                return builder.toString();
            }

            void bind(ComicListResponse2.ComicInfo comic) {
                // The old cover is cleared first so a recycled row does not show the previous
                // comic while the new image loads. getRequestId returns the holder's adapter
                // position.
                coverImage.setImageDrawable(null);
                GlideImageLoader.loadWithCallback(SearchFragment.this.getContext(), comic.squareCoverUrl,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {

                            @Override
                            public int getRequestId() {
                                return PopularComicViewHolder.this.getAdapterPosition();
                            }

                            @Override
                            public void onSuccess(Bitmap resource) {
                                coverImage.setImageBitmap(resource);
                            }

                        });
                nameText.setText(comic.title);
                tagsText.setText(buildTagsText(comic));
            }
        }
    }

    /**
     * Paged result list built on BaseListAdapter, with the base class calling loadPage for each
     * page. keyword is set by SearchRunnable before reload and is read by loadPage and
     * highlightKeyword.
     */
    private class SearchResultList extends BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void> implements View.OnClickListener {

        String keyword;

        SearchResultList(Fragment fragment, View absListView) {
            super(fragment, absListView);
        }

        @Override
        protected void registerLayouts(@NonNull SparseIntArray array) {
            // A single view type, 0, inflated from item_search_result.
            array.put(0, R.layout.item_search_result);
        }

        public void clearExposureFlags() {
            // Resets the view flag on every loaded result so all of them can be reported again
            // once the page is visible.
            int count = getDataCount();
            if (count > 0) {
                for (int i = 0; i < count; i ++) {
                    ComicListResponse2.ComicInfo comic = getItem(i);
                    comic.extraFlag = false;
                }
            }
        }

        public void reportVisibleExposure() {
            // getVisibleRange fills range with the first and last visible positions, both
            // inclusive, and reporting happens only when it returns true. Null items in that range
            // are skipped.
            int[] range = new int[2];
            boolean result = getVisibleRange(range);
            if (result) {
                int start = range[0];
                int end = range[1];
                for (int i = start; i <= end; i++) {
                    ComicListResponse2.ComicInfo comic = getItem(i);
                    if (comic == null || comic.extraFlag) {
                        continue;
                    }
                    comic.extraFlag = true;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", SearchFragment.this.getPageName());
                    params.put("mod_name", "search_result");
                    params.put("mod_id", "10050003");
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(comic.comicId));
                    params.put("item_seq", String.valueOf(i + 1));
                    params.put("session_id", "10050003");
                    BeaconWrapper.trackEventWithParams("OnView", params);

                    if (Logger.enabled) {
                        SearchFragment.this.logE("10050003 {" + i + "} exposed");
                    }
                }
            }
        }

        @Override
        protected void onVisibleRangeChanged(int start, int end) {
            if (!SearchFragment.this.mIsVisibleToUser) {
                return ;
            }
            for (int i = start; i <= end; i ++) {
                ComicListResponse2.ComicInfo comic = getItem(i);
                if (comic == null || comic.extraFlag) {
                    continue;
                }
                comic.extraFlag = true;

                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", SearchFragment.this.getPageName());
                params.put("mod_name", "search_result");
                params.put("mod_id", "10050003");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comic.comicId));
                params.put("item_seq", String.valueOf(i + 1));
                params.put("session_id", "10050003");
                BeaconWrapper.trackEventWithParams("OnView", params);

                if (Logger.enabled) {
                    SearchFragment.this.logE("10050003 {" + i + "} exposed");
                }
            }
        }

        @Override
        protected ArrayList<ComicListResponse2.ComicInfo> loadPage(int page, int pageSize) {
            if (keyword == null) {
                return new ArrayList<>();
            }
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/Search/search");
            builder.setMethod("POST");
            builder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, Object> params = new HashMap<>();
            params.put("page", page);
            params.put("keyword", keyword);
            builder.setParams(params);
            HttpCall httpCall = builder.build();
            Object result = new ResponseParser(httpCall.execute2()).parse();
            if (result instanceof String) {
                String responseBody = (String) result;
                if (Logger.enabled) {
                    SearchFragment.this.logI("Resp(v1/Search/search) = " + responseBody);
                }
                ComicListResponse2 searchResponse = ServerResponse.fromJson2(responseBody, ComicListResponse2.class);
                if (searchResponse != null && searchResponse.errorCode == 2) {
                    if (searchResponse.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                    return searchResponse.comics;
                }
            }
            return null;
        }

        @Override
        protected BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void>.ViewHolder createViewHolder(int viewType) {
            // Every view type gets the same holder class.
            return new SearchResultViewHolder();
        }

        @Override
        public void onClick(View clickView) {
            // Opens the clicked result's detail page and saves the current query to history
            // through applyPendingQuery. It then records the module id on the session editor,
            // reports a one-based click event and sends a background POST about the chosen comic.
            int pos = ((SearchResultViewHolder) clickView.getTag()).getPosition();
            if (pos != RecyclerView.NO_POSITION) {
                ComicListResponse2.ComicInfo detail = getItem(pos);
                if (detail != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("_item", ComicCard.fromCollection(detail));
                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(SearchFragment.this.getContext(), ComicDetailFragment.class, args);
                    applyPendingQuery();

                    PageEditor editor = SessionMonitor.getInstance().pageEditor2(SearchFragment.this.getFragmentID());
                    //noinspection ConstantConditions
                    editor.setModeId("10050003");
                    editor.setContent(true);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_id", SearchFragment.this.getPageName());
                    params.put("mod_name", "search_result");
                    params.put("mod_id", "10050003");
                    params.put("item_type", "comic");
                    params.put("item_id", String.valueOf(detail.comicId));
                    params.put("item_seq", String.valueOf(pos + 1));
                    params.put("session_id", "10050003");
                    BeaconWrapper.trackEventWithParams("OnClick", params);

                    // The POST to Search/setComic runs on the shared executor and is not awaited;
                    // its response is only logged.
                    ThreadPools.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            RequestBuilder builder = new RequestBuilder();
                            builder.setUrl("api/v1.2.8/Search/setComic");
                            builder.setMethod("POST");
                            builder.setHeaders(CommonHeaders.getInstance());
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("comic_id", detail.comicId);
                            builder.setParams(params);
                            HttpCall httpCall = builder.build();
                            Object result = new ResponseParser(httpCall.execute2()).parse();
                            if (result instanceof String) {
                                String responseBody = (String) result;
                                if (Logger.enabled) {
                                    SearchFragment.this.logI("Resp(api/v1.2.8/Search/setComic) = " + responseBody);
                                }
                            }
                        }
                    });
                }
            }
        }

        private class SearchResultViewHolder extends BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void>.ItemViewHolder {

            View itemLayout;
            ImageView iconView;
            TextView nameText;
            TextView updateInfoText;
            TextView freshnessText;

            private TextView readInfoText;

            private SearchResultViewHolder() {
                super();
            }

            @Override
            public void initViews(View itemView) {
                itemLayout = itemView.findViewById(R.id.v_fg_item_layout);
                // The row layout is tagged with its holder so SearchResultList.onClick can get the
                // position from the clicked view.
                itemLayout.setTag(this);
                itemLayout.setOnClickListener(SearchResultList.this);
                iconView = itemView.findViewById(R.id.iv_icon);
                nameText = itemView.findViewById(R.id.tv_name);
                updateInfoText = itemView.findViewById(R.id.tv_update_info);
                freshnessText = itemView.findViewById(R.id.tv_freshness);
                readInfoText = itemView.findViewById(R.id.tv_read_info);
            }

            @Override
            protected void bindData(ComicListResponse2.ComicInfo data) {
                // Clears the icon before the async cover load so a recycled row never shows the
                // previous comic's image. The chapter line, the formatted pgvCount and read
                // progress follow.
                iconView.setImageDrawable(null);
                GlideImageLoader.loadWithCallback(SearchFragment.this.getContext(), data.squareCoverUrl,
                        new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {

                            @Override
                            public int getRequestId() {
                                return SearchResultViewHolder.this.getPosition();
                            }

                            @Override
                            public void onSuccess(Bitmap resource) {
                                iconView.setImageBitmap(resource);
                            }
                        });
                highlightKeyword(data.title);
                updateInfoText.setText(SearchFragment.this.getStringSafe(R.string.fmt_chapter_updated_to, data.latedSeqno));
                freshnessText.setText(AppUtils.formatCount(data.pgvCount));

                // The read-progress line appears only when the user session has a history entry
                // for this comic with chapterSeqno other than -1. Otherwise it is set to GONE, so
                // a recycled row does not keep the previous value.
                UserSession session = WeComicsApp.getInstance().getUserSession().findHistory(data.comicId);
                if (session != null && session.userProfile.chapterSeqno != -1) {
                    readInfoText.setVisibility(View.VISIBLE);
                    readInfoText.setText(SearchFragment.this.getStringSafe(com.tencent.wecomic.R.string.fmt_read_to_chapter_number, session.userProfile.chapterSeqno));
                } else {
                    readInfoText.setVisibility(View.GONE);
                }
            }

            /**
             * Matches case-insensitively by lowercasing both strings with Locale.US and colors the
             * first match red. Keyword "man" in "Spider-Man" gives index 7 and end 10, so
             * "Spider-" stays plain and "Man" is colored. With an empty keyword or no match, the
             * plain title is shown.
             */
            private void highlightKeyword(String title) {
                if (keyword != null && keyword.length() > 0) {
                    String lowerKeyword = keyword.toLowerCase(Locale.US);
                    String lowerTitle = title.toLowerCase(Locale.US);
                    int r = lowerTitle.indexOf(lowerKeyword);
                    if (r != -1) {
                        int offsetEnd = r + keyword.length();
                        SpanAppendBuilder builder = new SpanAppendBuilder();
                        builder.append(title.substring(0, r));
                        builder.append(title.substring(r, offsetEnd),
                                new ForegroundColorSpan(SearchFragment.this.getColor(R.color.app_main_text_color_red)), 0);
                        builder.append(title.substring(offsetEnd));
                        nameText.setText(builder);
                        return ;
                    }
                }
                nameText.setText(title);
            }
        }

    }

    /**
     * Posted by the text watcher 4000 ms after typing. It stops the input animation and restores
     * the normal face image.
     */
    private class InputFaceStopper implements Runnable {

        @Override
        public void run() {
            if (inputFaceDrawable != null) {
                inputFaceDrawable.stop();
            }
            animationView.setImageResource(R.drawable.search_face_normal);
        }
    }

    /**
     * Counterpart for deletions: it stops the delete animation and restores the normal face after
     * the same 4000 ms delay.
     */
    private class DeleteFaceStopper implements Runnable {

        @Override
        public void run() {
            if (deleteFaceDrawable != null) {
                deleteFaceDrawable.stop();
            }
            animationView.setImageResource(R.drawable.search_face_normal);
        }
    }

    /**
     * Shows the SearchHistory store directly, so item positions are store indexes. Every add is
     * announced as an insert at position 0, and callers then scroll to 0.
     */
    private class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.RecentSearchViewHolder>
            implements View.OnClickListener {

        private SearchHistory recentStore;

        RecentSearchAdapter() {
            recentStore = SearchHistory.getInstance(mBaseActivity);
        }

        void clearRecentSearches() {
            // Notifies the whole removed range only when there was something to clear, so an empty
            // store produces no notification.
            int dataSetSize = recentStore.size();
            if (dataSetSize > 0) {
                recentStore.clear();
                notifyItemRangeRemoved(0, dataSetSize);
            }
        }

        @Override
        public int getItemCount() {
            return recentStore.size();
        }

        @Override
        public void onClick(View v) {
            RecentSearchViewHolder holder = (RecentSearchViewHolder) v.getTag();
            int pos = holder.getAdapterPosition();
            if (v.getId() == R.id.iv_recent_search_delete) {
                // Removes one entry and closes the panel when the last one is gone, so an empty
                // panel is never left open.
                recentStore.remove(pos);
                notifyItemRemoved(pos);
                if (recentStore.size() == 0) {
                    recentSearchesLayout.setVisibility(View.GONE);
                }
            } else {
                // A row tap searches at once, moves the keyword to the top, fills the input
                // without triggering the watcher, and reports the click with the row's position
                // from before the move.
                String kw = recentStore.getSearch(pos);
                if (searchTask == null) {
                    searchTask = new SearchRunnable();
                }
                searchTask.query = kw;
                searchTask.run();
                addRecentSearch(kw);
                recentSearchList.scrollToPosition(0);

                skipTextWatch = true;
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setText(kw);
                searchInput.setSelection(kw.length());

                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10050002");
                params.put("mod_name", "recent_search");
                params.put("item_type", "search_word");
                params.put("item_id", "");
                params.put("item_seq", String.valueOf(pos + 1));
                params.put("session_id", "10050002");
                params.put("ext1", kw);
                BeaconWrapper.trackEventWithParams("OnClick", params);
            }
        }

        @NonNull
        @Override
        public RecentSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mBaseActivity).inflate(R.layout.item_recent_search, parent, false);
            return new RecentSearchViewHolder(v);
        }

        String getRecentSearch(int position) {
            return recentStore.getSearch(position);
        }

        void addRecentSearch(String pendingQuery) {
            // An existing keyword is removed at its old index and re-added, so it moves to the top
            // as a remove plus an insert at 0. A new keyword added to a full store is inserted at
            // 0, and with a store of maxSize N the former last row shifts to index N, which is
            // then announced as removed.
            if (recentStore.contains(pendingQuery)) {
                int index = recentStore.indexOf(pendingQuery);
                if (index != -1) {
                    recentStore.remove(index);
                    notifyItemRemoved(index);
                    recentStore.add(pendingQuery);
                    notifyItemInserted(0);
                }
            } else {
                boolean full = recentStore.isFull();
                recentStore.add(pendingQuery);
                notifyItemInserted(0);
                if (full) {
                    notifyItemRemoved(recentStore.maxSize());
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecentSearchViewHolder holder, int pos) {
            holder.bindKeyword(recentStore.getSearch(pos));
        }

        /**
         * Both the row and its delete button carry this holder as their tag, so the shared onClick
         * can read the adapter position from whichever was tapped.
         */
        private class RecentSearchViewHolder extends RecyclerView.ViewHolder {

            private TextView keywordText;
            private ImageView deleteButton;

            public RecentSearchViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setTag(this);
                itemView.setOnClickListener(RecentSearchAdapter.this);
                keywordText = itemView.findViewById(R.id.tv_recent_search_keyword);
                deleteButton = itemView.findViewById(R.id.iv_recent_search_delete);
                deleteButton.setTag(this);
                deleteButton.setOnClickListener(RecentSearchAdapter.this);
            }

            void bindKeyword(String kw) {
                keywordText.setText(kw);
            }
        }

    }

}
