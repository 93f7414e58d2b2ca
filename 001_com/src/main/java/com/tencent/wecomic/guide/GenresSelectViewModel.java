/*
 * Loads the genre list from a bundled JSON asset chosen by the app locale's language and publishes
 * it through categories, or publishes a retry message through errorEvent. It also sends the picked
 * tag list to GuideTagApi and publishes the returned comics through comics, or a message through
 * errorMessage. Both loads read on the io scheduler, deliver on the main thread and are dropped
 * when the given fragment reaches ON_DESTROY. GenresSelectFragment observes categories and
 * errorEvent.
 */
package com.tencent.wecomic.guide;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.alibaba.fastjson.JSON;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base2.LoadingViewModel;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.feature.guide.model.bean.CategoryBean;
import com.tencent.wecomic.feature.guide.model.bean.RecommendDataResult;
import com.tencent.wecomic.feature.guide.api.GuideTagApi;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.util2.AppUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class GenresSelectViewModel extends LoadingViewModel {
    public final MutableLiveData<List<CategoryBean>> categories;
    public final MutableLiveData<String> errorEvent;
    public final MutableLiveData<List<Comic>> comics = new MutableLiveData<List<Comic>>();
    public final MutableLiveData<String> errorMessage = new MutableLiveData<String>();

    public GenresSelectViewModel() {
        categories = new MutableLiveData<List<CategoryBean>>();
        errorEvent = new MutableLiveData<String>();
    }

    /**
     * A null parse result is replaced by an empty list, which loadCategories then reports as an
     * error rather than as an empty grid.
     */
    private List<CategoryBean> loadLocalCategories() {
        String categoryFilename = getCacheFileName();
        String data = AppUtils.readAssetFile(WeComicsApp.getInstance(), categoryFilename);
        List<CategoryBean> categories = JSON.parseArray(data, CategoryBean.class);
        return categories != null ? categories : new ArrayList<CategoryBean>(2);
    }

    public void loadCategories(Fragment fragment) {
        // Reading and parsing the asset runs on the io scheduler. The result is delivered on the
        // main thread, and the subscription is dropped at ON_DESTROY.
        Observable.create(new ObservableOnSubscribe<List<CategoryBean>>() {
                @Override public void subscribe(ObservableEmitter<List<CategoryBean>> emitter) {
                    // A single list is emitted. An exception while reading or parsing goes to the
                    // error consumer through Observable.create.
                    emitter.onNext(loadLocalCategories());
                }
            })
                .subscribeOn(SchedulerProviders.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(SchedulerProviders.<List<CategoryBean>>bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(new Consumer<List<CategoryBean>>() {
                    @Override
                    public void accept(List<CategoryBean> categoryBeans) {
                        // An empty list and a failure both post the same retry string, so
                        // observers cannot tell them apart.
                        if (!AppUtils.isListEmpty(categoryBeans)) {
                            categories.postValue(categoryBeans);
                        } else {
                            errorEvent.postValue(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) {
                        errorEvent.postValue(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                    }
                });
    }

    /**
     * The asset name follows the locale's language code; for example, English gives
     * "guide_category_en.json".
     */
    private String getCacheFileName() {
        return "guide_category_" + WeComicsApp.getInstance().getLocale().getLanguage() + ".json";
    }

    /**
     * 加载推荐漫画数据
     */
    public void loadRecommendComics(Fragment fragment, String tagList) {
        // tagList is sent as given, for example the JSON array string the fragment builds. A
        // result counts as success only with a successful body, non-null data and a non-empty
        // comic list. Every other outcome, including a network error, posts the retry string to
        // errorMessage.
        RetrofitManager.getInstance().createService(GuideTagApi.class)
                .saveGuideTagList(tagList)
                .subscribeOn(SchedulerProviders.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(SchedulerProviders.<Response<BaseResult<RecommendDataResult>>>bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(
                        new Consumer<Response<BaseResult<RecommendDataResult>>>() {
                            @Override
                            public void accept(Response<BaseResult<RecommendDataResult>> result) {
                                // A null body (non-success HTTP status) sets errorMessage.
                                if (result.body() != null) {
                                    if (result.body().isSuccessful()
                                            && result.body().data != null
                                            && !AppUtils.isListEmpty(result.body().data.comicBeanList)) {
                                        // setValue is allowed here because observeOn has already
                                        // moved delivery to the main thread.
                                        comics.setValue(result.body().data.comicBeanList);
                                    } else {
                                        errorMessage.postValue(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                                    }
                                } else {
                                    errorMessage.postValue(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                errorMessage.postValue(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                            }
                        });
    }
}
