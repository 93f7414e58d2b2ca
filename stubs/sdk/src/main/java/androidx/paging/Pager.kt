// Stand-in for Paging 3's Pager (Paging 3 is not served): the entry that yields the paged data.
package androidx.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class Pager<Key : Any, Value : Any>(
    private val config: PagingConfig,
    private val pagingSourceFactory: () -> PagingSource<Key, Value>
) {
    /** Each collection starts a new paging session; the first page loads once an adapter shows it. */
    val flow: Flow<PagingData<Value>> = flow {
        emit(PagingData(PageFetcher(config, pagingSourceFactory)))
    }
}
