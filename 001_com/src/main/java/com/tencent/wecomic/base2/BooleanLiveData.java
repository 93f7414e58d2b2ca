/*
 * Boolean LiveData whose getValue returns false instead of null while no value is set.
 */
package com.tencent.wecomic.base2;

import androidx.lifecycle.MutableLiveData;

public final class BooleanLiveData extends MutableLiveData<Boolean> {

    @Override
    public Boolean getValue() {
        Boolean value = super.getValue();
        return value != null ? value : false;
    }
}
