/*
 * Parses the list of purchasable products from "product_list" in the data object, creating one
 * Product per entry via parseProduct.
 */
package com.tencent.wecomic.comic.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListResponse extends ServerResponse {
    public static class Product implements Serializable {
        private static final long serialVersionUID = 294317640202L;

        public String productId;
        public String price;
        public String currency;
        public String country;
        public long microPrice;
        public int coins;
        public int type;

        /**
         * productId starts as "", so a Product made without parsing never has a null id.
         */
        public Product() {
            productId = "";
        }
    }

    public ArrayList<Product> products;

    /**
     * All seven keys are required. "id" fills productId, and price is kept as the server's string,
     * while "microprice" is read as a long.
     */
    static Product parseProduct(JSONObject obj) throws JSONException {
        Product ret = new Product();
        ret.productId = obj.getString("id");
        ret.price = obj.getString("price");
        ret.currency = obj.getString("currency");
        ret.country = obj.getString("country");
        ret.microPrice = obj.getLong("microprice");
        ret.coins = obj.getInt("coins");
        ret.type = obj.getInt("type");
        return ret;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        // has_next_page defaults to 0 when absent and has no effect on the product list.
        int hasNextInt = obj.optInt("has_next_page",0);

        JSONArray arr = obj.getJSONArray("product_list");
        int cnt = arr.length();
        products = new ArrayList<Product>(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject oneProductJson = arr.getJSONObject(i);
            Product product = parseProduct(oneProductJson);
            products.add(product);
        }
    }
}
