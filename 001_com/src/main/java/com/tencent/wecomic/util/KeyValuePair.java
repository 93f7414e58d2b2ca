/*
 * Pairs a public string key with a public int value.
 */
package com.tencent.wecomic.util;

public class KeyValuePair {

    public String key;
    public int value;

    public KeyValuePair(String k, int v) {
        this.key = k;
        this.value = v;
    }
}
