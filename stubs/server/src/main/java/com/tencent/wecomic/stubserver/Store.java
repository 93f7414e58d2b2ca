package com.tencent.wecomic.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's backend: its in-memory data, seeded from resources/seed, and
 * the server's own rules (coins, unlocks, points, redeem codes, tips, e-mail codes, tokens).
 * Every method is called with the store's lock held (see StubServer); tests read it the same way.
 */
public final class Store {

    static final int OK = 2, UNAUTHORIZED = 401, NOT_FOUND = 404, BAD_PARAM = 1001, BAD_SIGN = 1002,
            CHAPTER_FREE = 1025, ALREADY_BOUGHT = 1026, NOT_ENOUGH = 1027, BAD_CODE = 1030, CODE_USED = 1031,
            BAD_EMAIL = 1004, TOO_OFTEN = 1005, BAD_LOGIN = 1010, BAD_VERIFY_CODE = 1011, NOT_OWNER = 1012,
            BAD_PASSWORD = 1013, EMAIL_TAKEN = 1014, NO_MORE_ADS = 1040, DELETED = 1056;

    /** A refusal by the server's rules: sent as the envelope's error_code and msg (and data). */
    static final class Fail extends RuntimeException {
        final int code;
        final Object data;

        Fail(int code, String msg) {
            this(code, msg, null);
        }

        Fail(int code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    public static final class Comic {
        public long id;
        public String title, brief;
        public List<String> artists = new ArrayList<>();
        public List<Long> tags = new ArrayList<>(), labels = new ArrayList<>();
        public List<Integer> update = new ArrayList<>();
        public int gender, finish, overt, discount, pgv, good, coll, trend;
        public long created;
        public final List<Chapter> chapters = new ArrayList<>();

        public int latest() {
            return chapters.size();
        }
    }

    public static final class Chapter {
        public long id, comicId, publish;
        public int seq, price, point, pages, good;
        public String title;
    }

    public static final class User {
        public long id, created;
        public String nickname = "", email = "", password = "", avatar = "", birthday = "", openid = "",
                language = "", recoverToken = "", randKey = "", adDate = "", lastAdDate = "";
        public int gender, authType, coins, imageRes = 1, notification = 2, aiseeUnread, adWatched;
        public boolean guest, deleted, adEver;
        public final LinkedHashMap<Long, Long> favs = new LinkedHashMap<>();
        /** comic id to {chapter id, chapter seq, time}. */
        public final LinkedHashMap<Long, long[]> history = new LinkedHashMap<>();
        public final Map<Long, Integer> seen = new HashMap<>();
        public final Map<Long, Long> tempUnlocks = new HashMap<>();
        public final Set<Long> bought = new HashSet<>(), autoBuy = new HashSet<>(), likedComments = new HashSet<>(),
                likedChapters = new HashSet<>();
        public final Set<String> redeemed = new HashSet<>();
        public final List<JSONObject> orders = new ArrayList<>(), purchases = new ArrayList<>(),
                pointUse = new ArrayList<>(), pointExpired = new ArrayList<>();
        final List<Gain> gains = new ArrayList<>();
    }

    static final class Gain {
        String title;
        int point, left;
        long time, expire;
    }

    public static final class Comment {
        public long id, comicId, chapterId, userId, parentId, replyToUserId, time;
        public String content;
        public int good;
        public final Set<Long> reporters = new HashSet<>();
    }

    static final class Message {
        long id, userId, time;
        int fromType;
        JSONObject fields;
        final Set<Long> readBy = new HashSet<>();
    }

    static final class Device {
        boolean euConsent;
        long firstSeen, lastSeen;
        int lastAuthType;
        String resolution = "";
        User guest;
    }

    final JSONObject app;
    final String tkey;
    public final Map<Long, Comic> comics = new LinkedHashMap<>();
    public final Map<Long, Chapter> chapters = new HashMap<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Long> tokens = new HashMap<>();
    public final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    /** {user id, comic id, coins, time}. */
    final List<long[]> tips = new ArrayList<>();
    /** e-mail address to {code, issue time}: the server's own mailbox, no mail is sent. */
    final Map<String, String[]> mailbox = new HashMap<>();
    /** success codes of a passed e-mail check: code to user id. */
    final Map<String, Long> successCodes = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<Long, Integer> moduleShift = new HashMap<>();
    /**
     * The country of the clients, as a real server finds it from their address (a loopback client
     * has none, so the app's language tells it): a test sets it, e.g. "DE" for a client in the EU.
     */
    public volatile String clientCountry = "";
    /** The hosts the app's network self-test pings; with null the list is left out. A test sets it. */
    public volatile List<String> checkDomains = List.of("127.0.0.1");
    /** Search results the app reported opened: comic id to count. */
    public final Map<Long, Integer> searchClicks = new HashMap<>();
    /** What the app reported (statistics, feedback, deep links, purchase records...). */
    public final List<String> log = new ArrayList<>();
    private long nextId = 100000;

    Store() throws IOException {
        app = new JSONObject(read("app.json"));
        tkey = app.getString("tkey");
        long now = now();
        JSONArray cs = new JSONArray(read("comics.json"));
        for (int i = 0; i < cs.length(); i++) {
            JSONObject j = cs.getJSONObject(i);
            Comic c = new Comic();
            c.id = j.getLong("id");
            c.title = j.getString("title");
            c.brief = j.getString("brief");
            c.artists.addAll(strings(j.getJSONArray("artists")));
            c.tags.addAll(longs(j.getJSONArray("tags")));
            c.labels.addAll(longs(j.getJSONArray("labels")));
            for (long d : longs(j.getJSONArray("update"))) {
                c.update.add((int) d);
            }
            c.gender = j.getInt("gender");
            c.finish = j.getInt("finish");
            c.overt = j.getInt("overt");
            c.discount = j.optInt("discount");
            c.pgv = j.getInt("pgv");
            c.good = j.getInt("good");
            c.coll = j.getInt("coll");
            c.trend = j.getInt("trend");
            c.created = now - (cs.length() - i) * 5 * 86400L;
            int n = j.getInt("chapters");
            for (int s = 1; s <= n; s++) {
                Chapter ch = new Chapter();
                ch.id = c.id * 100 + s;
                ch.comicId = c.id;
                ch.seq = s;
                ch.title = "Chapter " + s;
                ch.price = s > j.getInt("free") ? j.getInt("price") : 0;
                ch.point = ch.price > 0 ? j.getInt("point") : 0;
                ch.pages = j.getInt("pages");
                ch.good = c.good / (10 * s);
                ch.publish = c.created + s * 86400L;
                c.chapters.add(ch);
                chapters.put(ch.id, ch);
            }
            comics.put(c.id, c);
        }
        JSONObject us = new JSONObject(read("users.json"));
        JSONArray ua = us.getJSONArray("users");
        for (int i = 0; i < ua.length(); i++) {
            JSONObject j = ua.getJSONObject(i);
            User u = new User();
            u.id = j.getLong("id");
            u.created = now - 90 * 86400L;
            u.nickname = j.getString("nickname");
            u.email = j.getString("email");
            u.password = j.getString("password");
            u.authType = j.getInt("auth_type");
            u.openid = j.optString("openid");
            u.gender = j.getInt("gender");
            u.birthday = j.getString("birthday");
            u.coins = j.getInt("coins");
            u.aiseeUnread = j.getInt("aisee_unread");
            JSONArray expired = j.optJSONArray("expired_points");
            for (int k = 0; expired != null && k < expired.length(); k++) {
                addPoints(u, expired.getJSONArray(k).getString(0), expired.getJSONArray(k).getInt(1));
                Gain g = u.gains.get(0);
                g.expire = now - 86400L;
                g.time = g.expire - app.getInt("point_days") * 86400L;
            }
            if (j.getInt("points") > 0) {
                addPoints(u, "Welcome points", j.getInt("points"));
            }
            for (long id : longs(j.getJSONArray("favs"))) {
                u.favs.put(id, now);
                u.seen.put(id, comics.get(id).latest() - 1);
            }
            JSONArray h = j.getJSONArray("history");
            for (int k = 0; k < h.length(); k++) {
                long comic = h.getJSONArray(k).getLong(0);
                int seq = h.getJSONArray(k).getInt(1);
                u.history.put(comic, new long[]{comic * 100 + seq, seq, now - k * 3600L});
            }
            for (long id : longs(j.getJSONArray("bought"))) {
                Chapter ch = chapters.get(id);
                u.bought.add(id);
                order(u, comics.get(ch.comicId), ch, ch.price, 1, 1, "Unlock chapter");
            }
            JSONArray byPoints = j.optJSONArray("point_unlocked");
            for (int k = 0; byPoints != null && k < byPoints.length(); k++) {
                Chapter ch = chapters.get(byPoints.getLong(k));
                unlockWithPoints(u, comics.get(ch.comicId), ch);
            }
            users.put(u.id, u);
            tokens.put(j.getString("token"), u.id);
        }
        JSONArray ca = us.getJSONArray("comments");
        for (int i = 0; i < ca.length(); i++) {
            JSONObject j = ca.getJSONObject(i);
            Comment c = comment(j.getLong("id"), j.getLong("comic"), j.getLong("chapter"), j.getLong("user"),
                    0, 0, j.getString("content"), now - j.getLong("ago"));
            for (long liker : longs(j.getJSONArray("likes"))) {
                users.get(liker).likedComments.add(c.id);
                c.good++;
            }
            JSONArray ra = j.getJSONArray("replies");
            for (int k = 0; k < ra.length(); k++) {
                JSONObject r = ra.getJSONObject(k);
                long to = r.optLong("to", c.id);
                comment(r.getLong("id"), c.comicId, c.chapterId, r.getLong("user"), c.id,
                        comments.get(to).userId, r.getString("content"), c.time + 60L * (k + 1));
            }
        }
        JSONArray ma = us.getJSONArray("messages");
        for (int i = 0; i < ma.length(); i++) {
            JSONObject j = ma.getJSONObject(i);
            message(j.getLong("user"), j.getInt("from_type"), j, now - j.getLong("ago"));
        }
    }

    static String read(String name) throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/seed/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static List<Long> longs(JSONArray a) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getLong(i));
        }
        return list;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getString(i));
        }
        return list;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String day(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time * 1000));
    }

    long newId() {
        return ++nextId;
    }

    Comment comment(long id, long comicId, long chapterId, long userId, long parentId, long replyTo,
                    String content, long time) {
        Comment c = new Comment();
        c.id = id;
        c.comicId = comicId;
        c.chapterId = chapterId;
        c.userId = userId;
        c.parentId = parentId;
        c.replyToUserId = replyTo;
        c.content = content;
        c.time = time;
        comments.put(id, c);
        return c;
    }

    Message message(long userId, int fromType, JSONObject fields, long time) {
        Message m = new Message();
        m.id = newId();
        m.userId = userId;
        m.fromType = fromType;
        m.fields = fields;
        m.time = time;
        messages.add(m);
        return m;
    }

    Comic comic(long id) {
        Comic c = comics.get(id);
        if (c == null) {
            throw new Fail(NOT_FOUND, "Comic not found");
        }
        return c;
    }

    Chapter chapter(Comic c, long chapterId) {
        Chapter ch = chapters.get(chapterId);
        if (ch == null || ch.comicId != c.id) {
            throw new Fail(NOT_FOUND, "Chapter not found");
        }
        return ch;
    }

    /** The user behind a token; an empty token is a guest known by its device id. */
    User user(String token, String deviceId, boolean loginRequired) {
        if (token != null && !token.isEmpty()) {
            Long id = tokens.get(token);
            User u = id == null ? null : users.get(id);
            if (u == null || u.deleted) {
                throw new Fail(UNAUTHORIZED, "Unauthorized");
            }
            return u;
        }
        if (loginRequired) {
            throw new Fail(UNAUTHORIZED, "Unauthorized");
        }
        Device d = device(deviceId);
        if (d.guest == null) {
            d.guest = new User();
            d.guest.id = newId();
            d.guest.guest = true;
            d.guest.created = now();
            d.guest.nickname = "Guest";
        }
        return d.guest;
    }

    Device device(String deviceId) {
        String key = deviceId == null ? "" : deviceId;
        Device d = devices.get(key);
        if (d == null) {
            d = new Device();
            d.firstSeen = now();
            devices.put(key, d);
        }
        return d;
    }

    String issueToken(User u) {
        String token = "tok-" + Wire.random(24);
        tokens.put(token, u.id);
        return token;
    }

    boolean canRead(User u, Chapter ch) {
        Long temp = u.tempUnlocks.get(ch.id);
        return ch.price == 0 || u.bought.contains(ch.id) || (temp != null && temp > now());
    }

    /** Unlocks one chapter with coins: refused when free, already bought or the balance is short. */
    void unlock(User u, Comic c, Chapter ch) {
        if (ch.price == 0) {
            throw new Fail(CHAPTER_FREE, "This chapter is free");
        }
        if (u.bought.contains(ch.id)) {
            throw new Fail(ALREADY_BOUGHT, "Chapter already unlocked");
        }
        if (u.coins < ch.price) {
            throw new Fail(NOT_ENOUGH, "Not enough coins");
        }
        u.coins -= ch.price;
        u.bought.add(ch.id);
        order(u, c, ch, ch.price, 1, 1, "Unlock chapter");
    }

    /** Unlocks every locked chapter of the list at once, or none when the balance is short. */
    int batchUnlock(User u, Comic c, List<Long> chapterIds) {
        List<Chapter> toBuy = new ArrayList<>();
        int cost = 0;
        for (long id : chapterIds) {
            Chapter ch = chapter(c, id);
            if (ch.price > 0 && !u.bought.contains(id) && !toBuy.contains(ch)) {
                toBuy.add(ch);
                cost += ch.price;
            }
        }
        if (toBuy.isEmpty()) {
            throw new Fail(ALREADY_BOUGHT, "Chapters already unlocked");
        }
        if (u.coins < cost) {
            throw new Fail(NOT_ENOUGH, "Not enough coins");
        }
        u.coins -= cost;
        for (Chapter ch : toBuy) {
            u.bought.add(ch.id);
        }
        order(u, c, toBuy.get(0), cost, toBuy.size(), 2, "Unlock " + toBuy.size() + " chapters");
        return cost;
    }

    void unlockWithPoints(User u, Comic c, Chapter ch) {
        if (ch.price == 0) {
            throw new Fail(CHAPTER_FREE, "This chapter is free");
        }
        if (u.bought.contains(ch.id)) {
            throw new Fail(ALREADY_BOUGHT, "Chapter already unlocked");
        }
        if (!spendPoints(u, c.title, ch.title, ch.point)) {
            throw new Fail(NOT_ENOUGH, "Not enough points");
        }
        u.bought.add(ch.id);
    }

    private void order(User u, Comic c, Chapter ch, int cost, int count, int type, String desc) {
        u.orders.add(0, new JSONObject().put("order_num", "O" + newId()).put("comic_id", c.id)
                .put("comic_title", c.title).put("chapter_id", ch.id).put("seq_no", ch.seq)
                .put("chapter_title", ch.title).put("create_time", now()).put("cost_count", cost)
                .put("chapter_count", count).put("type", type).put("consume_desc", desc));
    }

    /** A redeem code adds its coins once per user. */
    JSONObject redeem(User u, String code) {
        JSONArray codes = app.getJSONArray("redeem_codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            if (c.getString("code").equalsIgnoreCase(code == null ? "" : code.trim())) {
                if (!u.redeemed.add(c.getString("code"))) {
                    throw new Fail(CODE_USED, "This code has already been used");
                }
                u.coins += c.getInt("coins");
                return c;
            }
        }
        throw new Fail(BAD_CODE, "Invalid redeem code");
    }

    /** A tip moves coins out of the balance to the comic's leaderboard. */
    public void tip(User u, Comic c, int coins) {
        if (coins <= 0) {
            throw new Fail(BAD_PARAM, "Invalid amount");
        }
        if (u.coins < coins) {
            throw new Fail(NOT_ENOUGH, "Not enough coins");
        }
        u.coins -= coins;
        tips.add(new long[]{u.id, c.id, coins, now()});
        u.orders.add(0, new JSONObject().put("order_num", "T" + newId()).put("comic_id", c.id)
                .put("comic_title", c.title).put("chapter_id", 0).put("seq_no", 0).put("chapter_title", "")
                .put("create_time", now()).put("cost_count", coins).put("chapter_count", 0).put("type", 3)
                .put("consume_desc", "Tip"));
    }

    /** Coins tipped to a comic per user, highest first: {user id, coins}. */
    List<long[]> tipRanking(long comicId) {
        Map<Long, Long> sums = new LinkedHashMap<>();
        for (long[] t : tips) {
            if (t[1] == comicId) {
                sums.merge(t[0], t[2], Long::sum);
            }
        }
        List<long[]> list = new ArrayList<>();
        for (Map.Entry<Long, Long> e : sums.entrySet()) {
            list.add(new long[]{e.getKey(), e.getValue()});
        }
        list.sort((a, b) -> Long.compare(b[1], a[1]));
        return list;
    }

    long tipTotal(long comicId) {
        long sum = 0;
        for (long[] t : tips) {
            sum += t[1] == comicId ? t[2] : 0;
        }
        return sum;
    }

    void addPoints(User u, String title, int point) {
        Gain g = new Gain();
        g.title = title;
        g.point = point;
        g.left = point;
        g.time = now();
        g.expire = g.time + app.getInt("point_days") * 86400L;
        u.gains.add(0, g);
    }

    /** The point balance after moving what has expired to the expired list. */
    int points(User u) {
        int sum = 0;
        long now = now();
        for (Gain g : u.gains) {
            if (g.left > 0 && g.expire <= now) {
                u.pointExpired.add(0, new JSONObject().put("title", g.title).put("point", g.left)
                        .put("unlock_text", "Expired").put("record_type", 3).put("type", 1)
                        .put("record_time", g.expire).put("expire_at_time", g.expire));
                g.left = 0;
            }
            sum += g.left;
        }
        return sum;
    }

    int pointsExpiringSoon(User u) {
        int sum = 0;
        for (Gain g : u.gains) {
            sum += g.expire - now() < 3 * 86400L ? g.left : 0;
        }
        return sum;
    }

    /** Spends points, those that expire first first. */
    boolean spendPoints(User u, String title, String what, int point) {
        if (point <= 0 || points(u) < point) {
            return false;
        }
        List<Gain> order = new ArrayList<>(u.gains);
        order.sort((a, b) -> Long.compare(a.expire, b.expire));
        int need = point;
        for (Gain g : order) {
            int take = Math.min(need, g.left);
            g.left -= take;
            need -= take;
        }
        u.pointUse.add(0, new JSONObject().put("title", title).put("unlock_text", what).put("point", point)
                .put("record_time", now()));
        return true;
    }

    /** Resets the daily rewarded-ad count on a new day; returns the views left today. */
    int adsLeft(User u) {
        String today = day(now());
        if (!today.equals(u.adDate)) {
            u.adDate = today;
            u.adWatched = 0;
        }
        if (u.randKey.isEmpty()) {
            u.randKey = Wire.random(16);
        }
        return Math.max(0, app.getInt("ad_daily_limit") - u.adWatched);
    }

    /** Claims one rewarded-ad view: the sign is md5(md5("timestamp=..&remaining_num=..") + rand_key). */
    int claimAd(User u, String timestamp, String remaining, String sign) {
        int left = adsLeft(u);
        String expected = Wire.md5(Wire.md5("timestamp=" + timestamp + "&remaining_num=" + remaining) + u.randKey);
        if (!expected.equals(sign) || !String.valueOf(left).equals(remaining)) {
            throw new Fail(BAD_SIGN, "Invalid sign");
        }
        if (left == 0) {
            throw new Fail(NO_MORE_ADS, "No more rewards today");
        }
        u.adWatched++;
        u.adEver = true;
        u.lastAdDate = u.adDate;
        u.randKey = Wire.random(16);
        int points = app.getInt("ad_points");
        addPoints(u, "Rewarded video", points);
        return points;
    }

    /** Issues a 6-digit code for an e-mail address, at most once a minute. */
    String sendCode(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(BAD_EMAIL, "Invalid e-mail address");
        }
        String[] last = mailbox.get(email.toLowerCase(Locale.US));
        if (last != null && now() - Long.parseLong(last[1]) < 60) {
            throw new Fail(TOO_OFTEN, "Please wait a minute before asking for a new code");
        }
        String code = String.format(Locale.US, "%06d", (int) (Math.random() * 1000000));
        mailbox.put(email.toLowerCase(Locale.US), new String[]{code, String.valueOf(now())});
        return code;
    }

    /** Checks and uses up the code issued for an address (valid ten minutes). */
    void useCode(String email, String code) {
        String key = email == null ? "" : email.toLowerCase(Locale.US);
        String[] issued = mailbox.get(key);
        if (issued == null || !issued[0].equals(code) || now() - Long.parseLong(issued[1]) > 600) {
            throw new Fail(BAD_VERIFY_CODE, "Invalid verification code");
        }
        mailbox.remove(key);
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User newUser(String nickname, int authType) {
        User u = new User();
        u.id = newId();
        u.created = now();
        u.nickname = nickname;
        u.authType = authType;
        users.put(u.id, u);
        return u;
    }

    void deleteAccount(User u) {
        u.deleted = true;
        u.recoverToken = "rec-" + Wire.random(20);
        tokens.values().removeIf(id -> id == u.id);
    }

    // ---- read access for tests -------------------------------------------------------------

    /** The last code the server issued to an address and has not used yet, as a mailbox shows it. */
    public synchronized String issuedCode(String email) {
        String[] issued = mailbox.get(email.toLowerCase(Locale.US));
        return issued == null ? null : issued[0];
    }

    public synchronized User userByToken(String token) {
        Long id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized int balance(long userId) {
        return users.get(userId).coins;
    }

    public synchronized int pointBalance(long userId) {
        return points(users.get(userId));
    }

    /** Publishes a new version of the app (what v1/version/checkUpdate compares with). */
    public synchronized void releaseVersion(String version) {
        app.put("latest_version", version);
    }

    /** The id of the guest account the server gave the device, or 0. */
    public synchronized long guestId(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null || d.guest == null ? 0 : d.guest.id;
    }

    /** Whether the device gave its GDPR consent. */
    public synchronized boolean euConsent(String deviceId) {
        return devices.containsKey(deviceId) && devices.get(deviceId).euConsent;
    }

    public synchronized List<Long> favourites(long userId) {
        return new ArrayList<>(users.get(userId).favs.keySet());
    }
}
