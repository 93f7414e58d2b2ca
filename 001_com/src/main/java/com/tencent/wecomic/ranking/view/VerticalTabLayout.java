/*
 * A vertical RecyclerView that lists tab titles and can drive a ViewPager2. Its adapter, a
 * MultiTypeAdapter built lazily through AdapterFactory, shows TabItem objects with TabItemAdapter
 * as its item type. A tap reaches onClickTab, which runs setCurrentTab and then the selected-tab
 * listener. setCurrentTab checks the tab through checkSingle and moves the bound pager to the same
 * index, so tab positions must match page positions. setTabs and setTitles replace all tabs and
 * select the first.
 */
package com.tencent.wecomic.ranking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.tencent.lib.multi.MultiTypeAdapter;
import com.tencent.lib.multi.data.BaseItem;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

@Keep
public final class VerticalTabLayout extends RecyclerView {

    public static final String TAG = "VerticalTabLayout";

    public static final Companion Companion = new Companion(null);

    /**
     * Created on first access, which happens in the constructor.
     */
    private final Lazy mAdapter$delegate = LazyKt.lazy(AdapterFactory.instance);

    /**
     * Bound to this view in the constructor and registered as the adapter's item type.
     */
    private final TabItemAdapter mItemType;

    private Function3<? super View, ? super TabItem, ? super Integer, Unit> mSelectedTabListener;

    private int mTouchSlop;

    private ViewPager2 mViewPager2;

    public VerticalTabLayout(Context context) {
        this(context, null, 0, 6, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    // Fills in the default arguments selected by mask.
    public VerticalTabLayout(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemType = new TabItemAdapter();

        Intrinsics.checkNotNullParameter(context, "context");
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        mItemType.bind(this);

        // 固定高度
        setHasFixedSize(true);
        // Keeps scrolls of the tab list from being passed to an enclosing nested-scrolling parent.
        setNestedScrollingEnabled(false);
        getMAdapter().addItemType(mItemType);
        setAdapter(getMAdapter());

        ViewConfiguration configuration = ViewConfiguration.get(context);
        Intrinsics.checkNotNullExpressionValue(configuration, "ViewConfiguration.get(context)");
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    private final MultiTypeAdapter<TabItem> getMAdapter() {
        return (MultiTypeAdapter<TabItem>) mAdapter$delegate.getValue();
    }

    /**
     * Reached through the "onClickTab" name registered by TabItemAdapter. Tapping the tab that is
     * already checked does nothing and fires no listener.
     */
    private void onClickTab(View itemView, TabItem tabItem, int position) {
        if (tabItem.isChecked()) {
            return;
        }
        // setCurrentTab runs before the listener, so the listener sees the tab already checked and
        // the pager already moved.
        setCurrentTab(position);
        Function3<? super View, ? super TabItem, ? super Integer, Unit> listener;
        if ((listener = mSelectedTabListener) != null) {
            Unit result = listener.invoke(itemView, tabItem, position);
        }
    }

    public final void setCurrentTab(int position) {
        TabItem nextState = getMAdapter().getItem(position);
        // If getItem returns null, neither the selection nor the pager changes.
        if (nextState != null) {
            if (nextState.isChecked()) {
                return;
            }
            getMAdapter().checkSingle(position, null);
            ViewPager2 vp2 = mViewPager2;
            if (vp2 != null) {
                // Passing false turns off smooth scrolling, so the page switches at once.
                vp2.setCurrentItem(position, false);
            }
        }
    }

    public final void setOnSelectedTabListener(Function3<? super View, ? super TabItem, ? super Integer, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        mSelectedTabListener = listener;
    }

    public final void setTabSpace(int left, int top, int right, int bottom) {
        // Each call adds another decoration and their insets add up: two calls with top 4 give 8
        // px above every tab.
        addItemDecoration(new TabSpaceDecoration(left, top, right, bottom));
    }

    public final void setTabs(List<? extends TabItem> tabs) {
        if (tabs == null) {
            return;
        }
        // An empty list is ignored, so the current tabs stay.
        if (!((Boolean)tabs.isEmpty()).booleanValue()) {
            getMAdapter().setDatas(tabs);
            // New data starts on the first tab; if that tab already reports checked, setCurrentTab
            // returns early and the pager is not moved.
            setCurrentTab(0);
        }
    }

    public final void setTitles(List<String> titles) {
        if (titles == null) {
            return;
        }
        ArrayList<TabItem> tabs = new ArrayList<>(titles.size());
        for (String next : titles) {
            // Each title becomes its own TabItem in list order, so title index i matches page i.
            tabs.add(new TabItem(next));
        }
        setTabs(tabs);
    }

    public final void setupWithViewPager() {
        // TODO 暂未支持
    }

    public final void setupWithViewPager2(ViewPager2 vp2) {
        Intrinsics.checkNotNullParameter(vp2, "vp2");
        mViewPager2 = vp2;
        if (vp2 != null) {
            // Swiping on the pager is disabled, so pages change only through tab selection or
            // direct calls on the pager.
            vp2.setUserInputEnabled(false);
        }
    }

    public static class TabItem extends BaseItem<TabItem> {
        private final String title;

        /**
         * The title must be non-null; the no-argument constructor passes an empty string.
         */
        public TabItem(String title) {
            Intrinsics.checkNotNullParameter(title, "title");
            this.title = title;
        }

        public TabItem() {
            this("");
        }

        public final String getTitle() {
            return title;
        }
    }

    public static final class Companion {
        private Companion() { }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
