/*
 * Exposes a ViewModel that turns a category number into a paged stream of Comic items. A Pager is
 * built around a factory that creates a fresh ComicPagingSource for that category. The resulting
 * flow is cached in the ViewModel scope, so collectors that resubscribe get the pages already
 * loaded until the ViewModel is cleared.
 */
package com.tencent.wecomic.comicpaging;

import androidx.lifecycle.ViewModelKt;
import androidx.paging.CachedPagingDataKt;
import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingData;
import androidx.paging.PagingSource;

import com.tencent.wecomic.base2.LoadingViewModel;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.ranking.data.ComicPagingSource;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.Flow;

public final class ComicPagingViewModel extends LoadingViewModel {
	/**
	 * Pages of 10 items are loaded, with a prefetch starting when 3 items from an edge remain.
	 * Placeholders are off, so the list holds only loaded items.
	 */
	private final PagingConfig pagingConfig = new PagingConfig(10, 3, false);

	public final Flow<PagingData<Comic>> loadComicPages(int category) {
		// Each call builds a new Pager and a new cached flow, so a screen should keep the returned
		// flow rather than call this again for the same category.
		return CachedPagingDataKt.cachedIn(new Pager<>(pagingConfig, new PagingSourceFactory(category)).getFlow(), ViewModelKt.getViewModelScope(this));
	}

	/**
	 * Pager calls invoke() every time it needs a new source, for example after invalidation. Each
	 * new source restarts from the captured category.
	 */
	final class PagingSourceFactory implements Function0<PagingSource<Integer, Comic>> {
		final int category;

		PagingSourceFactory(int category) {
			this.category = category;
		}

		@Override
		public final PagingSource<Integer, Comic> invoke() {
			return new ComicPagingSource(category);
		}
	}
}
