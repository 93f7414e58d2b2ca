/*
 * Supplies the MutableLiveData that NetworkCheckViewModel creates lazily and posts completed
 * record lists to; the shared INSTANCE is what it passes to LazyKt.lazy.
 */
package com.tencent.wecomic.networkcheck;

import androidx.lifecycle.MutableLiveData;

import com.tencent.wecomic.setting.testing.model.TestRecord;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.List;

final class RecordLiveDataFactory extends Lambda<MutableLiveData<List<? extends TestRecord>>> implements Function0<MutableLiveData<List<? extends TestRecord>>> {
    public static final RecordLiveDataFactory INSTANCE = new RecordLiveDataFactory();

    RecordLiveDataFactory() {
        super(0);
    }

    @Override
    public final MutableLiveData<List<? extends TestRecord>> invoke() {
        // Returns a new, empty LiveData each call; the lazy holder calls it only once.
        return new MutableLiveData<>();
    }
}
