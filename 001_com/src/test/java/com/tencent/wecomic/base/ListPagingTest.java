/*
 * Checks the coin records' spent list against the stub server's orders for a signed-in user: the
 * first page is refused by swapping in an expired token, then retried from the error layout, and
 * the second page fails on scroll and is retried from its footer row. Each saveToken call just
 * before a load decides whether the server refuses or accepts that one request. With twelve orders
 * the adapter count goes 0, 11 and then 13, the extra row always being the footer.
 */
package com.tencent.wecomic.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.api.UserApi;
import com.tencent.wecomic.fragments.CoinsConsumeFragment;
import com.tencent.wecomic.fragments.CoinsRecordsFragment;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.stubserver.Store;
import com.tencent.wecomic.testing.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * BaseListAdapter's paging rules through a real list (the coin records' spent tab): first page,
 * the next one when scrolled to the end, the end of the list, and a failed page retried.
 */
public class ListPagingTest extends AppTestBase {

    /**
     * Searches one level down: each top-level fragment's child fragments are checked and the first
     * spent tab's view is returned.
     */
    private static View consumeTab(Activity activity) {
        for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment tab : page.getChildFragmentManager().getFragments()) {
                if (tab instanceof CoinsConsumeFragment) {
                    return tab.getView();
                }
            }
        }
        throw new AssertionError("no spent tab");
    }

    /**
     * Reads the footer at the last adapter position; that row must be laid out, since
     * findViewByPosition returns null for a position off screen, so call scrollToEnd first.
     */
    private static String footer(RecyclerView list) {
        View last = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        return ((TextView) last.findViewById(R.id.core_footer_text)).getText().toString();
    }

    /**
     * The idle lets the load that reaching the end starts finish before the list is checked.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(1500);
    }

    @Test
    public void pagesLoadOnScrollUntilTheEndAndFailedPagesRetry() throws Exception {
        WeComicsApp app = WeComicsApp.getInstance();
        app.saveToken("tok-alice");
        app.getAccountManager().onLogin(RetrofitManager.getInstance().createService(UserApi.class)
                .getUserInfo().blockingFirst().body().data);
        // Holding the store's lock keeps the orders from being read while they are being replaced.
        synchronized (server.store()) {
            Store.User alice = server.store().userByToken("tok-alice");
            alice.orders.clear(); // only these twelve, without the seeded unlock's order
            // Twelve orders make one full page and two rows on the next: 10 plus the footer gives
            // 11 items, then 12 plus the footer gives 13.
            for (int i = 1; i <= 12; i++) {
                alice.orders.add(new JSONObject().put("order_num", "O" + i).put("comic_id", 1)
                        .put("comic_title", "").put("chapter_id", 100 + i).put("seq_no", i).put("chapter_title", "")
                        .put("create_time", 1700000000L).put("cost_count", 30).put("chapter_count", 1).put("type", 1)
                        .put("consume_desc", "Order " + i));
            }
        }
        // the first page fails (the session is refused): the error layout offers a retry
        app.saveToken("tok-expired");
        Bundle args = new Bundle();
        args.putInt("_tab_index", 1);
        Activity activity = openPage(CoinsRecordsFragment.class, args);
        View tab = consumeTab(activity);
        RecyclerView list = tab.findViewById(R.id.ibldl_list);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ibldl_error_layout).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        app.saveToken("tok-alice");
        tab.findViewById(R.id.ibldl_error_touch_retry_text).performClick();
        idle(1500);
        assertEquals(View.GONE, tab.findViewById(R.id.ibldl_error_layout).getVisibility());
        assertEquals(11, list.getAdapter().getItemCount()); // 10 rows and the load-more row

        // the next page fails on scroll; its row offers a retry that loads it
        app.saveToken("tok-expired");
        scrollToEnd(list);
        assertEquals(activity.getString(R.string.core_list_load_failed), footer(list));
        app.saveToken("tok-alice");
        // Tapping the failed footer row retries the same page, now with a valid token.
        list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1).performClick();
        idle(1500);
        // Scrolls again so the new last row, the no-more footer, is laid out before footer() reads
        // it.
        scrollToEnd(list);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.core_list_no_more), footer(list));
        assertTrue(texts(list).contains("Order 12"));
    }
}
