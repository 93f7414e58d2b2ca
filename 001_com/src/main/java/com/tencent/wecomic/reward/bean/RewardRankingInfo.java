/*
 * One page of a reward ranking: rank_list holds the entries, page and page_size locate the page,
 * and has_next_page is an int flag rather than a boolean. Each entry carries a user's identity,
 * avatar, rank and coin total.
 */
package com.tencent.wecomic.reward.bean;

import java.util.List;

public class RewardRankingInfo {
    public List<RankingItemInfo> rank_list;
    public int page;
    public int page_size;
    public int has_next_page;

    public static class RankingItemInfo {
        public long user_id;
        public String nickname;
        public String avatar;
        public String avatar_frame;
        /**
         * Unlike UserData in RewardBaseUserInfo, reward_coins here is a long.
         */
        public long reward_coins;
        public int rank;

        @Override
        public String toString() {
            return "RankingItemInfo{" +
                    "user_id=" + user_id +
                    ", nickname='" + nickname + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", avatar_frame='" + avatar_frame + '\'' +
                    ", reward_coins=" + reward_coins +
                    ", rank=" + rank +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "RewardRankingInfo{" +
                "rank_list=" + rank_list +
                ", page=" + page +
                ", page_size=" + page_size +
                ", has_next_page=" + has_next_page +
                '}';
    }
}
