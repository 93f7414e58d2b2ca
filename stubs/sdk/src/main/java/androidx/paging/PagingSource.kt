// Stand-in for Paging 3's PagingSource (Paging 3 is not served): loads one page of items by key.
package androidx.paging

abstract class PagingSource<Key : Any, Value : Any> {
    /** The page to load: its key (null for the first page) and how many items are wanted. */
    class LoadParams<Key : Any>(val key: Key?, val loadSize: Int)

    sealed class LoadResult<Key : Any, Value : Any> {
        /** A loaded page; a null nextKey means the end of the data. */
        class Page<Key : Any, Value : Any>(val data: List<Value>, prevKey: Key?, val nextKey: Key?) : LoadResult<Key, Value>()

        class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()
    }

    abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>
}
