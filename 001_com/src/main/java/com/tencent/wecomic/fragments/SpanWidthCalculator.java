package com.tencent.wecomic.fragments;

public class SpanWidthCalculator {

    /**
     * 把一个横向的 recyclerView, 在不同的 span 下, 尽可能的保证视觉等宽
     *
     * @param rvWidth      recyclerView 的视觉宽度, 包含 leftPadding rightPadding
     * @param leftPadding  改 recyclerView 的 left 方向的 padding 大小
     * @param decorWidth   item 之间的间隔
     * @param spanCount    当前的 spanCount 个数
     * @return result spacing panding config for each spanCount and position
     */
    public static int[] computeSpanWidths(int rvWidth, int leftPadding, int decorWidth, int spanCount) {
        // Accepted span counts are 1 to 31.
        if (spanCount <= 0) {
            throw new IllegalArgumentException("span count is 0 or too large.");
        }
        if (spanCount >= 32) {
            throw new IllegalArgumentException("span count is 0 or too large.");
        }

        // Each column has two entries: 2i is its left spacing and 2i+1 its right. A column's left
        // + itemDraw + right comes to about rvWidth / spanCount.
        float values[] = new float[spanCount * 2];
        float hope = (float) rvWidth / spanCount;
        int decorTotalWidth = decorWidth * (spanCount - 1);
        // Take width 1000, padding 20, decor 10 and 4 spans. They give hope 250 and itemDraw 930 /
        // 4 = 232, and spacings 20,-2 12,6 4,14 -2,20.
        int itemDraw = (rvWidth - leftPadding * 2 - decorTotalWidth) / spanCount;
        for (int i = 0; i < spanCount; i++) {
            if (i == 0) {
                values[0] = leftPadding;
                values[1] = hope - values[0] - itemDraw;
            } else if (i == spanCount - 1) {
                values[i * 2] = hope - leftPadding - itemDraw;
                values[i * 2 + 1] = leftPadding;
            } else {
                values[i * 2] = i * (itemDraw + decorWidth) + leftPadding - i * hope;
                values[i * 2 + 1] = hope - itemDraw - values[i * 2];
            }
        }

        int result[] = new int[values.length];
        int accum = 0;
        for (int i = 0; i < spanCount * 2; i++) {
            if (i != spanCount * 2 - 1) {
                result[i] = Math.round(values[i]);
                accum += result[i];
            } else {
                // The last entry takes the rounding remainder, so all entries plus spanCount *
                // itemDraw sum to exactly rvWidth.
                result[i] = rvWidth - accum - itemDraw * spanCount;
            }
        }

        return result;
    }
}
