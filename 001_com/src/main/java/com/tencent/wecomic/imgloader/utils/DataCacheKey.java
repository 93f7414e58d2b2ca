/*
 * Disk cache key that pairs a source key with a signature. It hashes both into a digest and
 * compares on both. CacheUtils uses it with SafeKeyGenerator to rebuild the name under which a
 * URL's data is stored.
 */
package com.tencent.wecomic.imgloader.utils;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public class DataCacheKey implements Key {
    private final Key sourceKey;
    private final Key signature;

    public DataCacheKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The order matters: the source key is fed to the digest before the signature. Reordering
        // these calls changes every derived safe key, so existing entries would no longer be
        // found.
        sourceKey.updateDiskCacheKey(messageDigest);
        signature.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            // Equality needs both parts to match, which is consistent with hashCode below.
            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = sourceKey.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DataCacheKey{"
                + "sourceKey=" + sourceKey
                + ", signature=" + signature
                + '}';
    }

    public Key getSourceKey() {
        return sourceKey;
    }
}
