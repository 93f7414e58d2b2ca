/*
 * Checks the auto-pay list against the stub server's state. It seeds two comic ids into the
 * tok-alice user's auto-buy set and opens the list from settings. It then removes the second row
 * and checks that both the server set and the shown list shrink to the first comic.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

import java.util.Collections;

/** The auto-pay list from settings shows the server's auto-buying comics; removing one stops it there. */
public class AutoPayTest extends MeTestBase {

    @Test
    public void removeComicFromAutoPay() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        Store.User alice = server.store().userByToken("tok-alice");
        // Ids 1 and 4 are added in this order, and the list below shows their titles in the same
        // order.
        Collections.addAll(alice.autoBuy, 1L, 4L);
        MainActivity main = startOnMeTab();
        Activity settings = openMeEntry(main, 1);
        click(settings, R.id.tv_auto_paying);

        RecyclerView list = top(settings).findViewById(R.id.ibldl_list);
        assertEquals("Star Courier | Moonlit Bakery | ", texts(list));
        // Row 1 is the second comic, id 4, so removing it should leave only id 1 on the server.
        list.getChildAt(1).findViewById(R.id.v_fg_item_layout).performClick();
        click(settings, R.id.tv_auto_pay_remove);
        assertEquals(Collections.singleton(1L), alice.autoBuy);
        assertEquals("Star Courier | ", texts(list));
    }
}
