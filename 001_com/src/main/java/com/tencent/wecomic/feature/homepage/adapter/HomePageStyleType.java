/*
 * Integer style types carried by each HomePageModuleData. HomePageAdapter switches on them to
 * decide a module's minimum item count, whether it gets a header, and how its data splits into
 * rows.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.LOCAL_VARIABLE})
@IntDef({HomePageStyleType.netErrorModule, HomePageStyleType.bannerModule, HomePageStyleType.miniBannerModule, HomePageStyleType.threeTabModule,
        HomePageStyleType.twoLineTwoSquareImageModule, HomePageStyleType.twoLineThreeVerticalImageModule, HomePageStyleType.twoLineTwoHorizontalIMageModule
        , HomePageStyleType.oneAndThreeImageModule, HomePageStyleType.rankListModule, HomePageStyleType.horizontalImageScrollModule
        , HomePageStyleType.squareImageScrollModule, HomePageStyleType.verticalImageScrollModule, HomePageStyleType.historyModule
        , HomePageStyleType.advertisementModule, HomePageStyleType.countdownClockModule
})
public @interface HomePageStyleType {
    // HomePageAdapter has no case for netErrorModule or advertisementModule, so such modules
    // produce no rows.
    int netErrorModule = 100;
    int bannerModule = 1;
    int miniBannerModule = 2;
    int threeTabModule = 3;
    int twoLineTwoSquareImageModule = 4;
    int twoLineThreeVerticalImageModule = 5;
    int twoLineTwoHorizontalIMageModule = 6;
    // 7 is unused. From here, style values differ from view types; for example, rankListModule is
    // 9 while the rankList view type is 8.
    int oneAndThreeImageModule = 8;
    int rankListModule = 9;
    int horizontalImageScrollModule = 10;
    int squareImageScrollModule = 11;
    int verticalImageScrollModule = 12;
    int historyModule = 13;
    int advertisementModule = 14; // 广告
    int countdownClockModule = 15; // 倒计时
}
