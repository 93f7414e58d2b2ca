package com.tencent.wecomic.guide;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.w;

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

import g.a.f_2;
import g.a.g_2;
import g.a.h_2;
import g.a.q.d_2;

import java.util.ArrayList;
import java.util.List;

import m.m_2;

public class GenresSelectViewModel extends LoadingViewModel {
    public final w<List<CategoryBean>> categories;
    public final w<String> errorEvent;
    public final w<List<Comic>> comics = new w<List<Comic>>();
    public final w<String> errorMessage = new w<String>();

    public GenresSelectViewModel() {
        categories = new w<List<CategoryBean>>();
        errorEvent = new w<String>();
    }

    private List<CategoryBean> loadLocalCategories() {
        String categoryFilename = getCacheFileName();
        String data = AppUtils.readAssetFile(WeComicsApp.getInstance(), categoryFilename);
        List<CategoryBean> categories = e.a.a.a.a(data, CategoryBean.class);
        // A null parse result becomes an empty list, which the subscriber treats as an error.
        return categories != null ? categories : new ArrayList<CategoryBean>(2);
    }

    public void loadCategories(Fragment fragment) {
        // Reading and parsing the asset runs on the io scheduler. The result is delivered on the
        // scheduler from g.a.n.b.a.a(), and the subscription is dropped at ON_DESTROY.
        f_2.a(new h_2<List<CategoryBean>>() {
                @Override public void a(g_2<List<CategoryBean>> emitter) {
                    emitter.b(loadLocalCategories());
                }
            })
                .b(SchedulerProviders.io())
                .a(g.a.n.b.a.a())
                .a(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .a(new d_2<List<CategoryBean>>() {
                    @Override
                    public void accept(List<CategoryBean> categoryBeans) {
                        // Both an empty list and a thrown error lead to the same retry message on
                        // errorEvent.
                        if (!AppUtils.isListEmpty(categoryBeans)) {
                            categories.a(categoryBeans);
                        } else {
                            errorEvent.a(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                        }
                    }
                }, new d_2<Throwable>() {
                    @Override public void accept(Throwable throwable) {
                        errorEvent.a(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                    }
                });
    }

    private String getCacheFileName() {
        // Example: a language tag "en" gives "guide_category_en.json". Each language needs its own
        // asset file or loading fails.
        return "guide_category_" + WeComicsApp.getInstance().getLanguageTag() + ".json";
    }

    /**
     * 加载推荐漫画数据
     */
    public void loadRecommendComics(Fragment fragment, String tagList) {
        RetrofitManager.getInstance().createService(GuideTagApi.class)
                .saveGuideTagList(tagList)
                .b(SchedulerProviders.io())
                .a(g.a.n.b.a.a())
                .a(SchedulerProviders.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .a(
                        new d_2<m_2<BaseResult<RecommendDataResult>>>() {
                            @Override
                            public void accept(m_2<BaseResult<RecommendDataResult>> result) {
                                // A null body changes nothing: neither comics nor errorMessage is
                                // set.
                                if (result.a() != null) {
                                    // Success needs all three: a successful result, non-null data,
                                    // and a non-empty comic list. Anything else sets errorMessage.
                                    if (result.a().isSuccessful()
                                            && result.a().data != null
                                            && !AppUtils.isListEmpty(result.a().data.comicBeanList)) {
                                        comics.b(result.a().data.comicBeanList);
                                    } else {
                                        errorMessage.a(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                                    }
                                }
                            }
                        },
                        new d_2<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // Network or parse failures show the same retry message as an
                                // empty result.
                                errorMessage.a(WeComicsApp.getInstance().getResources().getString(R.string.bldl_error_touch_retry));
                            }
                        });
    }
}
