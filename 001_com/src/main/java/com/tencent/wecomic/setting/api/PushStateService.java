package com.tencent.wecomic.setting.api;

import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.push.bean.PushState;

import io.reactivex.Observable;

import retrofit2.http.GET;

/**
 * The server's notification switch of this user, the list SettingsFragment and OpenPushChecker
 * read: data.switch_list.notification_state, 2 when push is on.
 */
public interface PushStateService {
    /**
     * There is no leading slash, so Retrofit resolves the path under the base URL's own path.
     */
    @GET("v1/UserSwitch/getSwitchList")
    Observable<BaseResult<PushState>> getPushState();
}
