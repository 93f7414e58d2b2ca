/*
 * Builds a new RankComicDelegate each time it is invoked, so it can serve directly as a lazy
 * initializer.
 */
package com.tencent.wecomic.ranking.tabs

import com.tencent.wecomic.ranking.item.RankComicDelegate

object RankComicInfoItemTypeFactory : () -> RankComicDelegate {
    override fun invoke(): RankComicDelegate {
        return RankComicDelegate()
    }
}
