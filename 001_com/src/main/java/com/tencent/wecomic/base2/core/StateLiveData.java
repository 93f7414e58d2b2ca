package com.tencent.wecomic.base2.core;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData that holds a state (StateManager's SwitchState), set and read by its owner.
 */
public class StateLiveData<T> extends MutableLiveData<T> {
}
