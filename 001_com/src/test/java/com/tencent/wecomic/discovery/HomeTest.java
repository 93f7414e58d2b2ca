package com.tencent.wecomic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.feature.homepage.adapter.HomePageAdapter;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.fragments.InterceptPopupFragment;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home: the server's popup and modules, page by page as the user scrolls, a module refresh, comics opened. */
public class HomeTest extends DiscoveryTestBase {

    @Test
    public void homePagesModulesRefreshesOneAndOpensAComic() {
        MainActivity main = startMain(R.id.btn_main_tab_home);
        RecyclerView list = main.findViewById(R.id.recyclerview);
        HomePageAdapter adapter = (HomePageAdapter) list.getAdapter();
        // until gives up silently; the next line is what fails on a timeout.
        until(() -> texts(list).contains("Popular now"));
        assertTrue(texts(list), texts(list).contains("Popular now"));

        // the server's home popup comes over the page
        until(() -> fragment(main, InterceptPopupFragment.class) != null);
        PopupListConfig.PopupItem popup = fragment(main, InterceptPopupFragment.class).getArguments().getParcelable("_pp_item");
        // The popup fragment carries the server's popup item; the one shown is number 1.
        assertEquals(1, popup.popupId);

        // the banner module: its four comics, the one shown opens on a tap
        Banner<?, ?> banner = list.findViewById(R.id.home_page_banner);
        assertEquals(4, banner.getRealCount());
        // The pager position is not a data position; getRealPosition maps it back to one of the
        // four comics.
        int shown = banner.getAdapter().getRealPosition(banner.getCurrentItem());
        String link = ((HomePageDataInfo) banner.getAdapter().getData(shown)).linkUrl;
        // ViewPager2 holds its pages in a RecyclerView, its first child.
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        // The holder is looked up by the pager position, not the mapped one.
        pages.findViewHolderForAdapterPosition(banner.getCurrentItem()).itemView.performClick();
        idle(1000);
        // The expected comic id comes from the banner link's "id" query parameter.
        assertOpensComic(main, Long.parseLong(Uri.parse(link).getQueryParameter("id")));

        // the server's modules come four at a time; scrolling to the end loads the next ones
        int firstPage = adapter.getItemCount();
        String end = main.getString(R.string.home_footer_no_more_data);
        // At most 12 swipes, stopping once the no-more toast has shown.
        for (int i = 0; i < 12 && !end.equals(ShadowToast.getTextOfLatestToast()); i++) {
            swipeUp((View) list.getParent());
        }
        assertEquals(end, ShadowToast.getTextOfLatestToast());
        assertTrue(adapter.getItemCount() > firstPage);
        assertTrue(texts(list), texts(list).contains("Just updated"));

        // "Refresh" on a module asks the server for that module again and shows its new comics
        list.scrollToPosition(adapter.getItemPositionByModuleId(8));
        idle(500);
        View module = list.findViewHolderForAdapterPosition(adapter.getItemPositionByModuleId(8) + 1).itemView;
        String before = texts(module);
        tap(list, "Refresh");
        // After the refresh the row is looked up again; the list may have bound it to a different
        // holder.
        module = list.findViewHolderForAdapterPosition(adapter.getItemPositionByModuleId(8) + 1).itemView;
        assertNotEquals(before, texts(module));
        assertTrue(texts(module), texts(module).contains("Moonlit Bakery"));

        // The list scrolls back to the top, where Iron Garden shows.
        list.scrollToPosition(0);
        idle(500);
        tap(list, "Iron Garden");
        assertOpensComic(main, 3);
    }
}
