package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Tips against the balance: more than the balance opens the coin store, a refused tip keeps the sheet. */
public class RewardRulesTest extends DetailTestBase {

    @Test
    public void tipsAreBoundByTheBalance() throws Exception {
        Store store = server.store();
        signIn("tok-bob"); // 10 coins
        Activity page = openComic(2);
        View root = page.getWindow().getDecorView();
        root.findViewById(R.id.tv_reward_container).performClick();
        // The sheet's amounts show up in the joined texts as "10 | 50 | 100 | ". Waiting for them
        // means the sheet has loaded.
        assertTrue(await(() -> texts(root).contains("10 | 50 | 100 | ")));
        TextView button = root.findViewById(R.id.do_reward);

        // as much as the balance can be tipped; more asks for coins and opens the coin store
        ((View) viewWithText(root, "10").getParent()).performClick();
        // With a balance of 10, a tip of 10 is covered, so the button offers to tip.
        assertEquals(page.getString(R.string.reward), button.getText().toString());
        ((View) viewWithText(root, "50").getParent()).performClick();
        // A tip of 50 is more than 10, so the same button turns into the charge action.
        assertEquals(page.getString(R.string.charge), button.getText().toString());
        // The coin store's products are not on screen until the charge tap.
        assertNull(root.findViewById(R.id.cl_products_layout));
        button.performClick();
        idle(500);
        assertNotNull(root.findViewById(R.id.cl_products_layout));
        // Opening the coin store spends nothing; the balance is still 10.
        assertEquals(10, store.balance(10002));

        // the server refuses a tip the balance no longer covers: the sheet stays and says why
        idle(600); // past the button's click cool-down
        // Only the server's balance drops. The app still believes 10, so it lets the tip of 10
        // through, and the server must refuse it.
        store.userByToken("tok-bob").coins = 5;
        ((View) viewWithText(root, "10").getParent()).performClick();
        button.performClick();
        assertTrue(await(() -> page.getString(R.string.not_sufficient_coins).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(5, store.balance(10002));
        // After the refusal the sheet is still open.
        assertNotNull(root.findViewById(R.id.do_reward));
    }
}
