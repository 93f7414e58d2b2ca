package com.tencent.wecomic.ranking.data

import androidx.paging.PagingSource
import app.net.http.client.Http
import com.alibaba.fastjson.JSON
import com.tencent.wecomic.detail.bean.Comic
import com.tencent.wecomic.ranking.bean.RankItemsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The comics of one ranking tab (category = the rank's type_id), a page at a time from the first.
 * Each comic takes its rank change from trend_list ({"comic id": change}); the last page ends with
 * an end row, and a ranking without comics shows one empty row.
 */
class ComicPagingSource(private val category: Int) : PagingSource<Int, Comic>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Comic> {
        // Paging gives no key on the first load, and pages count from 1.
        val page = params.key ?: 1
        val response = withContext(Dispatchers.IO) {
            Http.get("/api/v1.8.0/rank/getComicList").addParam("type_id", category).addParam("page", page).execute()
        }
        if (!response.success) {
            return LoadResult.Error(IOException(response.errorMessage))
        }
        // Only error_code "2" is a result. Any other code fails with the server's msg.
        if (response.getField("error_code") != "2") {
            return LoadResult.Error(IOException(response.getField("msg")))
        }
        val items = response.parseObject(response.getField("data"), RankItemsResponse::class.java)
            ?: return LoadResult.Error(IOException("Bad rank items"))
        val comics = ArrayList<Comic>(items.comicList ?: emptyList())
        val trends = items.trendListStr?.let { JSON.parseObject(it) }
        if (trends != null) {
            for (comic in comics) {
                // The trend keys are comic ids as strings. A comic missing from trend_list gets 0.
                comic.rankChanged = trends.getIntValue(comic.id.toString())
            }
        }
        val last = items.noNextPage()
        // An empty first page gets only the empty row, never the end row as well. A later last
        // page gets the end row even when it is empty.
        if (page == 1 && comics.isEmpty()) {
            comics.add(Comic(Comic.VIEW_TYPE_EMPTY))
        } else if (last) {
            comics.add(Comic(Comic.VIEW_TYPE_END))
        }
        // For example, page 3 of more gives prev 2 and next 4.
        return LoadResult.Page(comics, if (page == 1) null else page - 1, if (last) null else page + 1)
    }
}
