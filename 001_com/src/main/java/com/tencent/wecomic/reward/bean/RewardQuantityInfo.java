/*
 * List of reward amount options, each pairing a coin count with a type; FIXED and CUSTOM are the
 * two type values declared on the item class.
 */
package com.tencent.wecomic.reward.bean;

import java.util.List;

public class RewardQuantityInfo {
    public List<RewardQuantityItem> grade_list;

    public static class RewardQuantityItem {
        public static final int FIXED = 1;
        public static final int CUSTOM = 2;

        public int type;
        public int coins;

        @Override
        public String toString() {
            return "RewardQuantityItem{" +
                    "type=" + type +
                    ", coins=" + coins +
                    '}';
        }
    }

    @Override
    public String toString() {
        // The list prints each item through RewardQuantityItem.toString.
        return "RewardQuantityInfo{" +
                "grade_list=" + grade_list +
                '}';
    }
}
