package com.tencent.wecomic.base2;

import androidx.lifecycle.w;

public final class BooleanLiveData extends w<Boolean> {

    @Override
    public Boolean a() {
        Boolean value = super.a();
        return value != null ? value : false;
    }
}
