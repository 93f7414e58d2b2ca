/*
 * Integer overlay type codes inside an IntDef annotation, so int variables can be checked against
 * them at compile time.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.LOCAL_VARIABLE})
@IntDef({OperationInfoType.OVERLAY_TYPE_FREE, OperationInfoType.OVERLAY_TYPE_DISCOUNT, OperationInfoType.OVERLAY_TYPE_NEW
        , OperationInfoType.OVERLAY_TYPE_CRAZY_UPDATE, OperationInfoType.OVERLAY_TYPE_UPDATE_MORE})
public @interface OperationInfoType {
    int OVERLAY_TYPE_FREE = 1; // 限免
    int OVERLAY_TYPE_DISCOUNT = 2; // 漫币折扣
    int OVERLAY_TYPE_NEW = 3; // 新作
    int OVERLAY_TYPE_CRAZY_UPDATE = 4; // 连更
    int OVERLAY_TYPE_UPDATE_MORE = 5; // 有更新
    // OVERLAY_TYPE_UPDATE, value 6, is not listed in the IntDef above.
    int OVERLAY_TYPE_UPDATE = 6;        // 强制角标为更新
}
