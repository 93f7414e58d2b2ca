// Stand-in for Paging 3's PagingData (Paging 3 is not served): one paging session's pages and load states.
package androidx.paging

class PagingData<T : Any> internal constructor(internal val fetcher: PageFetcher<*, T>)

/** Loads the pages of one session, in order, from a PagingSource that a refresh replaces. */
internal class PageFetcher<Key : Any, Value : Any>(
    val config: PagingConfig,
    private val factory: () -> PagingSource<Key, Value>
) {
    interface Listener<Value> {
        fun onRefreshed(old: List<Value>)

        fun onAppended(start: Int, count: Int)

        fun onStates()
    }

    val items = ArrayList<Value>()
    var listener: Listener<Value>? = null
    var started = false
        private set
    var refreshState: LoadState = LoadState.NotLoading(false)
        private set
    var appendState: LoadState = LoadState.NotLoading(false)
        private set
    private var source: PagingSource<Key, Value>? = null
    private var nextKey: Key? = null

    val states: CombinedLoadStates
        get() = CombinedLoadStates(refreshState, appendState, LoadStates(appendState))

    suspend fun refresh() {
        started = true
        refreshState = LoadState.Loading
        listener?.onStates()
        val src = factory()
        source = src
        // The first load asks for only pageSize items in this stub, unlike Paging 3, where the
        // initial load defaults to three times pageSize.
        when (val result = src.load(PagingSource.LoadParams(null, config.pageSize))) {
            is PagingSource.LoadResult.Page -> {
                val old = ArrayList(items)
                items.clear()
                items.addAll(result.data)
                nextKey = result.nextKey
                refreshState = LoadState.NotLoading(false)
                appendState = LoadState.NotLoading(nextKey == null)
                listener?.onRefreshed(old)
            }
            is PagingSource.LoadResult.Error -> refreshState = LoadState.Error()
        }
        listener?.onStates()
    }

    suspend fun append() {
        val src = source ?: return
        val key = nextKey ?: return
        appendState = LoadState.Loading
        listener?.onStates()
        when (val result = src.load(PagingSource.LoadParams(key, config.pageSize))) {
            is PagingSource.LoadResult.Page -> {
                val start = items.size
                items.addAll(result.data)
                nextKey = result.nextKey
                appendState = LoadState.NotLoading(nextKey == null)
                listener?.onAppended(start, result.data.size)
            }
            is PagingSource.LoadResult.Error -> appendState = LoadState.Error()
        }
        listener?.onStates()
    }
}
