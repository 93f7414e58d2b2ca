package com.tencent.wecomic.comicpaging;

import androidx.lifecycle.f0;

import com.tencent.wecomic.base2.LoadingViewModel;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.ranking.data.ComicPagingSource;

import d.q.g_2;
import d.q.r0;
import d.q.s0;
import d.q.t0;
import d.q.w0;

import i.n;

import kotlinx.coroutines.s2.d_2;

@n
public final class ComicPagingViewModel extends LoadingViewModel {
	private final s0 pagingConfig = new s0(10, 3, false, 0, 0, 0, 56, null);

	public final d_2<t0<Comic>> loadComicPages(int category) {
		return g_2.a(new r0(pagingConfig, null, new PagingSourceFactory(category), 2, null).a(), f0.a(this));
	}

	final class PagingSourceFactory implements i.f0.b.a<w0<Integer, Comic>> {
		final int category;

		PagingSourceFactory(int category) {
			this.category = category;
		}

		@Override
		public final w0<Integer, Comic> c() {
			return new ComicPagingSource(category);
		}
	}
}
