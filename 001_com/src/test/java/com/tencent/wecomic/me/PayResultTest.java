/*
 * Stubs the billing API's result to see how the coin store reacts. A result of -2001 with
 * "cancelled" brings up the confirm-cancel dialog, and confirming after the stub is reset ends in
 * top-up-failed. A result of 0 on another product gives the success dialog and a purchase record
 * of 4.99 USD for +300 coins.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;

/** The coin store's answers to billing results: a cancelled purchase offers to try again, a paid one joins the purchase history. */
public class PayResultTest extends MeTestBase {

    @Test
    public void cancelledThenPaidPurchase() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.v_me_coins).performClick();
        Activity coins = next(main);
        RecyclerView products = top(coins).findViewById(R.id.ibldl_list);

        APMidasPayAPI.setPayResultForTest(-2001, "cancelled");
        products.getChildAt(1).findViewById(R.id.tv_purchase).performClick();
        settle();
        assertEquals(str(R.string.dlg_content_confirm_cancel_purchasing), dialogMessage());
        // The stub is reset before confirming, and the dialog that follows must then be
        // top-up-failed.
        APMidasPayAPI.resetForTest();
        confirm();
        assertEquals(str(R.string.top_up_failed), dialogMessage());
        confirm();

        APMidasPayAPI.setPayResultForTest(0, "ok");
        // Child 2 is the 300-coin product at 4.99, which matches the purchase record checked at
        // the end.
        products.getChildAt(2).findViewById(R.id.tv_purchase).performClick();
        settle();
        assertEquals(str(R.string.top_up_suc), dialogMessage());
        confirm();
        click(coins, R.id.tv_coins_records);
        ViewPager pager = top(coins).findViewById(R.id.vp_coins_records);
        assertTrue(texts(pager), texts(pager).matches("4\\.99 USD \\| .* \\| \\+300 \\| .*"));
    }
}
