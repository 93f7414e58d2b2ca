package com.tencent.wecomic.feature.guide.model.bean;

import androidx.annotation.Keep;

import com.tencent.wecomic.detail.bean.Comic;

import e.a.a.g.b;

import java.util.List;

/**
 * Holds the comic list read from the comic_list key; the list may be null if the key is absent.
 */
@Keep
public class RecommendDataResult {

    @b(name = "comic_list")
    public List<Comic> comicBeanList;
}
