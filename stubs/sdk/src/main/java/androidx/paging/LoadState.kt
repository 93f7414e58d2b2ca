// Stand-in for Paging 3's load states (Paging 3 is not served).
package androidx.paging

sealed class LoadState(val endOfPaginationReached: Boolean) {
    class NotLoading(endOfPaginationReached: Boolean) : LoadState(endOfPaginationReached)

    object Loading : LoadState(false)

    /**
     * Carries no throwable, unlike Paging 3's LoadState.Error, which holds the failure as error.
     */
    class Error : LoadState(false)
}

/** The state of the loads of later pages (append). */
class LoadStates(val append: LoadState)

class CombinedLoadStates(val refresh: LoadState, val append: LoadState, val source: LoadStates)
