/*
 * Shows the ranking screen as a tab strip over a pager of per-rank tab fragments. Once the view
 * exists, loadTabs either reuses tabs from an earlier parsed response or fetches the rank list
 * over HTTP. The error path hides the loading view and falls back to built-in tabs. setupPager
 * then builds a TabsAdapter, picks the opening tab from an optional "uri" argument and binds the
 * tab layout to the pager. Views are looked up through an id-keyed cache that is emptied when the
 * view is destroyed.
 */
package com.tencent.wecomic.ranking;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.flyco.tablayout.SlidingScaleTabLayout;
import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.net.CommonCallback;
import com.tencent.wecomic.ranking.bean.Rank;
import com.tencent.wecomic.log.AppLog;
import com.tencent.wecomics.common.wedget.LazyViewPager;

import kotlin.collections.CollectionsKt;

import java.util.HashMap;
import java.util.List;

public final class RanksFragment extends BaseFragment {
public static final Companion companion = new Companion();
private HashMap _$_findViewCache;
/**
 * Assigned only in isOk, so it stays null after a failure and the next view creation requests
 * again; the fallback tabs are never stored here.
 */
private List<Rank> tabs;

private final void loadTabs() {
List<Rank> list = this.tabs;
if (list != null) {
setupPager(list);
return;
}
long currentTimeMillis = System.currentTimeMillis();
// The callback is tied to the view's lifecycle owner, and the start time is taken before
// enqueueing so both outcomes log the full round trip.
app.net.http.client.Http.get("/api/v1.8.0/rank/getRankList").enqueue(getViewLifecycleOwner(), new CommonCallback() {
@Override
protected void isError(String err) {
AppLog.loge("===>榜单Tab 请求结果：err=" + err, RanksFragment.this.getLogTag());
RanksFragment.this.logLoadTime(currentTimeMillis);
View loadingView = RanksFragment.this._$_findCachedViewById(R.id.loading_view);
loadingView.setVisibility(View.GONE);
Context context = RanksFragment.this.requireContext();
List<Rank> fallbackTabs = RanksFragment.companion.buildTabs(context);
RanksFragment.this.setupPager(fallbackTabs);
}

@Override
protected void isOk(app.net.http.client.HttpResponse res, String data) {
AppLog.loge("===>榜单Tab 请求结果：data=" + data, RanksFragment.this.getLogTag());
RanksFragment.this.logLoadTime(currentTimeMillis);
View loadingView = RanksFragment.this._$_findCachedViewById(R.id.loading_view);
loadingView.setVisibility(View.GONE);
// With null data nothing is parsed and no pager is set up; a list parsed from the "rank_list"
// field is both cached and shown.
if (data != null) {
String rankListJson = res.getFieldOf(data, "rank_list");
RanksFragment.this.tabs = res.parseList(rankListJson, Rank.class);
List<Rank> loadedTabs = RanksFragment.this.tabs;
if (loadedTabs != null) {
RanksFragment.this.setupPager(loadedTabs);
}
}
}
});
}

private final void setupPager(List<? extends Rank> list) {
TabsAdapter tabsAdapter = new TabsAdapter(getChildFragmentManager(), (List) list);
LazyViewPager lazyViewPager = (LazyViewPager) _$_findCachedViewById(R.id.vp_tabs_container);
lazyViewPager.setOffscreenPageLimit(4);
Bundle arguments = getArguments();
// Opens on the second tab unless the uri's params JSON has a positive tab_key; for example,
// tab_key 3 gives index 2, while 0 or a negative value keeps 1.
int defaultIndex = 1;
if (arguments != null && arguments.containsKey("uri")) {
Uri uri = Uri.parse(arguments.getString("uri"));
if (uri != null) {
JSONObject params = JSON.parseObject(uri.getQueryParameter("params"));
if (params != null && params.containsKey("tab_key")) {
// tab_key counts from 1, the pager from 0
Integer tabKey = params.getInteger("tab_key");
if (tabKey.intValue() > 0) {
defaultIndex = tabKey.intValue() - 1;
AppLog.loge("===> 默认定位tab index=" + defaultIndex, "RanksFragment2");
}
}
}
}
((LazyViewPager) _$_findCachedViewById(R.id.vp_tabs_container)).setDefaultItem(defaultIndex);
LazyViewPager lazyViewPager2 = (LazyViewPager) _$_findCachedViewById(R.id.vp_tabs_container);
lazyViewPager2.setAdapter(tabsAdapter);
((SlidingScaleTabLayout) _$_findCachedViewById(R.id.tab_layout)).setViewPager((LazyViewPager) _$_findCachedViewById(R.id.vp_tabs_container));
}

/**
 * Logs elapsed milliseconds; for example, a start of 1000 and a current time of 1350 logs 350.
 */
private final void logLoadTime(long startTime) {
AppLog.loge("===>tab 数据请求耗时：" + (System.currentTimeMillis() - startTime), "RanksFragment2");
}

public void _$_clearFindViewByIdCache() {
HashMap hashMap = this._$_findViewCache;
if (hashMap != null) {
hashMap.clear();
}
}

/**
 * Returns the cached view for id, or else finds it under the fragment's root view and caches it;
 * returns null while there is no root view.
 */
public View _$_findCachedViewById(int id) {
if (this._$_findViewCache == null) {
this._$_findViewCache = new HashMap();
}
View view = (View) this._$_findViewCache.get(Integer.valueOf(id));
if (view == null) {
View rootView = getView();
if (rootView == null) {
return null;
}
view = rootView.findViewById(id);
this._$_findViewCache.put(Integer.valueOf(id), view);
}
return view;
}

@Override
protected int getLayoutResource() {
return R.layout.fragment_ranking_parent_layout;
}

@Override
public void onDestroyView() {
super.onDestroyView();
_$_clearFindViewByIdCache();
}

@Override
public void onViewCreated(View view, Bundle bundle) {
super.onViewCreated(view, bundle);
// Runs after super so the root view exists for the cached lookups that loadTabs performs.
loadTabs();
}

public static final class Companion {
private Companion() {
}

// Built-in tabs shown when the rank list request fails.
private final List<Rank> buildTabs(Context context) {
return CollectionsKt.listOf(new Rank[]{new Rank(6, context.getResources().getString(R.string.rank_tab_hottest), 20010006L), new Rank(4, context.getResources().getString(R.string.rank_tab_girl), 20010004L), new Rank(5, context.getResources().getString(R.string.rank_tab_boy), 20010005L), new Rank(3, context.getResources().getString(R.string.rank_tab_trending), 20010003L), new Rank(2, context.getResources().getString(R.string.rank_tab_new), 20010002L), new Rank(7, context.getResources().getString(R.string.rank_tab_reward), 20010007L)});
}
}
}
