// Stand-in for Paging 3's PagingDataAdapter (Paging 3 is not served): a RecyclerView adapter that pages as it binds.
package androidx.paging

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.channels.Channel

/**
 * submitData runs the session's loads until a newer submit cancels it: the first page at once,
 * the next one when an item within prefetchDistance of the end is bound.
 */
abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {
    private var fetcher: PageFetcher<*, T>? = null
    private var commands: Channel<Boolean>? = null
    private var appendQueued = false
    private val loadStateListeners = ArrayList<(CombinedLoadStates) -> Unit>()

    private val fetcherListener = object : PageFetcher.Listener<T> {
        override fun onRefreshed(old: List<T>) = dispatchDiff(old, fetcher?.items ?: emptyList())

        override fun onAppended(start: Int, count: Int) = notifyItemRangeInserted(start, count)

        override fun onStates() {
            val states = fetcher?.states ?: return
            for (l in ArrayList(loadStateListeners)) l(states)
        }
    }

    suspend fun submitData(pagingData: PagingData<T>) {
        val old = snapshotItems()
        fetcher?.listener = null
        val f = pagingData.fetcher
        fetcher = f
        f.listener = fetcherListener
        appendQueued = false
        dispatchDiff(old, f.items)
        fetcherListener.onStates()
        val channel = Channel<Boolean>(Channel.UNLIMITED)
        commands = channel
        try {
            if (!f.started) channel.trySend(true)
            for (refresh in channel) {
                if (refresh) {
                    f.refresh()
                } else {
                    appendQueued = false
                    f.append()
                }
            }
        } finally {
            if (commands === channel) commands = null
        }
    }

    /** Reloads from the first page with a new PagingSource. */
    fun refresh() {
        commands?.trySend(true)
    }

    /** Runs again the load that failed, if one did. */
    fun retry() {
        val f = fetcher ?: return
        if (f.refreshState is LoadState.Error) {
            commands?.trySend(true)
        } else if (f.appendState is LoadState.Error) {
            commands?.trySend(false)
        }
    }

    fun addLoadStateListener(listener: (CombinedLoadStates) -> Unit) {
        loadStateListeners.add(listener)
        fetcher?.let { listener(it.states) }
    }

    /** The item at the position, without loading more. */
    fun peek(index: Int): T? = fetcher?.items?.get(index)

    fun snapshot(): List<T?> = ArrayList<T?>(snapshotItems())

    /** The item at the position; binding one near the end loads the next page. */
    protected fun getItem(position: Int): T? {
        val f = fetcher ?: return null
        val append = f.appendState
        if (position >= f.items.size - f.config.prefetchDistance && !appendQueued &&
            f.refreshState is LoadState.NotLoading && append is LoadState.NotLoading && !append.endOfPaginationReached
        ) {
            appendQueued = commands?.trySend(false)?.isSuccess == true
        }
        return f.items[position]
    }

    override fun getItemCount(): Int = fetcher?.items?.size ?: 0

    private fun snapshotItems(): List<T> = ArrayList(fetcher?.items ?: emptyList())

    private fun dispatchDiff(old: List<T>, new: List<T>) {
        // The diff runs here, on the calling thread, whereas Paging 3's adapter computes it on a
        // worker dispatcher.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size

            override fun getNewListSize() = new.size

            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                diffCallback.areItemsTheSame(old[oldPosition], new[newPosition])

            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                diffCallback.areContentsTheSame(old[oldPosition], new[newPosition])
        }).dispatchUpdatesTo(this)
    }
}
