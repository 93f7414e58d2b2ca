/*
 * Answers the app's endpoints from an in-memory Store: the constructor fills routes with one
 * Handler per path, grouped by screen, and each handler reads a Req and returns a JSONObject or
 * JSONArray built with o, arr and page. Catalogue and fixed lists come from the store's app
 * configuration, while users, comics, comments, messages and counters live in the Store and are
 * changed in place, so favourites, likes, module shifts and history carry across requests.
 * Refusals are thrown as Store.Fail with one of the Store's codes. Every image, page and upload
 * link starts with base, which is read at each request.
 */
package com.tencent.wecomic.stubserver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tencent.wecomic.stubserver.Store.Chapter;
import com.tencent.wecomic.stubserver.Store.Comic;
import com.tencent.wecomic.stubserver.Store.Comment;
import com.tencent.wecomic.stubserver.Store.Fail;
import com.tencent.wecomic.stubserver.Store.Message;
import com.tencent.wecomic.stubserver.Store.User;

/**
 * Part of the stand-in for the app's backend: its endpoints, each answering from the store with
 * the field names the app's parsers read. Keys are paths without leading slashes; what follows a
 * key in the path is read by Req as parameters.
 */
final class Api {

    /**
     * One endpoint: takes the parsed request and returns the JSON value to answer with, or throws,
     * as with Store.Fail for a refused request.
     */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /**
     * Pixel size reported for every page picture in pictureList, whatever the picture.
     */
    static final int PAGE_W = 360, PAGE_H = 480;
    /**
     * Country codes the EU verify route treats as EU; each is two letters and they are separated
     * by spaces, so a contains() test on a two-letter string matches only a whole code.
     */
    private static final String EU = "AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE";

    /**
     * Path to handler, filled once by the constructor; a later on() with the same path would
     * replace the earlier handler.
     */
    final Map<String, Handler> routes = new HashMap<>();
    /**
     * Pictures stored by uploadPicture under their cleaned file name; a second upload with the
     * same name replaces the first.
     */
    final Map<String, byte[]> uploads = new HashMap<>();
    private final Store st;
    /**
     * The store's configuration: tags, ranks, modules, activities, products, popups and other
     * fixed lists the routes read.
     */
    private final JSONObject app;
    /**
     * When the Api was built, in Store.now() units, which the routes treat as seconds (they add
     * 86400 per day); start-up screens and activities are dated from it.
     */
    private final long started = Store.now();
    /**
     * Prefix of every link in the answers; empty by default and read at each request, so a change
     * applies to later answers.
     */
    String base = "";

    /**
     * Registers every route; the group methods only call on(), so their order matters only if two
     * groups shared a path.
     */
    Api(Store store) {
        st = store;
        app = store.app;
        startup();
        discovery();
        detailAndReading();
        comments();
        library();
        coins();
        points();
        account();
        settings();
    }

    private void on(String path, Handler h) {
        routes.put(path, h);
    }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        // kv alternates keys and values, so it needs an even length with a String at each even
        // index; a List value becomes a JSONArray, and with org.json a null value leaves its key
        // out.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.put((String) kv[i], v instanceof List ? new JSONArray((List<?>) v) : v);
        }
        return o;
    }

    static <T> JSONArray arr(List<T> items, Function<T, Object> f) {
        JSONArray a = new JSONArray();
        for (T t : items) {
            a.put(f.apply(t));
        }
        return a;
    }

    /** One page of items under key, with has_next_page (1 = more, 0 = last) and the page numbers. */
    static <T> JSONObject page(List<T> items, int page, int size, String key, Function<T, Object> f) {
        // Pages count from 1 and page 0 or less acts as page 1. With 25 items and size 10, page 3
        // gives from 20, items 20 to 24 and has_next_page 0 (30 is not below 25); page 4 starts
        // past the end and gives an empty list. count is the total, not the slice.
        int from = Math.max(page - 1, 0) * size;
        List<T> slice = from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
        return o(key, arr(slice, f), "has_next_page", from + size < items.size() ? 1 : 0, "page", page,
                "page_size", size, "count", items.size());
    }

    private int size() {
        // Page size of most paged lists, from configuration; some routes pass their own size
        // instead.
        return app.getInt("page_size");
    }

    // ---- views of the data -------------------------------------------------------------------

    String img(String path) {
        // Image links are base plus img/ plus a relative path, so img("") is the cdn_base_url that
        // relative picture and cover paths are joined to.
        return base + "img/" + path;
    }

    String avatar(User u) {
        // A user without a stored avatar gets a generated path keyed by user id.
        return u.avatar.isEmpty() ? img("a/" + u.id + ".png") : u.avatar;
    }

    int commentCount(long comicId) {
        // Counts only top-level comments (parentId 0) of the comic; replies are left out, unlike
        // chapterComments.
        int n = 0;
        for (Comment c : st.comments.values()) {
            n += c.comicId == comicId && c.parentId == 0 ? 1 : 0;
        }
        return n;
    }

    /** Every field any of the app's comic parsers reads (org.json and fastjson names alike). */
    JSONObject comic(Comic c) {
        // The last chapter supplies lated_chapter_id and modify_time, so every comic needs at
        // least one chapter for this view.
        Chapter last = c.chapters.get(c.chapters.size() - 1);
        // Over all chapters: maxPrice is the dearest chapter, paid counts priced chapters, total
        // sums prices. chp_single_price applies the discount to maxPrice with integer division, so
        // 55 coins at 15 off give 55*85/100 = 46.
        int maxPrice = 0, paid = 0, total = 0;
        for (Chapter ch : c.chapters) {
            maxPrice = Math.max(maxPrice, ch.price);
            paid += ch.price > 0 ? 1 : 0;
            total += ch.price;
        }
        JSONArray tags = new JSONArray();
        for (long t : c.tags) {
            tags.put(o("tag_id", t, "name", tagName(t)));
        }
        // Every cover field points at one of three images, h, s or v, under img/c/{id}/.
        // chp_single_point is taken from the chapter at position c.latest() in the list, counting
        // from 1, and overt type 4 also reports two crazy-update chapters.
        String id = "c/" + c.id;
        return o("comic_id", c.id, "language_id", 1, "title", c.title, "artist_name", c.artists,
                "brief_intrd", c.brief, "short_desc", c.brief, "tag", tags, "update", c.update,
                "finish_state", c.finish, "state", 1, "cover_h_url", img(id + "/h.png"),
                "cover_h_thumb_url", img(id + "/h.png"), "cover_s_url", img(id + "/s.png"),
                "cover_v_url", img(id + "/v.png"), "cover_h_url_jpg", img(id + "/h.png"),
                "cover_s_url_jpg", img(id + "/s.png"), "cover_newh_url_webp", img(id + "/h.png"),
                "cover_reco_color", String.format("#%06X", Png.colorOf(c.id)), "lated_seqno", c.latest(),
                "lated_chapter_id", last.id, "first_chapter_id", c.chapters.get(0).id, "total_seqno", c.latest(),
                "pgv_count", c.pgv, "good_count", c.good, "coll_count", c.coll, "comment_count", commentCount(c.id),
                "single_price", maxPrice, "chp_single_price", maxPrice * (100 - c.discount) / 100,
                "original_chp_single_price", maxPrice, "chp_single_point", c.chapters.get(c.latest() - 1).point,
                "total_chp_single_price", total, "only_coin_chp_count", paid, "fast_pass_chp_count", 0,
                "discount", c.discount, "overt_info", o("overt_type", c.overt, "discount", c.discount,
                        "crazy_update_chp_count", c.overt == 4 ? 2 : 0),
                "limited_activity_list", new JSONArray(), "share_url", base + "h5/comic/" + c.id + ".html",
                "create_time", Store.day(c.created), "upload_time", c.created, "modify_time", last.publish,
                "approve_time", c.created, "now_time", Store.now());
    }

    JSONArray comics(List<Comic> list) {
        return arr(list, this::comic);
    }

    String tagName(long tagId) {
        // Linear search of the configured tags by id; an unknown id gives an empty name rather
        // than failing.
        JSONArray tags = app.getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getJSONObject(i).getLong("id") == tagId) {
                return tags.getJSONObject(i).getString("name");
            }
        }
        return "";
    }

    /** A chapter; its cover is relative to the cdn_base_url that comes with it. */
    JSONObject chapter(Chapter ch) {
        // vip_state and allow_ad_buy_state are 2 for a priced chapter and 1 for a free one;
        // allow_point_buy_state is 2 when the chapter has a point price. pic_size counts 2048
        // bytes per page, the figure pictureList also reports as total_size.
        return o("chapter_id", ch.id, "comic_id", ch.comicId, "vip_state", ch.price > 0 ? 2 : 1, "title", ch.title,
                "seq_no", ch.seq, "pic_size", ch.pages * 2048, "pic_count", ch.pages,
                "cover", "cc/" + ch.comicId + "/" + ch.id + ".png", "good_count", ch.good,
                "comment_count", chapterComments(ch.id), "allow_point_buy_state", ch.point > 0 ? 2 : 1,
                "allow_ad_buy_state", ch.price > 0 ? 2 : 1, "publish_date", Store.day(ch.publish),
                "publish_time", ch.publish, "allow_download_state", 2, "chp_price", ch.price,
                "chp_point", ch.point, "fast_pass_state", 1);
    }

    int chapterComments(long chapterId) {
        // Counts every comment on the chapter, replies included.
        int n = 0;
        for (Comment c : st.comments.values()) {
            n += c.chapterId == chapterId ? 1 : 0;
        }
        return n;
    }

    JSONObject user(User u) {
        // The profile counts as complete (perfect_profile_state 2) only with a nickname, a
        // birthday and a gender above 0; password_state is 1 with no password and 2 with one; a
        // user without e-mail gets the username user{id}.
        boolean complete = !u.nickname.isEmpty() && !u.birthday.isEmpty() && u.gender > 0;
        return o("user_id", u.id, "username", u.email.isEmpty() ? "user" + u.id : u.email, "nickname", u.nickname,
                "avatar", avatar(u), "birthday", u.birthday, "gender", u.gender, "auth_type", u.authType,
                "password_state", u.password.isEmpty() ? 1 : 2, "perfect_profile_state", complete ? 2 : 1,
                "openid", u.openid, "email", u.email, "original_country_id", 0, "avatar_frame", "",
                "avatar_frame_expire", 0);
    }

    JSONObject author(long userId) {
        // Renders a comment's or tipper's author; a user id not in the store still yields an
        // entry, named Guest with the generated avatar path.
        User u = st.users.get(userId);
        return o("user_id", userId, "nickname", u == null ? "Guest" : u.nickname,
                "avatar", u == null ? img("a/" + userId + ".png") : avatar(u), "avatar_frame", "");
    }

    List<Comment> replies(Comment root) {
        // Scans every comment for those whose parent is root and orders them oldest first; the
        // reply route always stores a reply under the root.
        List<Comment> list = new ArrayList<>();
        for (Comment c : st.comments.values()) {
            if (c.parentId == root.id) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong(c -> c.time));
        return list;
    }

    JSONObject comment(Comment c) {
        // A comic-level comment has no stored chapter, so its seq_no is 0.
        Chapter ch = st.chapters.get(c.chapterId);
        JSONObject o = o("comment_id", c.id, "user", author(c.userId), "content", c.content, "create_time", c.time,
                "comic_id", c.comicId, "chapter_id", c.chapterId, "seq_no", ch == null ? 0 : ch.seq,
                "good_count", c.good);
        // A nonzero parentId marks a reply: it reports its parent, no replies of its own and the
        // nickname of the user it answers, empty if that user is gone.
        if (c.parentId != 0) {
            User to = st.users.get(c.replyToUserId);
            return o.put("parent_id", c.parentId).put("reply_count", 0)
                    .put("reply_user_nickname", to == null ? "" : to.nickname);
        }
        // A top-level comment carries its reply count and its two newest replies, older of the two
        // first: with five replies the slice is 3 to 5. Each is rendered as a reply, so the
        // recursion stops there.
        List<Comment> replies = replies(c);
        return o.put("reply_count", replies.size())
                .put("last_replies", arr(replies.subList(Math.max(0, replies.size() - 2), replies.size()), this::comment));
    }

    /** The history list shape (ReadHistoryResponse) over the given comics. */
    JSONObject historyPage(User u, List<Long> comicIds, int page, int size) {
        // Each id must name a stored comic; they are rendered in the order given, which the
        // callers sort beforehand.
        List<Comic> list = new ArrayList<>();
        for (long id : comicIds) {
            list.add(st.comics.get(id));
        }
        JSONObject o = page(list, page, size, "comic_list", this::comic);
        JSONArray hist = new JSONArray(), updated = new JSONArray();
        // The history and updated lists cover every comic given, not only the requested page.
        for (Comic c : list) {
            long[] h = u.history.get(c.id);
            if (h != null) {
                hist.put(o("comic_id", c.id, "chapter_id", h[0], "chapter_seqno", h[1], "read_time", h[2]));
            }
            // A comic is flagged only when its latest chapter is past the one last recorded as
            // seen; with nothing recorded the default equals latest(), so it is not flagged.
            if (c.latest() > u.seen.getOrDefault(c.id, c.latest())) {
                updated.put(o("comic_id", c.id));
            }
        }
        return o.put("read_history_list", hist).put("updated_list", updated);
    }

    /** Comics sharing the most tags with c, then the most read. */
    List<Comic> similar(Comic c, int max) {
        // With c tagged {1,2}, a comic tagged {1,2} with pgv 10 comes before one tagged {2,3} with
        // pgv 900, since shared tags count before reads; c itself is left out.
        List<Comic> list = new ArrayList<>();
        for (Comic x : st.comics.values()) {
            if (x.id != c.id) {
                list.add(x);
            }
        }
        list.sort(Comparator.comparingInt((Comic x) -> -shared(c, x)).thenComparingInt(x -> -x.pgv));
        return list.subList(0, Math.min(max, list.size()));
    }

    private static int shared(Comic a, Comic b) {
        // Counts the tags of a that b also carries.
        int n = 0;
        for (long t : a.tags) {
            n += b.tags.contains(t) ? 1 : 0;
        }
        return n;
    }

    List<Comic> sorted(Comparator<Comic> order) {
        // Returns a fresh list, so callers may filter or cut it without touching the store.
        List<Comic> list = new ArrayList<>(st.comics.values());
        list.sort(order);
        return list;
    }

    /**
     * Most read first, by negating pgv.
     */
    static final Comparator<Comic> BY_PGV = Comparator.comparingInt(c -> -c.pgv);

    /** Comics of one ranking, as its sort rule orders them. */
    List<Comic> rank(JSONObject rank) {
        // sort picks the order: good by likes, new by creation time, tips by tip total then reads,
        // anything else by reads, all descending. gender 0 or absent keeps every comic; any other
        // value keeps only comics of that gender, filtered after sorting.
        String sort = rank.getString("sort");
        int gender = rank.optInt("gender");
        List<Comic> list = sorted(sort.equals("good") ? Comparator.comparingInt(c -> -c.good)
                : sort.equals("new") ? Comparator.comparingLong(c -> -c.created)
                : sort.equals("tips") ? Comparator.comparingLong((Comic c) -> -st.tipTotal(c.id)).thenComparing(BY_PGV)
                : BY_PGV);
        list.removeIf(c -> gender != 0 && c.gender != gender);
        return list;
    }

    JSONObject rankById(long typeId) {
        // An unknown type id fails with BAD_PARAM; getBaseInfo asks for type 7, so the
        // configuration needs a ranking with that id.
        JSONArray ranks = app.getJSONArray("ranks");
        for (int i = 0; i < ranks.length(); i++) {
            if (ranks.getJSONObject(i).getLong("type_id") == typeId) {
                return ranks.getJSONObject(i);
            }
        }
        throw new Fail(Store.BAD_PARAM, "Unknown ranking");
    }

    JSONObject item(String link, String title, String sub, String image, List<Long> tags, int op, String type, long id) {
        // One feed entry: link, view (tags, titles, image, badge) and report ids. Tag ids go out
        // as strings here, where comic() sends numbers; operation_info's des starts empty and
        // comicItem fills it.
        JSONArray t = new JSONArray();
        for (long tag : tags) {
            t.put(o("tag_id", String.valueOf(tag), "name", tagName(tag)));
        }
        return o("link_url", link, "view", o("tags", t, "title", title, "sub_title", sub, "image_url", image,
                "operation_info", o("type", op, "des", "")), "report", o("item_type", type, "item_id", id));
    }

    JSONObject comicItem(Comic c, String cover) {
        // cover picks the image letter (h, s or v) the module style needs.
        JSONObject it = item("toonapp://page/comic/detail?id=" + c.id, c.title, c.brief,
                img("c/" + c.id + "/" + cover + ".png"), c.tags, c.overt, "comic", c.id);
        // the badge's value: the discount (type 2) or the count of chapters of a crazy update (type 4)
        it.getJSONObject("view").getJSONObject("operation_info")
                .put("des", c.overt == 2 ? c.discount + "%" : c.overt == 4 ? "2" : "");
        return it;
    }

    List<Comic> moduleComics(JSONObject m) {
        // A module without a comics array gives an empty list; ids are looked up directly, so each
        // must name a stored comic.
        List<Comic> list = new ArrayList<>();
        JSONArray ids = m.optJSONArray("comics");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(st.comics.get(ids.getLong(i)));
        }
        return list;
    }

    JSONObject module(JSONObject m, int position) {
        long id = m.getLong("id");
        int style = m.getInt("style");
        // Styles 1, 6 and 10 take the h cover, 4 and 11 the s cover, any other style the v cover.
        String cover = style == 1 || style == 6 || style == 10 ? "h" : style == 4 || style == 11 ? "s" : "v";
        JSONArray data = new JSONArray();
        List<Comic> comics = moduleComics(m);
        // Once refreshModule has run for this module, its slots show a window of all comics by
        // reads instead of the configured list, keeping the same count: with 4 slots, 10 comics
        // and shift 2 the indexes are 8, 9, 0 and 1, wrapping round.
        int shift = st.moduleShift.getOrDefault(id, 0);
        if (shift > 0) {
            List<Comic> all = sorted(BY_PGV);
            comics = new ArrayList<>();
            for (int i = 0; i < moduleComics(m).size(); i++) {
                comics.add(all.get((shift * moduleComics(m).size() + i) % all.size()));
            }
        }
        for (Comic c : comics) {
            data.put(comicItem(c, cover));
        }
        // Each link is a [title, url] pair; its image and report id come from its position in the
        // array.
        JSONArray links = m.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            String title = links.getJSONArray(i).getString(0);
            data.put(item(links.getJSONArray(i).getString(1), title, "", img("b/tab" + i + ".png"), new ArrayList<>(),
                    0, "page", i));
        }
        JSONArray ranks = m.optJSONArray("ranks");
        // Each listed ranking becomes an entry opening the rank page at tab_key i+1, its 1-based
        // place in this module, with the ranking's top three comics as children.
        for (int i = 0; ranks != null && i < ranks.length(); i++) {
            JSONObject rank = rankById(ranks.getLong(i));
            JSONObject it = item("toonapp://page/rank?params=" + enc("{\"tab_key\":" + (i + 1) + "}"),
                    rank.getString("rank_name"), "", img("b/rank" + rank.getLong("type_id") + ".png"),
                    new ArrayList<>(), 0, "rank", rank.getLong("type_id"));
            List<Comic> top = rank(rank);
            JSONArray children = new JSONArray();
            for (Comic c : top.subList(0, Math.min(3, top.size()))) {
                children.put(comicItem(c, "v"));
            }
            data.put(it.put("children", children));
        }
        String title = m.getString("title");
        String button = "", buttonTitle = "", link = "", seeAllPage = "", seeAllMod = "";
        // see_all wins when both flags are set; a module with neither gets empty button and link
        // fields.
        if (m.optBoolean("see_all")) {
            button = "see_all";
            buttonTitle = "See all";
            // the page name and mod id that the "see all" page reports under
            seeAllPage = "ModuleComicList" + id;
            seeAllMod = String.valueOf(30000 + id);
            link = "toonapp://page/module/comic/list?module_id=" + id + "&module_title=" + enc(title)
                    + "&module_pos=" + position + "&see_all_page_name=" + seeAllPage + "&see_all_mod_id=" + seeAllMod;
        } else if (m.optBoolean("refresh")) {
            button = "refresh";
            buttonTitle = "Refresh";
            // The refresh link is an app event whose params carry the endpoint to call and the
            // module id.
            link = "wecomics://event/module/refresh?params="
                    + enc(o("url", "api/v1.6.0/HomePage/refreshModule", "module_id", id).toString());
        }
        // mod_id is 10000 plus the module id, as see_all_mod_id is 30000 plus it: module 5 reports
        // mod 10005 and see-all mod 30005.
        return o("module_id", id, "position", position, "mod_id", String.valueOf(10000 + id), "title", title,
                "style_type", style, "button_id", button, "button_title", buttonTitle, "link_url", link,
                "see_all_mod_id", seeAllMod, "see_all_page_id", seeAllPage, "data_list", data);
    }

    static String enc(String s) {
        // Form-encodes with UTF-8, so spaces become +; UTF-8 is always supported, so the catch
        // only meets the checked exception.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject activity(JSONObject a) {
        // Every activity runs from a day before the Api was built to 59 days after it; name and
        // title stand in for each other when one is missing.
        long start = started - 86400L;
        return o("activity_id", a.optLong("activity_id"), "activity_type", a.optInt("activity_type", 1),
                "name", a.optString("name", a.optString("title")), "title", a.optString("title", a.optString("name")),
                "url", base + "h5/" + a.optString("path") + ".html", "start_time", start,
                "end_time", start + 60 * 86400L, "pre_login_required", a.optInt("pre_login_required", 1),
                "supported_app_version", "1.0.0");
    }

    JSONObject activityById(long id) {
        JSONArray list = app.getJSONArray("activities");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("activity_id") == id) {
                return activity(list.getJSONObject(i));
            }
        }
        throw new Fail(Store.BAD_PARAM, "Activity not found");
    }

    List<Message> inbox(User u, int fromType) {
        // Guests get no messages; others get messages of the given from type addressed to them or
        // to everyone (userId 0), newest first.
        List<Message> list = new ArrayList<>();
        for (Message m : st.messages) {
            if (!u.guest && m.fromType == fromType && (m.userId == 0 || m.userId == u.id)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong(m -> -m.time));
        return list;
    }

    JSONObject message(Message m, User me) {
        JSONObject f = m.fields;
        String when = Store.day(m.time);
        // read_state is 2 once the viewer is in readBy, else 1.
        int read = m.readBy.contains(me.id) ? 2 : 1;
        // From type 3 is a comment notice as notify() stores it: its sender and comic ids must
        // name stored entries, and reply_message_id is -1 when none was stored.
        if (m.fromType == 3) {
            User sender = st.users.get(f.getLong("sender"));
            Comic c = st.comics.get(f.getLong("comic"));
            return o("message_id", m.id, "from_type", 3, "link_uri", f.getString("link_uri"),
                    "reply_message_id", f.optLong("reply_id", -1), "reply_comic_title", c.title,
                    "sender_name", sender.nickname, "sender_avatar", avatar(sender), "sender_avatar_frame", "",
                    "qimei", "", "title", c.title, "content", f.getString("content"),
                    "reply_message_text", f.getString("reply_text"), "send_time_text", when, "read_state", read);
        }
        // Any other type is rendered as from type 1; a link_uri under h5/ is made absolute with
        // base, and link type 4 embeds the activity it names, failing if that activity is not
        // configured.
        JSONObject o = o("message_id", m.id, "from_type", 1, "title", f.getString("title"), "type", f.getInt("type"),
                "content", f.optString("content"), "img_url", img("b/" + f.optString("img", "msg") + ".png"),
                "content_img_url", new JSONArray(), "send_time_text", when, "link_type", f.getInt("link_type"),
                "link_uri", f.getString("link_uri").startsWith("h5/") ? base + f.getString("link_uri") : f.getString("link_uri"),
                "read_state", read);
        if (f.getInt("link_type") == 4) {
            o.put("activity", activityById(f.getLong("activity")));
        }
        return o;
    }

    JSONObject loginResult(User u, int first, Req r) {
        // first becomes is_first_login: callers pass 2 for a newly made account and 1 otherwise.
        // The device remembers the auth type for getUserAuthTypeLastQimei.
        r.device().lastAuthType = u.authType;
        return o("access_token", st.issueToken(u), "is_first_login", first, "recover_token", "", "user", user(u));
    }

    private void refuseDeleted(User u) {
        // A deleted account is refused with its recover token in the failure, which the recover
        // route accepts to restore it.
        if (u.deleted) {
            throw new Fail(Store.DELETED, "This account was deleted; it can be recovered",
                    o("recover_token", u.recoverToken));
        }
    }

    static boolean olderVersion(String have, String latest) {
        // Compares dotted versions part by part as numbers, missing parts and a missing version
        // counting as 0: 1.2 against 1.10 is older (2 < 10), while 1.2.0 against 1.2 is not.
        String[] a = (have == null ? "0" : have).split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String part) {
        // Keeps the digits before the first non-digit: 3-beta gives 3, and a part starting with a
        // letter gives 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static JSONObject ok() {
        // Empty object, the answer of routes with nothing to return.
        return new JSONObject();
    }

    // ---- start-up, identity, config ----------------------------------------------------------

    private void startup() {
        on("v1/User/guest", r -> user(r.me(false)));
        on("v1/User/getUserInfo", r -> user(r.me(true)));
        on("v1/version/checkUpdate", r -> {
            // The Version header is compared with latest_version; update_state 2 offers an update,
            // and force_state is always 1.
            String latest = app.getString("latest_version");
            boolean update = olderVersion(r.h("Version"), latest);
            return o("update_state", update ? 2 : 1, "force_state", 1, "title", update ? "New version " + latest : "",
                    "content", update ? "Version " + latest + " is available." : "");
        });
        on("v2/Reddot/getList", r -> {
            // unread_count sums unread messages of from types 1 and 3; checkin_count is the number
            // of configured activities flagged checkin.
            User u = r.me(false);
            int unread = 0;
            for (int type : new int[]{1, 3}) {
                for (Message m : inbox(u, type)) {
                    unread += m.readBy.contains(u.id) ? 0 : 1;
                }
            }
            int checkins = 0;
            JSONArray acts = app.getJSONArray("activities");
            for (int i = 0; i < acts.length(); i++) {
                checkins += acts.getJSONObject(i).optBoolean("checkin") ? 1 : 0;
            }
            return o("unread_count", unread, "checkin_count", checkins, "aisee_unread_count", u.aiseeUnread);
        });
        on("v3/bind/fcm/token", r -> log("fcm token " + r.s("register_token") + " " + r.s("platform")));
        on("api/v1.2.9/FloatingWindow/getData", r -> {
            // With no floating_window configured the answer is an empty object.
            JSONObject f = app.optJSONObject("floating_window");
            return f == null ? ok() : o("floating_window", o("icon", img("b/" + f.getString("image") + ".png"),
                    "link_type", f.getInt("link_type"), "link_url", f.getString("link_url")));
        });
        // The new-user privilege ends new_user_days after the account was made: created at t with
        // 7 days gives t + 604800.
        on("api/v1.2.9/newUserReadPrivilege/getExpireTime", r -> o("expire_at_time",
                r.me(false).created + app.getInt("new_user_days") * 86400L, "now_time", Store.now()));
        on("api/v1.6.0/Startup/getStartup", r -> {
            JSONArray list = new JSONArray(), src = app.getJSONArray("startups");
            for (int i = 0; i < src.length(); i++) {
                JSONObject s = src.getJSONObject(i);
                // A start-up screen is listed only within its days after the Api was built: with
                // days 3 it drops out 259200 seconds after start, the time its expired_time
                // reports.
                long expires = started + s.getInt("days") * 86400L;
                if (expires > Store.now()) {
                    list.put(o("startup_id", s.getLong("startup_id"), "title", s.getString("title"),
                            "cover", img("b/" + s.getString("image") + ".png"), "link_type", s.getInt("link_type"),
                            "link_uri", s.getString("link_uri"), "expired_time", expires,
                            "supported_app_version", "1.0.0", "pre_login_required", s.optInt("pre_login_required", 1),
                            "target_id", s.optLong("target_id"), "create_time", started, "modify_time", started,
                            "start_time", started));
                }
            }
            return o("language_id", 1, "startup_list", list);
        });
        on("v3/popup/index", r -> {
            JSONArray list = new JSONArray(), src = app.getJSONArray("popups");
            for (int i = 0; i < src.length(); i++) {
                JSONObject p = src.getJSONObject(i);
                list.put(o("id", p.getLong("id"), "pic", img("b/" + p.getString("image") + ".png"),
                        "link", p.getString("link"), "popup_type", p.getInt("popup_type"),
                        "popup_position", p.getInt("popup_position"), "popup_priority", p.getInt("popup_priority"),
                        "width", p.getInt("width"), "height", p.getInt("height"), "read_minshort_time", 180,
                        "popup_times_setting", p.getInt("popup_times_setting")));
            }
            return list;
        });
        on("api/v1.2.9/user/deepink", r -> log("deep link " + r.s("deeplink")));
        on("api/v1.4.0/ImageSwitch/report", r -> {
            // Stores the two values joined by @ on the device.
            r.device().resolution = r.s("resolution") + "@" + r.s("dpi");
            return ok();
        });
        on("v2/Config/getList", r -> app.getJSONObject("config"));
        on("v1/EuropeanUnion/verify", r -> {
            // The country is the store's clientCountry when set, else the part of Accept-Language
            // after an underscore, upper-cased: en_de gives DE. Only EU devices without committed
            // consent get need_verify_state 2; the commit route below sets that consent.
            String lang = r.h("Accept-Language") == null ? "" : r.h("Accept-Language");
            String country = !st.clientCountry.isEmpty() ? st.clientCountry
                    : lang.contains("_") ? lang.substring(lang.indexOf('_') + 1).toUpperCase(Locale.US) : "";
            boolean eu = country.length() == 2 && EU.contains(country);
            return o("need_verify_state", eu && !r.device().euConsent ? 2 : 1);
        });
        on("api/v1.7.0/EuropeanUnion/verify/commit", r -> {
            r.device().euConsent = true;
            return ok();
        });
        // A user counts as lost (is_loss 1) when there was a previous visit and it was more than
        // 30 days ago.
        on("v3/User/loss", r -> o("is_loss", r.prevSeen > 0 && Store.now() - r.prevSeen > 30 * 86400L ? 1 : 0));
        on("api/v1.8.0/AbTest/getAbTestInfo", r -> {
            // A missing Device-Id header hashes as the text null. The same device id always yields
            // the same hash, so a device keeps its test marks and its group, group-1 or group-2,
            // across calls.
            int hash = Math.abs(String.valueOf(r.h("Device-Id")).hashCode());
            JSONArray scenes = new JSONArray(), src = app.getJSONArray("scenes");
            for (int i = 0; i < src.length(); i++) {
                JSONArray marks = src.getJSONObject(i).getJSONArray("marks");
                scenes.put(o("scene_id", src.getJSONObject(i).getString("scene_id"),
                        "test_mark", marks.getString(hash % marks.length())));
            }
            return o("we_group_id", "group-" + (hash % 2 + 1), "scene_list", scenes);
        });
        on("v1/Report/add", r -> log("report api " + r.s("api_success") + "/" + r.s("api_totals")));
        on("v1/UserSwitch/getSwitchList", r -> {
            int state = r.me(false).notification;
            return o("switch_list", o("notification_state", state), "notification_state", state);
        });
        on("v1/UserSwitch/edit", r -> {
            // Only 1 and 2 are accepted.
            int state = r.i("notification_state", 0);
            if (state != 1 && state != 2) {
                throw new Fail(Store.BAD_PARAM, "Invalid notification_state");
            }
            r.me(false).notification = state;
            return ok();
        });
        // onboarding and presets
        on("api/v1.8.0/Comic/saveGuideTagList", r -> {
            // Ranks comics by how many of the chosen tags they carry, ties by reads, and returns
            // the first six, so the store needs at least six comics.
            List<Long> tags = r.ids("tag_ids");
            List<Comic> list = sorted(BY_PGV);
            list.sort(Comparator.comparingInt((Comic c) -> {
                int n = 0;
                for (long t : tags) {
                    n += c.tags.contains(t) ? 1 : 0;
                }
                return -n;
            }).thenComparing(BY_PGV));
            return o("comic_list", comics(list.subList(0, 6)));
        });
        on("api/v1.4.0/Comic/collection/preset", r -> {
            // Takes up to six most-read comics of the gender (0 for any) and answers in the
            // history-list shape as one page of six.
            int gender = r.i("gender", 0);
            List<Long> ids = new ArrayList<>();
            for (Comic c : sorted(BY_PGV)) {
                if ((gender == 0 || c.gender == gender) && ids.size() < 6) {
                    ids.add(c.id);
                }
            }
            return historyPage(r.me(false), ids, 1, 6);
        });
        on("api/v1.8.0/comic/collection/sync", r -> {
            User u = r.me(false);
            // Each id goes through addFavourite, so a repeat does not raise a comic's coll count
            // twice.
            for (long id : r.ids("comic_ids")) {
                addFavourite(u, st.comic(id));
            }
            return ok();
        });
        on("api/v1.4.0/intcptRecommend/comic", r -> {
            // Up to four most-read comics the user has neither favourited nor read.
            User u = r.me(false);
            List<Comic> list = sorted(BY_PGV);
            list.removeIf(c -> u.favs.containsKey(c.id) || u.history.containsKey(c.id));
            return o("list", comics(list.subList(0, Math.min(4, list.size()))), "read_minshort_time", 180);
        });
    }

    private JSONObject log(String what) {
        // Records the text in the store's log and answers with an empty object, so logging routes
        // return {}.
        st.log.add(what);
        return ok();
    }

    void addFavourite(User u, Comic c) {
        // coll rises only when the comic was not yet a favourite (put returns null); a repeat just
        // refreshes the time. Marking the latest chapter as seen keeps the comic off updated_list
        // until a newer chapter appears.
        if (u.favs.put(c.id, Store.now()) == null) {
            c.coll++;
        }
        u.seen.put(c.id, c.latest());
    }

    // ---- discovery ---------------------------------------------------------------------------

    private void discovery() {
        on("api/v1.6.0/HomePage/getHomePageData", r -> {
            JSONArray all = app.getJSONArray("modules"), list = new JSONArray();
            // Four modules per page, positions counted from 1 over the whole list. A
            // last_module_id found in the list overrides the page: with module ids 5 to 10 and
            // last 8, from becomes 4 and the answer holds modules 9 and 10 at positions 5 and 6;
            // an id not found leaves the page-based start.
            int from = Math.max(0, r.i("page", 1) - 1) * 4;
            long last = r.i("last_module_id", 0);
            for (int i = 0; last > 0 && i < all.length(); i++) {
                from = all.getJSONObject(i).getLong("id") == last ? i + 1 : from;
            }
            for (int i = from; i < Math.min(all.length(), from + 4); i++) {
                list.put(module(all.getJSONObject(i), i + 1));
            }
            return o("module_list", list, "language_id", 1);
        });
        // the module refresh link's target (the link is the app's "module/refresh" event)
        on("api/v1.6.0/HomePage/refreshModule", r -> {
            JSONArray all = app.getJSONArray("modules");
            for (int i = 0; i < all.length(); i++) {
                long id = all.getJSONObject(i).getLong("id");
                if (id == r.l("module_id")) {
                    // The shift lives in the store, so each call moves this module's window for
                    // every later render, the home page included.
                    st.moduleShift.merge(id, 1, Integer::sum);
                    return module(all.getJSONObject(i), i + 1);
                }
            }
            throw new Fail(Store.BAD_PARAM, "Unknown module");
        });
        on("v3/HomePage/getSeeAllList", r -> {
            JSONArray all = app.getJSONArray("modules");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getLong("id") == r.l("module_id")) {
                    // The module's own comics come first, then every other comic by reads, each
                    // once, paged with the configured size.
                    List<Comic> list = moduleComics(all.getJSONObject(i));
                    for (Comic c : sorted(BY_PGV)) {
                        if (!list.contains(c)) {
                            list.add(c);
                        }
                    }
                    return page(list, r.i("page", 1), size(), "data_list", this::comic);
                }
            }
            throw new Fail(Store.BAD_PARAM, "Unknown module");
        });
        on("api/v1.2.8/recommend/comic", r -> {
            User u = r.me(false);
            // Comics the user has neither read nor favourited sort first (key 0), then the rest
            // (key 1), each group by reads; pages hold six.
            List<Comic> list = sorted(Comparator.comparingInt((Comic c) -> u.history.containsKey(c.id)
                    || u.favs.containsKey(c.id) ? 1 : 0).thenComparing(BY_PGV));
            return page(list, r.i("page", 1), 6, "data_list", this::comic).put("module_id", 0).put("mod_id", 30)
                    .put("position", 1).put("language_id", 1).put("title", "Recommended").put("type", 1)
                    .put("data_type", 1).put("see_all_page_code", 0).put("see_all_page_id", 0);
        });
        on("api/v1.4.0/tag/getList", r -> {
            JSONArray tags = app.getJSONArray("tags"), list = new JSONArray();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject t = tags.getJSONObject(i);
                JSONArray labels = new JSONArray();
                for (int k = 0; k < t.getJSONArray("labels").length(); k++) {
                    // Each configured label is an [id, name] pair.
                    JSONArray l = t.getJSONArray("labels").getJSONArray(k);
                    labels.put(o("label_id", l.getLong(0), "label_name", l.getString(1)));
                }
                list.put(o("tag_id", t.getLong("id"), "name", t.getString("name"), "label_list", labels));
            }
            return o("tag_list", list);
        });
        on("api/v1.4.0/Tag/comics", r -> {
            // list_type picks the order: getComicList newest first, getColletcionList most
            // collected, getChapterList by latest chapter (ascending when sort is asc), anything
            // else by reads. tag_id or label of 0 or absent leaves that filter off.
            String type = r.s("list_type");
            boolean asc = r.s("sort").equals("asc");
            long tag = r.i("tag_id", 0), label = r.i("label", 0);
            List<Comic> list = sorted(type.equals("getComicList") ? Comparator.comparingLong(c -> -c.created)
                    : type.equals("getColletcionList") ? Comparator.comparingInt(c -> -c.coll)
                    : type.equals("getChapterList") ? Comparator.comparingInt(c -> asc ? c.latest() : -c.latest())
                    : BY_PGV);
            list.removeIf(c -> (tag != 0 && !c.tags.contains(tag)) || (label != 0 && !c.labels.contains(label)));
            return page(list, r.i("page", 1), size(), "comic_list", this::comic);
        });
        on("v2/Comic/getDailyList", r -> {
            // today runs 0 (Sunday) to 6, taken in UTC. A comic sorts by days until its nearest
            // update day, 0 meaning today: on a Wednesday (3) with update days 1 and 5 the
            // distances are 5 and 2, so 2. Comics without update days are dropped after sorting.
            int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) - 1;
            List<Comic> list = sorted(Comparator.comparingInt((Comic c) -> {
                int best = 7;
                for (int d : c.update) {
                    best = Math.min(best, (d - today + 7) % 7);
                }
                return best;
            }).thenComparing(BY_PGV));
            list.removeIf(c -> c.update.isEmpty());
            return page(list, r.i("page", 1), size(), "comic_list", this::comic);
        });
        on("api/v1.8.0/rank/getRankList", r -> {
            JSONArray list = new JSONArray(), ranks = app.getJSONArray("ranks");
            for (int i = 0; i < ranks.length(); i++) {
                JSONObject k = ranks.getJSONObject(i);
                list.put(o("type_id", k.getInt("type_id"), "rank_name", k.getString("rank_name"),
                        "mod_id", k.getLong("mod_id")));
            }
            return o("rank_list", list);
        });
        // the items of one ranking tab (its caller's paging source is not in the app's files)
        on("api/v1.8.0/rank/getComicList", r -> {
            List<Comic> list = rank(rankById(r.l("type_id")));
            JSONObject o = page(list, r.i("page", 1), size(), "comic_list", this::comic);
            // trend_list covers every comic in the ranking, not just the page, and goes out as
            // JSON text rather than an object.
            JSONObject trend = new JSONObject();
            for (Comic c : list) {
                trend.put(String.valueOf(c.id), c.trend);
            }
            return o.put("trend_list", trend.toString()).put("view", o("image_url",
                    img("b/rank" + r.l("type_id") + ".png"), "update_time", Store.day(Store.now())));
        });
        on("v1/Search/getSearchList", r -> {
            JSONArray words = app.getJSONArray("keywords"), list = new JSONArray();
            for (int i = 0; i < words.length(); i++) {
                JSONObject w = words.getJSONObject(i);
                list.put(o("id", w.getLong("id"), "comic_id", w.getLong("comic_id"), "keyword", w.getString("keyword"),
                        "state", 1, "sort", i + 1, "type", w.getInt("type")));
            }
            // The top ten comics by reads go under serach_comic, so the store needs at least ten.
            return o("search_list", list, "pre_input", app.getString("pre_input"),
                    "serach_comic", comics(sorted(BY_PGV).subList(0, 10)));
        });
        on("v1/Search/search", r -> {
            // Case-insensitive match of the keyword in the title, an artist or a tag name; fields
            // are joined with newlines so a keyword cannot match across the end of one field and
            // the start of the next. Results keep the reads order.
            String word = r.s("keyword").toLowerCase(Locale.ROOT);
            if (word.isEmpty()) {
                throw new Fail(Store.BAD_PARAM, "Please enter a keyword");
            }
            List<Comic> list = sorted(BY_PGV);
            list.removeIf(c -> {
                StringBuilder text = new StringBuilder(c.title);
                for (String a : c.artists) {
                    text.append('\n').append(a);
                }
                for (long t : c.tags) {
                    text.append('\n').append(tagName(t));
                }
                return !text.toString().toLowerCase(Locale.ROOT).contains(word);
            });
            return page(list, r.i("page", 1), size(), "comic_list", this::comic);
        });
        on("api/v1.2.8/Search/setComic", r -> {
            // Counts clicks on search results per comic.
            st.searchClicks.merge(st.comic(r.l("comic_id")).id, 1, Integer::sum);
            return ok();
        });
    }

    // ---- comic detail and reading ------------------------------------------------------------

    private void detailAndReading() {
        on("v2/Comic/getDetail", r -> {
            // Chapter covers are relative paths, so cdn_base_url comes with them.
            Comic c = st.comic(r.l("comic_id"));
            return comic(c).put("chapter_list", arr(c.chapters, this::chapter)).put("cdn_base_url", img(""));
        });
        on("v1/UserComicChapter/getUserComicInfo", r -> {
            User u = r.me(false);
            Comic c = st.comic(r.l("comic_id"));
            // collection_state 2 means a favourite; read_history appears only once the comic has
            // been read.
            JSONObject info = o("collection_state", u.favs.containsKey(c.id) ? 2 : 1);
            long[] h = u.history.get(c.id);
            if (h != null) {
                info.put("read_history", o("chapter_id", h[0], "chapter_seqno", h[1]));
            }
            return o("user_comic_info", info);
        });
        on("v1/Pay/android/getChapterBuyList", r -> {
            User u = r.me(false);
            Comic c = st.comic(r.l("comic_id"));
            // Each chapter is bought, temporarily unlocked (expiry still ahead) or neither;
            // all_unlock_state is 2 only if every chapter of the last group is free. Chapters
            // priced 0, 30, 30 with the second bought and the third unlocked until tomorrow give
            // 2; once that unlock lapses they give 1.
            JSONArray bought = new JSONArray(), temp = new JSONArray();
            boolean all = true;
            for (Chapter ch : c.chapters) {
                Long until = u.tempUnlocks.get(ch.id);
                if (u.bought.contains(ch.id)) {
                    bought.put(o("chapter_id", ch.id));
                } else if (until != null && until > Store.now()) {
                    temp.put(o("chapter_id", ch.id, "expire_time", until));
                } else {
                    all &= ch.price == 0;
                }
            }
            return o("chapter_buy_list", bought, "temp_unlock_chapter_list", temp, "all_unlock_state", all ? 2 : 1);
        });
        on("v1/Comic/collection/add", r -> {
            addFavourite(r.me(false), st.comic(r.l("comic_id")));
            return ok();
        });
        on("v1/Comic/collection/del", r -> {
            User u = r.me(false);
            for (long id : r.ids("comic_id_list")) {
                // coll falls only for comics that really were favourites.
                if (u.favs.remove(id) != null) {
                    st.comic(id).coll--;
                }
            }
            return ok();
        });
        // the favourites list of the Library tab (FavoritesFragment: .../getList/page/{n})
        on("v1/Comic/collection/getList", r -> {
            User u = r.me(false);
            // Favourites newest first by the time they were added; page_size defaults to 20.
            List<Long> ids = new ArrayList<>(u.favs.keySet());
            ids.sort(Comparator.comparingLong(id -> -u.favs.get(id)));
            return historyPage(u, ids, r.i("page", 1), r.i("page_size", 20));
        });
        on("v1/UserComic/cleanUpdatedMark", r -> {
            Comic c = st.comic(r.l("comic_id"));
            r.me(false).seen.put(c.id, c.latest());
            return ok();
        });
        on("v2/Comic/getComicRecommend", r -> o("comic_list", comics(similar(st.comic(r.l("comic_id")), 6))));
        on("api/v1.7.0/Comic/getComicRecommend", r -> o("comic_list", comics(similar(st.comic(r.l("comic_id")), 3))));
        on("v2/Comment/getComicRecommend", r -> {
            Comic c = st.comic(r.l("comic_id"));
            // Scores other comics by what this comic's commenters also commented on: each pair of
            // a comment here and one elsewhere by the same user adds 1, so a user with two
            // comments here and three on comic B adds 6 to B. Ties go to more top-level comments;
            // six are returned once this comic is removed.
            Map<Long, Integer> score = new LinkedHashMap<>();
            for (Comment x : st.comments.values()) {
                if (x.comicId == c.id) {
                    for (Comment y : st.comments.values()) {
                        if (y.userId == x.userId && y.comicId != c.id) {
                            score.merge(y.comicId, 1, Integer::sum);
                        }
                    }
                }
            }
            List<Comic> list = sorted(Comparator.comparingInt((Comic x) -> -score.getOrDefault(x.id, 0))
                    .thenComparingInt(x -> -commentCount(x.id)));
            list.remove(c);
            return o("comic_list", comics(list.subList(0, 6)));
        });
        on("v3/Chapter/pictureList", r -> {
            User u = r.me(false);
            Comic c = st.comic(r.l("comic_id"));
            Chapter ch = st.chapter(c, r.l("chapter_id"));
            // A readable chapter lists all its pages; otherwise only the first, as a preview, with
            // all_picture_state 1. Picture urls are relative to cdn_base_url.
            boolean open = st.canRead(u, ch);
            JSONArray pics = new JSONArray();
            for (int i = 1; i <= (open ? ch.pages : 1); i++) {
                pics.put(o("picture_url", "p/" + c.id + "/" + ch.id + "/" + i + ".png", "width", PAGE_W, "height", PAGE_H));
            }
            return o("total_size", ch.pages * 2048, "cdn_base_url", img(""), "all_picture_state", open ? 2 : 1,
                    "picture_list", pics, "chapter", chapter(ch));
        });
        on("v1/Pay/android/checkAutoBuy", r -> o("state", r.me(false).autoBuy.contains(r.l("comic_id")) ? 2 : 1));
        on("v1/Comic/readHistory/add", r -> {
            User u = r.me(false);
            Comic c = st.comic(r.l("comic_id"));
            Chapter ch = st.chapter(c, r.l("chapter_id"));
            // The entry is {chapter id, seq, read time}; the history list and sync compare the
            // time at index 2. Reading also marks the latest chapter seen.
            u.history.remove(c.id);
            u.history.put(c.id, new long[]{ch.id, ch.seq, Store.now()});
            u.seen.put(c.id, c.latest());
            return ok();
        });
        on("v1/Chapter/incrPgvCount", r -> {
            Comic c = st.comic(r.l("comic_id"));
            st.chapter(c, r.l("chapter_id"));
            // count defaults to 1 and is held between 0 and 1000 per call: 5000 adds 1000, -3 adds
            // nothing.
            c.pgv += Math.max(0, Math.min(1000, r.i("count", 1)));
            return ok();
        });
        on("v1/Comic/chapterLike/add", r -> chapterLike(r, true));
        on("v1/Comic/chapterLike/del", r -> chapterLike(r, false));
        on("v1/UserComicChapter/getUserChapterInfo", r -> {
            Chapter ch = st.chapter(st.comic(r.l("comic_id")), r.l("chapter_id"));
            return o("like_state", r.me(false).likedChapters.contains(ch.id) ? 2 : 1, "good_count", ch.good);
        });
        on("api/v1.5.0/Report/readingTime", r -> log("reading " + r.s("comic_id") + "/" + r.s("chapter_id")
                + " " + r.s("duration")));
    }

    private JSONObject chapterLike(Req r, boolean like) {
        Chapter ch = st.chapter(st.comic(r.l("comic_id")), r.l("chapter_id"));
        User u = r.me(false);
        // Set add and remove report whether anything changed, so good moves only on a real change
        // and repeated likes or unlikes leave it alone; the answer states the requested state
        // either way.
        if (like ? u.likedChapters.add(ch.id) : u.likedChapters.remove(ch.id)) {
            ch.good += like ? 1 : -1;
        }
        return o("like_state", like ? 2 : 1, "good_count", ch.good);
    }

    // ---- comments ----------------------------------------------------------------------------

    Comment commentOf(Req r, String key) {
        // An unknown comment id fails with BAD_PARAM.
        Comment c = st.comments.get(r.l(key));
        if (c == null) {
            throw new Fail(Store.BAD_PARAM, "Comment not found");
        }
        return c;
    }

    void notify(User from, long to, Comic c, String content, String replyText, long rootId) {
        // No notice goes to the sender or to a user id not in the store. The fields are those
        // message() reads for from type 3, and the link opens the root comment's thread.
        if (to != from.id && st.users.containsKey(to)) {
            st.message(to, 3, o("sender", from.id, "comic", c.id, "content", content, "reply_text", replyText,
                    "reply_id", rootId, "link_uri", "toonapp://page/comment/detail?id=" + rootId), Store.now());
        }
    }

    private String content(Req r) {
        String text = r.s("content");
        // Length is Java string length, so 1 to 1000 UTF-16 chars.
        if (text.isEmpty() || text.length() > 1000) {
            throw new Fail(Store.BAD_PARAM, "A comment needs 1 to 1000 characters");
        }
        return text;
    }

    private void comments() {
        on("v1/Comment/getList", r -> {
            // Top-level comments of the comic; chapter_id 0 or absent takes those of every chapter
            // and of the comic itself. With the hottest flag most liked come first, ties newest;
            // otherwise newest first.
            long comic = st.comic(r.l("comic_id")).id, chapter = r.i("chapter_id", 0);
            List<Comment> list = new ArrayList<>();
            for (Comment c : st.comments.values()) {
                if (c.comicId == comic && c.parentId == 0 && (chapter == 0 || c.chapterId == chapter)) {
                    list.add(c);
                }
            }
            list.sort(r.flags.contains("hottest") ? Comparator.comparingInt((Comment c) -> -c.good)
                    .thenComparingLong(c -> -c.time) : Comparator.comparingLong(c -> -c.time));
            return page(list, r.i("page", 1), size(), "comment_list", this::comment);
        });
        on("v1/Comment/likeList", r -> {
            User u = r.me(false);
            JSONArray list = new JSONArray();
            for (long id : r.ids("comment_id_list")) {
                list.put(o("comment_id", id, "state", u.likedComments.contains(id) ? 2 : 1));
            }
            return o("like_list", list);
        });
        on("v1/Comment/like/add", r -> {
            User u = r.me(true);
            Comment c = commentOf(r, "comment_id");
            // Only a first like counts and notifies; the notice points at the root comment, the
            // parent when the liked comment is a reply.
            if (u.likedComments.add(c.id)) {
                c.good++;
                notify(u, c.userId, st.comic(c.comicId), u.nickname + " liked your comment", c.content,
                        c.parentId == 0 ? c.id : c.parentId);
            }
            return o("good_count", c.good);
        });
        on("v1/Comment/like/del", r -> {
            Comment c = commentOf(r, "comment_id");
            if (r.me(true).likedComments.remove(c.id)) {
                c.good--;
            }
            return o("good_count", c.good);
        });
        on("v1/Comment/create", r -> {
            User u = r.me(true);
            Comic c = st.comic(r.l("comic_id"));
            long chapter = r.i("chapter_id", 0);
            // chapter_id 0 makes a comic-level comment; any other id is looked up with st.chapter
            // against the comic before the comment is stored.
            if (chapter != 0) {
                st.chapter(c, chapter);
            }
            // Parent 0 and reply-to 0, so the new comment renders as top-level.
            return comment(st.comment(st.newId(), c.id, chapter, u.id, 0, 0, content(r), Store.now()));
        });
        on("v1/Comment/reply", r -> {
            User u = r.me(true);
            // The target is reply_comment_id when given, else comment_id. A reply to a reply is
            // stored under its root, so threads stay one level deep. The notice goes to
            // reply_user_id or else the target's author, quoting the target.
            Comment target = r.has("reply_comment_id") ? commentOf(r, "reply_comment_id") : commentOf(r, "comment_id");
            Comment root = target.parentId == 0 ? target : st.comments.get(target.parentId);
            long to = r.has("reply_user_id") ? r.l("reply_user_id") : target.userId;
            Comment reply = st.comment(st.newId(), root.comicId, root.chapterId, u.id, root.id, to, content(r),
                    Store.now());
            notify(u, to, st.comic(root.comicId), reply.content, target.content, root.id);
            return comment(reply);
        });
        // Replies oldest first, paged with the configured size.
        on("v1/Comment/getReplyList", r -> page(replies(commentOf(r, "comment_id")), r.i("page", 1), size(),
                "reply_list", this::comment));
        on("v1/Comment/getDetail", r -> comment(commentOf(r, "comment_id")));
        on("api/v1.4.0/comment/report", r -> {
            User u = r.me(true);
            // reporters collects who reported the comment; the answer is log()'s empty object.
            commentOf(r, "comment_id").reporters.add(u.id);
            return log("comment report " + r.s("comment_id") + " by " + u.id);
        });
        on("api/v1.4.0/comment/del", r -> {
            User u = r.me(true);
            Comment c = commentOf(r, "comment_id");
            // Only the author may delete; the comment and every comment whose parent it is go
            // together.
            if (c.userId != u.id) {
                throw new Fail(Store.NOT_OWNER, "You can only delete your own comments");
            }
            st.comments.values().removeIf(x -> x.id == c.id || x.parentId == c.id);
            return ok();
        });
    }

    // ---- library -----------------------------------------------------------------------------

    private void library() {
        on("api/v1.6.0/Comic/readHistory/getComicList", r -> {
            User u = r.me(false);
            List<Long> ids = new ArrayList<>(u.history.keySet());
            // Most recently read first, by the time at index 2 of each entry.
            ids.sort(Comparator.comparingLong(id -> -u.history.get(id)[2]));
            return historyPage(u, ids, r.i("page", 1), r.i("page_size", 20));
        });
        on("v1/Comic/readHistory/sync", r -> {
            User u = r.me(false);
            // comic_info_list arrives as a JSON array or as its text, empty text meaning an empty
            // list. Each item is [comic id, chapter id, time] or an object with comic_id,
            // chapter_id and time, time defaulting to now.
            Object v = r.p.opt("comic_info_list");
            JSONArray items = v instanceof JSONArray ? (JSONArray) v : new JSONArray(r.s("comic_info_list").isEmpty()
                    ? "[]" : r.s("comic_info_list"));
            for (int i = 0; i < items.length(); i++) {
                JSONArray a = items.optJSONArray(i);
                JSONObject j = items.optJSONObject(i);
                long comicId = a != null ? a.getLong(0) : j.getLong("comic_id");
                long time = a != null ? a.optLong(2, Store.now()) : j.optLong("time", Store.now());
                Comic c = st.comics.get(comicId);
                long[] have = u.history.get(comicId);
                long chapterId = a != null ? a.optLong(1) : j.optLong("chapter_id");
                // An item applies only to a stored comic and only when newer than the stored
                // entry. Its chapter is the given one if stored, else the one already recorded,
                // else the comic's first.
                if (c != null && (have == null || have[2] < time)) {
                    Chapter ch = st.chapters.containsKey(chapterId) ? st.chapters.get(chapterId)
                            : have != null ? st.chapters.get(have[0]) : c.chapters.get(0);
                    u.history.put(comicId, new long[]{ch.id, ch.seq, time});
                }
            }
            // count is the user's history size after the merge.
            return o("count", u.history.size());
        });
        on("v1/Comic/readHistory/del", r -> {
            User u = r.me(false);
            for (long id : r.ids("comic_id_list")) {
                u.history.remove(id);
            }
            return ok();
        });
    }

    // ---- coins, purchases, unlocks -----------------------------------------------------------

    private void coins() {
        // Products straight from configuration, always as one page.
        on("v2/Pay/getItemList", r -> o("product_list", app.getJSONArray("products"), "has_next_page", 0));
        on("v1/Pay/android/getBalance", r -> {
            User u = r.me(true);
            return o("balance", u.coins, "point", st.points(u), "last_three_day_point", st.pointsExpiringSoon(u));
        });
        // a Google Play purchase reported by the app: kept as a record, coins are the billing side's
        on("v1/Pay/coinsbuy/record", r -> {
            User u = r.me(true);
            // Newest records first; no coins are credited here.
            u.purchases.add(0, o("buy_no", r.s("buy_no"), "product_id", r.s("product_id"),
                    "microprice", r.i("microprice", 0), "currency", r.s("currency"), "coins", r.i("coins", 0),
                    "present_coins", r.i("present_coins", 0), "result_code", r.s("result_code"),
                    "create_time", Store.now()));
            return log("purchase record " + r.s("buy_no") + " " + r.s("product_id") + " " + r.s("result_code"));
        });
        // the purchase history: the paid purchases among the records (result code 0)
        on("v1/Pay/coinsbuy/getList", r -> {
            List<JSONObject> paid = new ArrayList<>();
            for (JSONObject p : r.me(true).purchases) {
                // Only records whose result_code is the text 0 count as paid.
                if ("0".equals(p.getString("result_code"))) {
                    paid.add(p);
                }
            }
            return page(paid, r.i("page", 1), size(), "record_list", x -> x);
        });
        on("v1/Pay/android/getOrderList", r -> page(r.me(true).orders, r.i("page", 1), size(), "order_list", x -> x));
        on("v3/Unlock/android/chapter/buy", r -> {
            User u = r.me(true);
            Comic c = st.comic(r.l("comic_id"));
            Chapter ch = st.chapter(c, r.l("chapter_id"));
            // st.unlock performs the purchase; the answer reports the balance after it.
            st.unlock(u, c, ch);
            return o("chapter_id", ch.id, "balance", u.coins);
        });
        on("v3/Unlock/chapter/batchBuy", r -> {
            User u = r.me(true);
            // cost is what st.batchUnlock charged for the listed chapters.
            int cost = st.batchUnlock(u, st.comic(r.l("comic_id")), r.ids("chapter_id_list"));
            return o("cost", cost, "balance", u.coins);
        });
        on("v3/PointUnlock/chapter/buy", r -> {
            User u = r.me(true);
            Comic c = st.comic(r.l("comic_id"));
            st.unlockWithPoints(u, c, st.chapter(c, r.l("chapter_id")));
            return o("point", st.points(u));
        });
        on("api/v1.6.0/Pay/chapterBuyByAD", r -> {
            User u = r.me(true);
            Comic c = st.comic(r.l("comic_id"));
            Chapter ch = st.chapter(c, r.l("chapter_id"));
            if (st.canRead(u, ch)) {
                // A chapter already readable is refused: CHAPTER_FREE if it costs nothing, else
                // ALREADY_BOUGHT. Otherwise it opens for 86400 seconds and shows in
                // getChapterBuyList while unexpired.
                throw new Fail(ch.price == 0 ? Store.CHAPTER_FREE : Store.ALREADY_BOUGHT, "Chapter already readable");
            }
            long until = Store.now() + 86400L;
            u.tempUnlocks.put(ch.id, until);
            JSONArray list = new JSONArray();
            list.put(o("comic_id", c.id, "chapter_id", ch.id, "expire_time", until));
            return list;
        });
        on("api/v1.4.0/userGetShell", r -> {
            User u = r.me(true);
            // 2 when lastAdDate is today's day string, that is, an ad reward was given today.
            return o("is_user_get_shell", u.lastAdDate.equals(Store.day(Store.now())) ? 2 : 1);
        });
        on("v1/Pay/android/autoBuy/add", r -> {
            User u = r.me(true);
            for (long id : r.ids("comic_id_list")) {
                u.autoBuy.add(st.comic(id).id);
            }
            return ok();
        });
        on("v1/Pay/android/autoBuy/del", r -> {
            // Ids not in the set are ignored.
            r.me(true).autoBuy.removeAll(r.ids("comic_id_list"));
            return ok();
        });
        on("v1/Pay/android/getAutoBuyList", r -> {
            List<Comic> list = new ArrayList<>();
            for (long id : r.me(true).autoBuy) {
                list.add(st.comics.get(id));
            }
            // Auto-buy comics by id, ascending.
            list.sort(Comparator.comparingLong(c -> c.id));
            return page(list, r.i("page", 1), size(), "comic_list", this::comic);
        });
        on("v2/RedeemCode/commit", r -> {
            JSONObject code = st.redeem(r.me(true), r.s("code"));
            return o("coins", code.getInt("coins"), "tips", code.getString("tips"), "title", code.getString("title"));
        });
    }

    // ---- points, rewarded ads, activities, tips ----------------------------------------------

    private void points() {
        on("v3/Point/getPointActivityList", r -> {
            JSONArray src = app.getJSONArray("point_activities");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < src.length(); i++) {
                // Answered as a bare array, each entry dated like the other activities.
                list.add(activity(src.getJSONObject(i)));
            }
            return new JSONArray(list);
        });
        on("v3/User/adv/reward", r -> {
            User u = r.me(true);
            int left = st.adsLeft(u);
            // is_new is 1 for a user who never watched an ad and 2 after; next_usable_difftime is
            // always 0.
            return o("usable_watch", app.getInt("ad_daily_limit"), "remaining_num", left, "rand_key", u.randKey,
                    "next_usable_difftime", 0, "is_new", u.adEver ? 2 : 1, "last_date", u.lastAdDate);
        });
        on("api/v1.5.0/adv/callback", r -> {
            User u = r.me(true);
            // st.claimAd receives the callback's timestamp, remaining count and sign and returns
            // the points granted, sent back as give_away_shell.
            int points = st.claimAd(u, r.s("timestamp"), r.s("remaining_num"), r.s("sign"));
            st.log.add("rewarded ad via " + r.s("channel"));
            return o("usable_watch", app.getInt("ad_daily_limit"), "remaining_num", st.adsLeft(u),
                    "last_date", u.lastAdDate, "give_away_shell", points);
        });
        on("v3/Point/getGainList", r -> {
            User u = r.me(true);
            // st.points(u) runs before u.gains is read, the same order getExpireList keeps with
            // u.pointExpired.
            st.points(u);
            return page(u.gains, r.i("page", 1), size(), "record_list", g -> o("title", g.title, "point", g.point,
                    "record_time", g.time, "expire_at_time", g.expire));
        });
        on("v3/Point/getConsumeList", r -> page(r.me(true).pointUse, r.i("page", 1), size(), "record_list", x -> x));
        on("v3/Point/getExpireList", r -> {
            User u = r.me(true);
            st.points(u);
            return page(u.pointExpired, r.i("page", 1), size(), "record_list", x -> x);
        });
        on("v2/Activity/getCheckinActivity", r -> {
            JSONArray list = app.getJSONArray("activities");
            for (int i = 0; i < list.length(); i++) {
                // The first configured activity flagged checkin; with none the route fails with
                // BAD_PARAM.
                if (list.getJSONObject(i).optBoolean("checkin")) {
                    return activity(list.getJSONObject(i));
                }
            }
            throw new Fail(Store.BAD_PARAM, "No check-in activity");
        });
        on("v2/Activity/getDetail", r -> activityById(r.l("activity_id")));
        on("api/v1.6.0/Reward/getGradeList", r -> {
            JSONArray src = app.getJSONArray("grades"), list = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                // Each grade is a [type, coins] pair.
                list.put(o("type", src.getJSONArray(i).getInt(0), "coins", src.getJSONArray(i).getInt(1)));
            }
            return o("grade_list", list);
        });
        on("api/v1.6.0/Reward/getBaseInfo", r -> {
            User u = r.me(false);
            Comic c = st.comic(r.l("comic_id"));
            // Ranking entries are {user id, coins}; myRank is the user's 1-based place among
            // tippers, 0 if they never tipped this comic.
            List<long[]> ranking = st.tipRanking(c.id);
            int myRank = 0;
            long mine = 0;
            for (int i = 0; i < ranking.size(); i++) {
                if (ranking.get(i)[0] == u.id) {
                    myRank = i + 1;
                    mine = ranking.get(i)[1];
                }
            }
            // The comic's place comes from ranking 7, 0 if its gender filter drops the comic.
            // distance_previous_coins is how far it trails the comic one place above: 500 above
            // and 320 here give 180; place 1 or 0 compares with itself and gives 0.
            List<Comic> byTips = rank(rankById(7));
            int comicRank = byTips.indexOf(c) + 1;
            long previous = comicRank > 1 ? st.tipTotal(byTips.get(comicRank - 2).id) : st.tipTotal(c.id);
            return o("user_data", o("user_id", u.id, "nickname", u.nickname, "avatar", avatar(u), "avatar_frame", "",
                    "rank", myRank, "reward_coins", String.valueOf(mine)),
                    "comic_data", o("comic_id", c.id, "cover_url", img("c/" + c.id + "/v.png"), "avatar_frame", "",
                            "rank", comicRank, "title", c.title, "current_coins", String.valueOf(st.tipTotal(c.id)),
                            "distance_previous_coins", String.valueOf(previous - st.tipTotal(c.id))));
        });
        on("api/v1.6.0/Reward/reward", r -> {
            User u = r.me(true);
            // st.tip moves the coins; the answer reports the tipper's balance after it.
            st.tip(u, st.comic(r.l("comic_id")), r.i("coins", 0));
            return o("balance", u.coins);
        });
        on("api/v1.6.0/Reward/getRankingList", r -> {
            List<long[]> ranking = st.tipRanking(st.comic(r.l("comic_id")).id);
            // indexOf matches arrays by identity, which finds t because it is an element of
            // ranking itself; rank counts from 1.
            return page(ranking, r.i("page", 1), size(), "rank_list", t -> {
                JSONObject a = author(t[0]);
                return a.put("reward_coins", t[1]).put("rank", ranking.indexOf(t) + 1);
            });
        });
        // inbox
        on("api/v1.2.8/Message/getList", r -> {
            User u = r.me(false);
            // unread_count covers the whole inbox of that type, not only the page.
            List<Message> list = inbox(u, r.i("from_type", 1));
            int unread = 0;
            for (Message m : list) {
                unread += m.readBy.contains(u.id) ? 0 : 1;
            }
            return page(list, r.i("page", 1), size(), "message_list", m -> message(m, u)).put("unread_count", unread);
        });
        on("api/v1.2.8/Message/unread/clean", r -> {
            User u = r.me(false);
            // Marks every message of that from type read for this user, including ones past the
            // first page.
            for (Message m : inbox(u, r.i("from_type", 1))) {
                m.readBy.add(u.id);
            }
            return ok();
        });
    }

    // ---- login and account -------------------------------------------------------------------

    private JSONObject social(Req r, int authType, String provider) {
        String token = r.s("access_token");
        if (token.isEmpty()) {
            throw new Fail(Store.BAD_PARAM, "Missing access_token");
        }
        // The same provider and token always find the same account through openid; an unknown pair
        // creates one named after the provider, such as Google user, and answers is_first_login 2.
        // authType is 4 for Google and 2 for Facebook.
        String openid = provider + "-" + token;
        for (User u : st.users.values()) {
            if (u.authType == authType && u.openid.equals(openid)) {
                refuseDeleted(u);
                return loginResult(u, 1, r);
            }
        }
        User u = st.newUser(provider.substring(0, 1).toUpperCase(Locale.US) + provider.substring(1) + " user", authType);
        u.openid = openid;
        return loginResult(u, 2, r);
    }

    private static void checkPassword(String password) {
        // 6 to 32 chars.
        if (password.length() < 6 || password.length() > 32) {
            throw new Fail(Store.BAD_PASSWORD, "A password needs 6 to 32 characters");
        }
    }

    private String successCode(Req r, User u) {
        // The code is spent on lookup, even when it belongs to another user; it is returned so a
        // caller can put it back if a later step fails.
        Long owner = st.successCodes.remove(r.s("success_code"));
        if (owner == null || owner != u.id) {
            throw new Fail(Store.BAD_VERIFY_CODE, "Please verify your e-mail again");
        }
        return r.s("success_code");
    }

    private void account() {
        on("api/v1.5.0/Auth/social/google", r -> social(r, 4, "google"));
        on("api/v1.5.0/Auth/social/facebook", r -> social(r, 2, "facebook"));
        // The auth type the device last logged in with, as loginResult recorded it.
        on("v3/User/getUserAuthTypeLastQimei", r -> o("auth_type", r.device().lastAuthType));
        on("api/v1.5.0/Auth/login", r -> {
            String email = r.s("email");
            User u = st.byEmail(email);
            // login_type 1 signs in by e-mail code: a valid code for an unknown e-mail creates an
            // account named after the part before @. Any other type, 2 by default, needs a user
            // whose stored password is not empty and matches. Either way a deleted account is
            // refused after that check.
            if (r.i("login_type", 2) == 1) {
                st.useCode(email, r.s("code"));
                if (u == null) {
                    u = st.newUser(email.substring(0, email.indexOf('@')), 1);
                    u.email = email;
                    return loginResult(u, 2, r);
                }
            } else if (u == null || u.password.isEmpty() || !u.password.equals(r.s("password"))) {
                throw new Fail(Store.BAD_LOGIN, "Wrong e-mail or password");
            }
            refuseDeleted(u);
            return loginResult(u, 1, r);
        });
        on("v1/Auth/sendVerifyCode", r -> {
            st.sendCode(r.s("email"));
            return ok();
        });
        on("v3/UserAuth/email/check", r -> {
            User u = r.me(true);
            if (!u.email.equalsIgnoreCase(r.s("email"))) {
                throw new Fail(Store.NOT_OWNER, "This is not the e-mail of your account");
            }
            st.useCode(r.s("email"), r.s("code"));
            // Proof of a checked e-mail, bound to this user, spent by one later password or e-mail
            // change.
            String code = "sc-" + Wire.random(16);
            st.successCodes.put(code, u.id);
            return o("success_code", code);
        });
        on("v1/User/updatePassword", r -> {
            User u = r.me(true);
            // Checks only the new password's length; the e-mail-verified change is the route
            // below.
            checkPassword(r.s("new_password"));
            u.password = r.s("new_password");
            return ok();
        });
        on("v3/User/update/password", r -> {
            User u = r.me(true);
            // Both password checks come before successCode, so a mismatched or bad password does
            // not spend the success code.
            if (!r.s("password").equals(r.s("password_confirmation"))) {
                throw new Fail(Store.BAD_PASSWORD, "The passwords do not match");
            }
            checkPassword(r.s("password"));
            successCode(r, u);
            u.password = r.s("password");
            return ok();
        });
        on("v3/User/update/email", r -> {
            User u = r.me(true);
            User other = st.byEmail(r.s("email"));
            // An e-mail held by another account is refused before the success code is spent. If
            // the code for the new e-mail fails, the success code is put back so the user can
            // retry without checking the old e-mail again.
            if (other != null && other != u) {
                throw new Fail(Store.EMAIL_TAKEN, "This e-mail is already used by another account");
            }
            String success = successCode(r, u);
            try {
                st.useCode(r.s("email"), r.s("code"));
            } catch (Fail f) {
                st.successCodes.put(success, u.id);
                throw f;
            }
            u.email = r.s("email");
            return ok();
        });
        on("api/v1.5.0/User/recover", r -> {
            for (User u : st.users.values()) {
                // The recover token is cleared on use, so it restores the account once.
                if (u.deleted && u.recoverToken.equals(r.s("recover_token"))) {
                    u.deleted = false;
                    u.recoverToken = "";
                    return loginResult(u, 1, r);
                }
            }
            throw new Fail(Store.BAD_PARAM, "Invalid recover token");
        });
        on("v1/User/update", r -> {
            User u = r.me(true);
            // Only fields present are changed; a nickname is limited to 30 chars, other values are
            // stored as sent.
            if (r.has("nickname")) {
                if (r.s("nickname").length() > 30) {
                    throw new Fail(Store.BAD_PARAM, "A nickname has at most 30 characters");
                }
                u.nickname = r.s("nickname");
            }
            if (r.has("gender")) {
                u.gender = r.i("gender", 0);
            }
            if (r.has("birthday")) {
                u.birthday = r.s("birthday");
            }
            if (r.has("avatar")) {
                u.avatar = r.s("avatar");
            }
            return user(u);
        });
        on("v1/User/uploadPicture", r -> {
            r.me(true);
            if (r.file == null || r.file.length == 0) {
                throw new Fail(Store.BAD_PARAM, "No picture");
            }
            // The stored name is the file parameter, or 12 random characters, with all but
            // letters, digits and hyphens removed, plus .jpg; the same name replaces an earlier
            // upload, and the answer links to it under base plus upload/.
            String name = (r.has("file") ? r.s("file") : Wire.random(12)).replaceAll("[^A-Za-z0-9-]", "") + ".jpg";
            uploads.put(name, r.file);
            return o("url", base + "upload/" + name);
        });
        on("v1/Auth/logout", r -> {
            r.me(true);
            // Drops the token sent in the Access-Token header.
            st.tokens.remove(r.h("Access-Token"));
            return ok();
        });
        on("api/v1.5.0/User/delete", r -> {
            st.deleteAccount(r.me(true));
            return ok();
        });
    }

    // ---- settings and support ----------------------------------------------------------------

    private void settings() {
        on("api/v1.2.8/language/checkout", r -> {
            r.me(false).language = r.s("language");
            return ok();
        });
        on("api/v1.4.0/ImageSwitch/getList", r -> o("image_resolution", r.me(false).imageRes));
        on("api/v1.4.0/ImageSwitch/update", r -> {
            int res = r.i("image_resolution", 0);
            // Only 1 and 2 are accepted.
            if (res != 1 && res != 2) {
                throw new Fail(Store.BAD_PARAM, "Invalid image_resolution");
            }
            r.me(false).imageRes = res;
            return ok();
        });
        // The feedback page link carries the user id and the encoded hardware and root values.
        on("v3/User/aisee", r -> o("url", base + "h5/feedback.html?user=" + r.me(false).id
                + "&hardware=" + enc(r.s("hardware")) + "&root=" + enc(r.s("root"))));
        on("v3/User/aisee/read_reply", r -> {
            r.me(false).aiseeUnread = 0;
            return ok();
        });
        // The store's check domains and one check image.
        on("api/v1.7.0/check/getCheckItemList", r -> o("domain_list", st.checkDomains,
                "image_list", new JSONArray().put(img("b/check.png"))));
        on("v1/Feedback/add", r -> log("feedback " + r.s("content")));
    }
}
