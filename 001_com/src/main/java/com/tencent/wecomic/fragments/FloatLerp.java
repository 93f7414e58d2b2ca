/*
 * Maps a fraction to a value between a stored start and end.
 */
package com.tencent.wecomic.fragments;

public class FloatLerp {
    private float start;
    private float end;

    public void setRange(float start, float end) {
        this.start = start;
        this.end = end;
    }

    /**
     * n = 0 gives start and n = 1 gives end; with range 10 to 20, n = 0.5 gives 15.
     */
    public float lerp(float n) {
        return start + n * (end - start);
    }
}
