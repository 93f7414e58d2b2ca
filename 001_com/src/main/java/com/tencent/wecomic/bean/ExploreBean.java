/*
 * Plain data holders for a module of comics: ExploreBean carries module fields and a list of
 * ComicItem, and each ComicItem carries a list of Tag and one OvertInfo. All fields are public and
 * mutable, and the only logic is toString, which builds a readable dump by concatenation. List
 * fields print through each element's own toString, so a ComicItem list expands into its items and
 * their tags.
 */
package com.tencent.wecomic.bean;

import java.util.List;

public class ExploreBean {

    public int mod_id;
    public int module_id;
    public int position;
    public int language_id;
    public String title;
    public int type;
    public int data_type;

    public int see_all_page_code;
    public int see_all_page_id;
    /**
     * May be null; toString then prints "null" rather than failing.
     */
    public List<ComicItem> data_list;

    @Override
    public String toString() {
        return "ExploreBean{" +
                "module_id=" + module_id +
                ", mod_id=" + mod_id +
                ", position=" + position +
                ", language_id=" + language_id +
                ", title='" + title + '\'' +
                ", type=" + type +
                ", data_type=" + data_type +
                ", see_all_page_code=" + see_all_page_code +
                ", see_all_page_id=" + see_all_page_id +
                ", data_list=" + data_list +
                '}';
    }

    public static class ComicItem {
        /**
         * comic_id and pgv_count are long; the other counters are int.
         */
        public long comic_id;
        public String title;
        public int finish_state;
        public int original_chp_single_price;
        public int chp_single_price;
        public int fast_pass_chp_count;
        public int only_coin_chp_count;
        public int chp_single_point;
        public int first_chapter_id;
        public int lated_chapter_id;
        public int lated_seqno;
        public long pgv_count;
        public int good_count;
        public int coll_count;
        public int comment_count;
        public String cover_s_url_jpg;
        public String cover_h_url_jpg;
        public String cover_h_thumb_url;
        public int discount;
        public List<String> artist_name;
        public String cover_h_url;
        public String cover_v_url;
        public String cover_s_url;
        public String cover_newh_url_webp;
        public String cover_reco_color;
        /**
         * Printed by toString through Tag.toString for each element.
         */
        public List<Tag> tag;
        public List<String> update;
        public int total_chp_single_price;
        /**
         * Not included in toString, so dumps show no OvertInfo even when it is set.
         */
        public OvertInfo overt_info;
        /**
         * Also left out of toString; it is the only boolean field in ComicItem.
         */
        public boolean exposed;

        @Override
        public String toString() {
            return "ComicItem{" +
                    "comic_id=" + comic_id +
                    ", title='" + title + '\'' +
                    ", artist_name=" + artist_name +
                    ", cover_h_url='" + cover_h_url + '\'' +
                    ", cover_v_url='" + cover_v_url + '\'' +
                    ", cover_s_url='" + cover_s_url + '\'' +
                    ", cover_newh_url_webp='" + cover_newh_url_webp + '\'' +
                    ", cover_reco_color='" + cover_reco_color + '\'' +
                    ", tag=" + tag +
                    ", update=" + update +
                    ", finish_state=" + finish_state +
                    ", original_chp_single_price=" + original_chp_single_price +
                    ", chp_single_price=" + chp_single_price +
                    ", fast_pass_chp_count=" + fast_pass_chp_count +
                    ", only_coin_chp_count=" + only_coin_chp_count +
                    ", chp_single_point=" + chp_single_point +
                    ", first_chapter_id=" + first_chapter_id +
                    ", lated_chapter_id=" + lated_chapter_id +
                    ", lated_seqno=" + lated_seqno +
                    ", pgv_count=" + pgv_count +
                    ", good_count=" + good_count +
                    ", coll_count=" + coll_count +
                    ", comment_count=" + comment_count +
                    ", cover_s_url_jpg='" + cover_s_url_jpg + '\'' +
                    ", cover_h_url_jpg='" + cover_h_url_jpg + '\'' +
                    ", cover_h_thumb_url='" + cover_h_thumb_url + '\'' +
                    ", discount=" + discount +
                    ", total_chp_single_price=" + total_chp_single_price +
                    '}';
        }
    }

    /**
     * toString puts name in quotes, so an unset name prints as 'null'.
     */
    public static class Tag {
        public int tag_id;
        public String name;

        @Override
        public String toString() {
            return "Tag{" +
                    "tag_id=" + tag_id +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Held by ComicItem.overt_info; its own toString runs only when called directly, since
     * ComicItem.toString skips it.
     */
    public static class OvertInfo {
        public int overt_type;
        public int discount;
        public int crazy_update_chp_count;

        @Override
        public String toString() {
            return "OverInfo{" +
                    "overt_type=" + overt_type +
                    ", discount=" + discount +
                    ", crazy_update_chp_count=" + crazy_update_chp_count +
                    '}';
        }
    }
}
