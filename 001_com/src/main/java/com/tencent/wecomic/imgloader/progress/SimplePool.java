/*
 * Keeps a bounded stack of reusable ErrorInfo objects. acquire pops the most recently released
 * one, or builds a new one when the stack is empty. release pushes an object back unless it is
 * already held or the stack is full. mPoolSize tracks the list length.
 */
package com.tencent.wecomic.imgloader.progress;

import android.util.Log;

import com.tencent.wecomic.imgloader.custom.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

public class SimplePool {

    public static final String TAG = SimplePool.class.getSimpleName();
    private final List<ErrorInfo> mPool = new ArrayList<>();
    private int mPoolSize;
    private int mMaxSize;

    public SimplePool(int maxPoolSize) {
        this.mMaxSize = maxPoolSize;
    }

    /**
     * Compares by identity, so an equal but distinct ErrorInfo still counts as absent.
     */
    private boolean isInPool(ErrorInfo info) {
        for (int i = 0; i < mPoolSize; i++) {
            if (mPool.get(i) == info) {
                return true;
            }
        }
        return false;
    }

    public synchronized ErrorInfo acquire() {
        if (mPoolSize > 0) {
            // Taking from the end of the ArrayList avoids shifting the remaining elements.
            ErrorInfo errorInfo = mPool.remove(mPoolSize - 1);
            mPoolSize--;
            Log.i(TAG, "aquire size:" + mPoolSize + " poolSize:" + mPool.size());
            return errorInfo;
        } else {
            // handed out, so it is not kept in the pool until released
            ErrorInfo errorInfo = new ErrorInfo();
            Log.i(TAG, "aquire not size:" + mPoolSize + " poolSize:" + mPool.size());
            return errorInfo;
        }
    }

    public void recycle() {
        mPool.clear();
        mPoolSize = 0;
    }

    /**
     * Releasing an object that is already held keeps one copy and returns true. With 15 of 15
     * slots taken, as ProgressManager sizes it, the object is dropped and false is returned.
     */
    public synchronized boolean release(ErrorInfo info) {
        if (isInPool(info)) {
            return true;
        }
        Log.i(TAG, "relese before size:" + mPoolSize + " poolSize:" + mPool.size());
        if (mPoolSize < mMaxSize) {
            mPool.add(info);
            mPoolSize++;
            Log.i(TAG, "relese after size:" + mPoolSize + " poolSize:" + mPool.size());
            return true;
        } else {
            Log.i(TAG, "relese not size:" + mPoolSize + " poolSize:" + mPool.size());
            return false;
        }
    }
}
