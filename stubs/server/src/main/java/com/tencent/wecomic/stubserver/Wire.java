package com.tencent.wecomic.stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's backend: the app's wire format read and written from the
 * server's side. Request bodies are Base64 of AES-128-CBC/PKCS5 (key and IV from SHA-256 of the
 * "TKey" setting) over JSON, sometimes URL-encoded first; the SC header is the md5 of the sorted
 * signed header pairs plus key (and body for POST); replies are 6 random characters, the value
 * of the base64-key header, then Base64 of the JSON envelope.
 */
final class Wire {

    /** The header names the app signs; any other header (b-imei, W-U-C...) is sent unsigned. */
    static final String[] SIGNED = {"User-Agent", "Resolution", "Version", "Device-Model",
            "System-Version", "System-Name", "Terminal", "Stream-Type", "Channel", "Accept-Language",
            "Network", "Access-Token", "Device-Id", "Time-Zone"};

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Wire() {
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SC value for the given signed headers (null values skipped), key and optional body. */
    static String sign(Map<String, String> headers, String key, String body) {
        TreeMap<String, String> pairs = new TreeMap<>();
        for (String name : SIGNED) {
            if (headers.get(name) != null) {
                pairs.put(name, headers.get(name));
            }
        }
        pairs.put("key", key);
        if (body != null) {
            pairs.put("body", body);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(sb.toString());
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(d, 0, 16, "AES"), new IvParameterSpec(d, 16, 16));
        return c;
    }

    /** Reverses the app's body cipher; the plain text may be JSON or URL-encoded JSON. */
    static JSONObject decryptBody(String base64, String key) throws Exception {
        byte[] enc = Base64.getMimeDecoder().decode(base64.trim());
        String text = new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(enc), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        if (!text.startsWith("{")) {
            text = URLDecoder.decode(text, "UTF-8");
        }
        return new JSONObject(text);
    }

    static String random(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    /** The reply body for the value of the base64-key header. */
    static String encodeReply(String json, String base64Key) {
        return random(6) + base64Key + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String q) {
        Map<String, String> map = new HashMap<>();
        if (q == null || q.isEmpty()) {
            return map;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
                // a malformed pair is dropped
            }
        }
        return map;
    }

    /** Splits a multipart/form-data body: text parts go to fields, the file part to the result. */
    static byte[] multipart(byte[] body, String contentType, Map<String, String> fields) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] delim = ("--" + contentType.substring(b + 9).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headEnd + 4, next - 2 - (headEnd + 4));
            String name = attr(head, "name");
            if (attr(head, "filename") != null) {
                file = content.toByteArray();
            } else if (name != null) {
                fields.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + name.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
