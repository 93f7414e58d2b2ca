/*
 * Walks the coin store as the tok-alice user. The list opens with the server balance of 500,
 * followed by product rows. Buying the first product ends in the top-up-failed dialog; no coins
 * are added, and one purchase record is stored whose result_code is "-1". The records pager then
 * shows an empty first tab and a single -30 unlock on the spent tab.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The coin store from the Me tab: the server's balance and products; buying through billing ends unpaid; the records. */
public class CoinsTest extends MeTestBase {

    @Test
    public void coinStoreBuysUnpaidAndShowsRecords() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.v_me_coins).performClick();
        Activity coins = next(main);
        // A further settle after next() gives the product list another chance to load before its
        // rows are read.
        settle();
        RecyclerView products = top(coins).findViewById(R.id.ibldl_list);
        assertTrue(texts(products), texts(products).startsWith("500 | 60 coins | 0.99 | 300 coins | 4.99 | 650 coins | 9.99 |"));

        // Child 0 is the balance header, so child 1 is the first product, 60 coins for 0.99.
        products.getChildAt(1).findViewById(R.id.tv_purchase).performClick();
        settle();
        assertEquals(str(R.string.top_up_failed), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_msg)).getText().toString());
        Store.User alice = server.store().userByToken("tok-alice");
        assertEquals(500, alice.coins);
        assertEquals("-1", alice.purchases.get(0).optString("result_code"));

        click(coins, R.id.tv_coins_records);
        ViewPager pager = top(coins).findViewById(R.id.vp_coins_records);
        // Tab 0 shows only the no-data text because the failed top-up recorded no gain.
        assertEquals(str(R.string.core_list_no_data) + " | ", texts(pager.getChildAt(0)));
        click(coins, R.id.tv_records_spent);
        assertTrue(texts(pager.getChildAt(1)), texts(pager.getChildAt(1)).matches("Unlock chapter \\| .* \\| -30 \\| "));
    }
}
