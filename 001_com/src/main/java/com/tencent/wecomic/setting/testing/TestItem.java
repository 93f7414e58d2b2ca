/*
 * Row model for the test list whose status flows through LiveData: updateStatus posts a value from
 * any thread, and the observer registered in the constructor copies it into status on the main
 * thread and asks the adapter to refresh this row's position. status starts at 0, while title and
 * position never change.
 */
package com.tencent.wecomic.setting.testing;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.MutableLiveData;

import com.tencent.lib.multi.MultiTypeAdapter;

public class TestItem {
    public final MutableLiveData<Integer> statusLiveData;
    private MultiTypeAdapter<TestItem> adapter;
    public final String title;
    public int status ;
    public final int position;


    public TestItem(String title, MultiTypeAdapter<TestItem> adapter, int position) {
        statusLiveData = new MutableLiveData<>();
        status = 0;
        this.title = title;
        this.position = position;
        this.adapter = adapter;
        // Each status change is pushed to the adapter as a partial-update payload
        statusLiveData.observeForever(this::notifyStatusChanged);
    }

    /**
     * Both run helpers hand the runnable to the same IO executor.
     */
    @SuppressLint("RestrictedApi")
    public void runOnWorkerThread(Runnable runnable) {
        ArchTaskExecutor.getIOThreadExecutor().execute(runnable);
    }

    @SuppressLint("RestrictedApi")
    public void runOnSingleThread(Runnable runnable) {
        ArchTaskExecutor.getIOThreadExecutor().execute(runnable);
    }

    public void updateStatus(int status) {
        statusLiveData.postValue(status);
    }

    public void notifyStatusChanged(int status) {
        this.status = status;
        Log.e("===>", "notifyItemChanged:" + position + " " + status);
        adapter.notifyItemChanged(position, this.status);
    }

}
