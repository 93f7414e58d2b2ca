package com.tencent.wecomic.compat;

public final class R {}
