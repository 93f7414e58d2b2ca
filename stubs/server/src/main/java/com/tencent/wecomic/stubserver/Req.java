package com.tencent.wecomic.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's backend: one decoded request. Parameters come from the
 * query string, the decrypted JSON body, multipart text parts and the path, where a known name
 * is followed by its value ("comic_id/5"); other path words ("hottest", "webp") are flags.
 */
final class Req {

    private static final Set<String> PATH_KEYS = new HashSet<>(Arrays.asList(
            "comic_id", "chapter_id", "comment_id", "page", "module_id", "activity_id"));

    final Map<String, String> headers;
    final JSONObject p;
    final List<String> flags = new ArrayList<>();
    final Store store;
    byte[] file;
    long prevSeen;

    Req(Store store, Map<String, String> headers, JSONObject params, List<String> rest) {
        this.store = store;
        this.headers = headers;
        this.p = params;
        for (int i = 0; i < rest.size(); i++) {
            if (PATH_KEYS.contains(rest.get(i)) && i + 1 < rest.size()) {
                p.put(rest.get(i), rest.get(++i));
            } else {
                flags.add(rest.get(i));
            }
        }
    }

    String h(String name) {
        return headers.get(name);
    }

    Store.User me(boolean loginRequired) {
        return store.user(h("Access-Token"), h("Device-Id"), loginRequired);
    }

    Store.Device device() {
        return store.device(h("Device-Id"));
    }

    boolean has(String k) {
        Object v = p.opt(k);
        return v != null && v != JSONObject.NULL && !String.valueOf(v).isEmpty();
    }

    String s(String k) {
        Object v = p.opt(k);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
    }

    /** A required number. */
    long l(String k) {
        try {
            return Long.parseLong(s(k));
        } catch (NumberFormatException e) {
            throw new Store.Fail(Store.BAD_PARAM, "Missing or invalid parameter: " + k);
        }
    }

    int i(String k, int def) {
        return has(k) ? (int) l(k) : def;
    }

    /** A list of ids sent as a JSON array, its text ("[1,2]") or a comma list ("1,2"). */
    List<Long> ids(String k) {
        List<Long> list = new ArrayList<>();
        Object v = p.opt(k);
        if (v instanceof JSONArray) {
            return Store.longs((JSONArray) v);
        }
        for (String part : s(k).split("[^0-9]+")) {
            if (!part.isEmpty()) {
                list.add(Long.parseLong(part));
            }
        }
        return list;
    }
}
