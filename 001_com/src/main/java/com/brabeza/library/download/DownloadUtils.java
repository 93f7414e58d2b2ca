/*
 * Static helpers for the download package: null-tolerant string comparison, array filling, JSON
 * conversion of the arrays DownloadTask stores, Bundle size measurement and a shared-prefix search
 * over strings.
 */
package com.brabeza.library.download;

import android.os.Bundle;
import android.os.Parcel;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;

class DownloadUtils
{
    public static boolean stringsEqual(String a, String b)
    {
        // True when both are null or both hold equal text; a single null gives false.
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    public static void fillLongArray(long[] array, long value)
    {
        if (array != null) {
            int size = array.length;
            for (int i = 0; i < size; ++i) {
                array[i] = value;
            }
        }
    }

    public static void fillIntArray(int[] array, int value)
    {
        if (array != null) {
            int size = array.length;
            for (int i = 0; i < size; ++i) {
                array[i] = value;
            }
        }
    }

    static <T> String toJsonArray(T[] array)
    {
        int size = array.length;
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < size; ++i) {
            jsonArray.put(array[i]);
        }
        return jsonArray.toString();
    }

    /**
     * Produces the JSON text that DownloadTask writes under _length_array, e.g. {4000, -1} becomes
     * [4000,-1].
     */
    static String toJsonLongArray(long[] array)
    {
        int size = array.length;
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < size; ++i) {
            jsonArray.put(array[i]);
        }
        return jsonArray.toString();
    }

    /**
     * Returns null when the input is null or is not valid JSON, or when an element, a JSON null
     * included, does not match clazz.
     */
    static <T> T[] jsonToArray(Class<T> clazz, String jsonArrayString)
    {
        if (jsonArrayString != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                int size = jsonArray.length();
                T[] array = (T[]) Array.newInstance(clazz, size);
                for (int i = 0; i < size; ++i) {
                    array[i] = (T) jsonArray.get(i);
                }
                return array;
            } catch (JSONException | ArrayStoreException ignored) {}
        }
        return null;
    }

    /**
     * Returns null when the input is null, not valid JSON, or holds an element that getLong
     * rejects.
     */
    static long[] jsonToLongArray(String jsonArrayString)
    {
        if (jsonArrayString != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                int size = jsonArray.length();
                long[] array = new long[size];
                for (int i = 0; i < size; ++i) {
                    array[i] = jsonArray.getLong(i);
                }
                return array;
            } catch (JSONException ignored) {}
        }
        return null;
    }

    static int bundleSize(Bundle bundle)
    {
        // Writes the bundle into a pooled Parcel and reads back its byte size; null gives 0, and
        // the Parcel is recycled after measuring.
        int size = 0;
        if (bundle != null) {
            Parcel p = Parcel.obtain();
            p.writeBundle(bundle);
            size = p.dataSize();
            p.recycle();
        }
        return size;
    }

    static String commonPrefix(String[] strings)
    {
        // Returns an empty string for a null or empty array, and a one-element array returns that
        // element.
        if (strings == null || strings.length == 0) {
            return "";
        }

        String common = strings[0];

        // Each string shortens the running prefix: "/a/b1" and "/a/b2" give "/a/b"; as soon as no
        // character matches, including an empty string, the result is "" at once.
        for (int i = 1; i < strings.length; ++i) {
            int j = 0;
            String current = strings[i];
            while (j < common.length() && j < current.length()) {
                if (common.charAt(j) != current.charAt(j)) {
                    break;
                }
                ++j;
            }

            // no common characters
            if (j == 0) {
                return "";
            }

            common = common.substring(0, j);
        }

        return common;
    }
}
