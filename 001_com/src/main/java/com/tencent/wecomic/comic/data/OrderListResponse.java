/*
 * Parses a page of orders. parseData reads has_next_page and the order_list array, and parseOrder
 * maps each element to an OrderItem in the server's order.
 */
package com.tencent.wecomic.comic.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListResponse extends ServerResponse {
    public ArrayList<OrderItem> orders;
    public boolean hasNextPage;

    /**
     * Every key except consume_desc is required, including order_num, comic_id, chapter_id and
     * chapter_title. A record missing any of them makes the whole page fail.
     */
    static OrderItem parseOrder(JSONObject object) throws JSONException {
        OrderItem order = new OrderItem();
        object.getString("order_num");
        object.getLong("comic_id");
        order.comicTitle = object.getString("comic_title");
        object.getLong("chapter_id");
        order.seqNo = object.getInt("seq_no");
        object.getString("chapter_title");
        order.createTime = object.getLong("create_time");
        order.costCount = object.getInt("cost_count");
        order.chapterCount = object.getInt("chapter_count");
        order.type = object.getInt("type");
        // consume_desc is optional and becomes an empty string when absent.
        order.consumeDesc = object.optString("consume_desc");
        return order;
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        JSONArray orderList = data.getJSONArray("order_list");
        // Only 1 means another page; a missing flag falls back to 0.
        hasNextPage = data.optInt("has_next_page", 0) == 1;
        int orderCount = orderList.length();
        orders = new ArrayList<>(orderCount);
        for (int i = 0; i < orderCount; i++) {
            JSONObject item = orderList.getJSONObject(i);
            OrderItem orderItem = parseOrder(item);
            orders.add(orderItem);
        }
    }

    public static class OrderItem implements Serializable {
        /**
         * Comic title extracted from the order.
         */
        public String comicTitle;
        public int seqNo;
        /**
         * Create time of the order.
         */
        public long createTime;
        /**
         * Cost count of the order.
         */
        public int costCount;
        /**
         * Count of chapters by the order.
         */
        public int chapterCount;
        /**
         * Raw order type code from the server, not interpreted here.
         */
        public int type;
        public String consumeDesc;

        private static final long serialVersionUID = 9465341682L;
    }
}
