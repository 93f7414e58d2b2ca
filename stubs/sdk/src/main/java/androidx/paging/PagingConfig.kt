// Stand-in for Paging 3's PagingConfig (Paging 3 is not served). Placeholders are never shown.
package androidx.paging

class PagingConfig @JvmOverloads constructor(
    val pageSize: Int,
    val prefetchDistance: Int = pageSize,
    val enablePlaceholders: Boolean = true
)
