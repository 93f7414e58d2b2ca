/*
 * Defines the int codes 1 to 9 that name each row kind of the new-user list;
 * BaseViewHolder.getViewHolder switches on them to pick a holder class. @IntDef lets lint flag
 * ints outside this set.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@IntDef({
        NewUserItemViewType.LOGIN_TIPS,
        NewUserItemViewType.COMMON_HEADER,
        NewUserItemViewType.TWO_SQUARE_IMAGE,
        NewUserItemViewType.SINGLE_HORIZONTAL_IMAGE,
        NewUserItemViewType.DOWN_TIME,
        NewUserItemViewType.UP_AND_DOWN,
        NewUserItemViewType.SECTION_LOAD_RETRY,
        NewUserItemViewType.LOAD_RETRY,
        NewUserItemViewType.LOADING})
@Target({ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.CLASS)
public @interface NewUserItemViewType {
    int LOGIN_TIPS = 1;
    int COMMON_HEADER = 2;
    int TWO_SQUARE_IMAGE = 3;
    int SINGLE_HORIZONTAL_IMAGE = 4;
    int DOWN_TIME = 5;
    int UP_AND_DOWN = 6;
    int SECTION_LOAD_RETRY = 7;
    int LOAD_RETRY = 8;
    int LOADING = 9;
}
