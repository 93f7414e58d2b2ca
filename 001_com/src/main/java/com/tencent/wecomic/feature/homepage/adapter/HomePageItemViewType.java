/*
 * Integer view types for home page adapter rows, returned by getItemViewType to choose a view
 * holder. The constants sit inside an IntDef annotation for compile-time checking.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained only in class files and applicable only to local variables.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.LOCAL_VARIABLE})
@IntDef({HomePageItemViewType.banner, HomePageItemViewType.miniBanner, HomePageItemViewType.threeTab, HomePageItemViewType.twoSquareImage, HomePageItemViewType.threeVerticalImage
, HomePageItemViewType.horizontalImageRecyclerView, HomePageItemViewType.verticalImageRecyclerView
, HomePageItemViewType.twoHorizontalImage, HomePageItemViewType.oneLargeImage, HomePageItemViewType.squareImageRecyclerView
, HomePageItemViewType.rankList, HomePageItemViewType.advertisement, HomePageItemViewType.history, HomePageItemViewType.countdownClock})
public @interface HomePageItemViewType {
    // commonNetError and commonHeader are not in the IntDef list, and 12 is unused.
    int commonNetError = 100;
    int commonHeader = 200;
    int banner = 1;
    int miniBanner = 2;
    int threeTab = 3;
    int twoSquareImage = 4;
    int threeVerticalImage = 5;
    int twoHorizontalImage = 6;
    int oneLargeImage = 7;
    int rankList = 8;
    int horizontalImageRecyclerView = 9;
    int squareImageRecyclerView = 10;
    int verticalImageRecyclerView = 11;
    int history = 13;
    int advertisement = 14; // 广告
    int countdownClock = 15; // 倒计时
}
