/*
 * Tips 50 coins on comic 1 as Alice after an 8-coin tip from Bob was put straight into the store.
 * It then checks the balance drop, that the tip sheet closes, and that the leaderboard ranks Alice
 * above Bob with their amounts.
 */
package com.tencent.wecomic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;

/** Tipping from the detail page: the amounts, a tip out of the kept balance, my tip info and the leaderboard. */
public class RewardTest extends DetailTestBase {

    @Test
    public void tipLowersTheBalanceAndRanksTheTipper() throws Exception {
        Store store = server.store();
        // Seeding Bob's tip through the store gives the leaderboard a second, smaller entry to
        // order against.
        store.tip(store.userByToken("tok-bob"), store.comics.get(1L), 8);
        signIn("tok-alice");
        Activity page = openComic(1);
        View root = page.getWindow().getDecorView();

        root.findViewById(R.id.tv_reward_container).performClick();
        assertTrue(await(() -> texts(root).contains("10 | 50 | 100 | ")));
        // The shown balance is 500 before the tip, so tipping 50 must leave 450 below.
        assertEquals(page.getString(R.string.fmt_reward_balance, "500"),
                ((TextView) root.findViewById(R.id.coin)).getText().toString());
        ((View) viewWithText(root, "50").getParent()).performClick();
        root.findViewById(R.id.do_reward).performClick();
        // await polls because the tip request completes on its own time; the sheet is checked only
        // once the store has the new balance.
        assertTrue(await(() -> store.balance(10001) == 450));
        assertNull(root.findViewById(R.id.do_reward)); // the tip sheet closes once the server took it

        // A click within the cool-down would be ignored, so this wait keeps the reopening tap from
        // being dropped.
        idle(600); // past the button's click cool-down
        root.findViewById(R.id.tv_reward_container).performClick();
        idle(600);
        root.findViewById(R.id.reward_ranking).performClick();
        // The ranking button starts another activity; the test goes on with the one
        // followStartedActivity returns.
        Activity ranking = followStartedActivity(page);
        idle(1500);
        View board = ranking.getWindow().getDecorView();
        assertBelowStatusBar(viewWithText(board, ranking.getString(R.string.reward_ranking)));
        assertEquals("Alice", ((TextView) board.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) board.findViewById(R.id.coin_info)).getText().toString().contains("50"));
        RecyclerView list = board.findViewById(R.id.reward_ranking_list);
        // The expected string puts Alice's 50 before Bob's 8, so it checks the order by amount as
        // well as each total.
        assertTrue(texts(list).contains("Alice | 50 coins | Bob | 8 coins"));
    }
}
