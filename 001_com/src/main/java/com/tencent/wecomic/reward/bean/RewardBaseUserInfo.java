/*
 * Plain data holder that pairs a user's reward record with a comic's reward record, each kept in a
 * nested class of public fields. Every class overrides toString to print all of its fields. Coin
 * amounts are held as strings here, so any arithmetic on them needs parsing first.
 */
package com.tencent.wecomic.reward.bean;

public class RewardBaseUserInfo {
    public UserData user_data;
    public ComicData comic_data;

    /**
     * The user's id, name, avatar and frame, rank, and reward_coins as a string.
     */
    public static class UserData {
        public long user_id;
        public String nickname;
        public String avatar;
        public String avatar_frame;
        public int rank;
        public String reward_coins;

        @Override
        public String toString() {
            return "UserData{" +
                    "user_id=" + user_id +
                    ", nickname='" + nickname + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", avatar_frame='" + avatar_frame + '\'' +
                    ", rank=" + rank +
                    ", reward_coins=" + reward_coins +
                    '}';
        }
    }

    /**
     * Comic rank data; current_coins and distance_previous_coins are strings, not numbers.
     */
    public static class ComicData {
        public long comic_id;
        public String cover_url;
        public String avatar_frame;
        public int rank;
        public String title;
        public String current_coins;
        public String distance_previous_coins;

        @Override
        public String toString() {
            return "ComicData{" +
                    "comic_id=" + comic_id +
                    ", cover_url='" + cover_url + '\'' +
                    ", avatar_frame='" + avatar_frame + '\'' +
                    ", rank=" + rank +
                    ", title='" + title + '\'' +
                    ", current_coins=" + current_coins +
                    ", distance_previous_coins=" + distance_previous_coins +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, or as null when unset.
        return "RewardBaseUserInfo{" +
                "user_data=" + user_data +
                ", comic_data=" + comic_data +
                '}';
    }
}
