/*
 * Holds the measurements of one decode: elapsed time, an event type label and whether the source
 * was memory or local. Equality and hash use only the type label, so events that differ in
 * duration or source still compare equal.
 */
package com.tencent.wecomic.imgloader.sharpp;

import android.text.TextUtils;

public class DecodeEvent {
    /**
     * Milliseconds, set by SharpPStreamBitmapDecoder.decode on both success and failure.
     */
    private long duration;
    private String decodeEventType = "default";
    private DecodeType decodeType;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class check, so subclasses are never equal to a DecodeEvent.
        if (o == null || DecodeEvent.class != o.getClass()) return false;

        DecodeEvent that = (DecodeEvent) o;
        return TextUtils.equals(decodeEventType, that.decodeEventType);
    }

    public String getDecodeEventType() {
        return decodeEventType;
    }

    public DecodeType getDecodeType() {
        return decodeType;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int hashCode() {
        return decodeEventType.hashCode();
    }

    public void setDecodeEventType(String decodeEventType) {
        this.decodeEventType = decodeEventType;
    }

    public void setDecodeType(DecodeType decodeType) {
        this.decodeType = decodeType;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public enum DecodeType {
        MEMORY, LOCAL
    }
}
