/*
 * RxJava observer base for calls that return BaseResult. It times each call from subscription to
 * completion or error and turns each result into onSuccess or onFailure. Subclasses must implement
 * those two methods; onStart and onFinished are optional hooks.
 */
package com.tencent.wecomic.net.utils;

import com.tencent.wecomic.net.bean.BaseResult;

import app.config.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class OnHttpCallback<T> implements Observer<BaseResult<T>> {
    private long mStartTime;

    protected void onStart() {

    }

    protected abstract void onFailure(String s);

    protected abstract void onSuccess(T data);

    protected void onFinished(long duration) {

    }

    @Override
    public void onComplete() {
        Logger.i("===>", "onComplete");
        onFinished(System.currentTimeMillis() - mStartTime);
    }

    @Override
    public void onError(Throwable e) {
        // onFinished runs before onFailure, so the duration is reported first. The failure message
        // is "err:" followed by the exception's message.
        onFinished(System.currentTimeMillis() - mStartTime);

        e.printStackTrace();
        onFailure("err:" + e.getMessage());
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        mStartTime = System.currentTimeMillis();
        onStart();
    }

    @Override
    public void onNext(BaseResult<T> tBaseResult) {
        // A successful code with null data also counts as a failure. The message includes the
        // code, msg and data, for example "error_code:5 msg:x data:null".
        if (!tBaseResult.isSuccessful() || tBaseResult.data == null) {
            onFailure("error_code:" + tBaseResult.error_code + " msg:" + tBaseResult.msg + " data:" + tBaseResult.data);
        } else {
            // Exceptions thrown by onSuccess are caught here and reported through onFailure, so
            // they do not reach onError.
            try {
                onSuccess(tBaseResult.data);
            } catch (Exception e) {
                e.printStackTrace();
                onFailure("" + e.getMessage());
            }
        }
    }
}
