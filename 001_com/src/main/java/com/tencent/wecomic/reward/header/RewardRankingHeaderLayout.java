/*
 * Inflates the header once, then callers push data in through setUserInfo and setTopRankings,
 * which look up the child views by id on each call and rewrite them; nothing is cached between
 * calls. A click on the comic block runs whichever callback was set last. setUserInfo returns
 * before touching any view when there is no comic data, so the comic views keep what they showed
 * before.
 */
package com.tencent.wecomic.reward.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.reward.bean.RewardBaseUserInfo;
import com.tencent.wecomic.reward.bean.RewardRankingInfo;
import com.tencent.wecomic.util2.AppUtils;

import java.util.List;

/**
 * Header of the reward ranking list: the comic with its own rank and coins, then the first three
 * tippers. The list below the header holds the rest of the ranking.
 */
public class RewardRankingHeaderLayout extends FrameLayout {

    /**
     * Slot ids in rank order: list index i fills TOP_IDS[i], so the list must be ordered first
     * place first.
     */
    private static final int[] TOP_IDS = {R.id.top_first, R.id.top_second, R.id.top_third};

    /**
     * Null until set. The click listener reads it when the click happens, so a callback set after
     * construction still takes effect.
     */
    private Runnable comicInfoClickCallback;

    public RewardRankingHeaderLayout(Context context) {
        super(context);
        // attachToRoot is true, so the inflated views become children of this FrameLayout and
        // findViewById on this finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_reward_ranking_header, this, true);
        findViewById(R.id.comic_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that comes before any callback is set does nothing.
                if (comicInfoClickCallback != null) {
                    comicInfoClickCallback.run();
                }
            }
        });
    }

    public void setComicInfoClickCallback(Runnable callback) {
        comicInfoClickCallback = callback;
    }

    /**
     * Fills the comic block; a missing comic part leaves the block empty.
     */
    public void setUserInfo(RewardBaseUserInfo info) {
        RewardBaseUserInfo.ComicData comic = info != null ? info.comic_data : null;
        if (comic == null) {
            return;
        }
        GlideImageLoader.load((ImageView) findViewById(R.id.comic_cover), comic.cover_url, false);
        ((TextView) findViewById(R.id.comic_title)).setText(comic.title);
        ((TextView) findViewById(R.id.comic_rank)).setText("NO." + comic.rank);
        ((TextView) findViewById(R.id.comic_coins)).setText(
                getContext().getString(R.string.fmt_coins_amount2, comic.current_coins));
        ((TextView) findViewById(R.id.comic_distance)).setText(
                getContext().getString(R.string.fmt_reward_distance_previous, comic.distance_previous_coins));
    }

    /**
     * Shows up to three entries in rank order; a slot without an entry is hidden.
     */
    public void setTopRankings(List<RewardRankingInfo.RankingItemInfo> items) {
        // Loops over the three slots, not over the items, so entries past the third are ignored.
        // For example, a list of five fills three slots.
        for (int i = 0; i < TOP_IDS.length; i++) {
            View slot = findViewById(TOP_IDS[i]);
            // A list of two hides only the third slot, and null hides all three. INVISIBLE keeps
            // each hidden slot's space, so the shown slots stay where they are.
            if (items == null || i >= items.size()) {
                slot.setVisibility(View.INVISIBLE);
                continue;
            }
            RewardRankingInfo.RankingItemInfo item = items.get(i);
            // Set on every call because an earlier, shorter list may have hidden this slot.
            slot.setVisibility(View.VISIBLE);
            GlideImageLoader.load((ImageView) slot.findViewById(R.id.avatar), item.avatar, false);
            GlideImageLoader.load((ImageView) slot.findViewById(R.id.avatar_frame), item.avatar_frame, false);
            ((TextView) slot.findViewById(R.id.user_name)).setText(item.nickname);
            ((TextView) slot.findViewById(R.id.reward_coins)).setText(getContext().getString(
                    R.string.fmt_coins_amount2, AppUtils.formatNumber(item.reward_coins)));
        }
    }
}
