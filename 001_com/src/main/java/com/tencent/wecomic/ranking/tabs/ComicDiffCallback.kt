/*
 * Tells DiffUtil that two comics are the same entry when their ids match, and that the entry is
 * unchanged only when the whole objects are equal.
 */
package com.tencent.wecomic.ranking.tabs

import androidx.recyclerview.widget.DiffUtil
import com.tencent.wecomic.detail.bean.Comic

class ComicDiffCallback : DiffUtil.ItemCallback<Comic>() {

    /**
     * 两个条目整体是否相等
     */
    override fun areContentsTheSame(oldItem: Comic, newItem: Comic): Boolean {
        return oldItem == newItem
    }

    /**
     * 两个条目 id 是否相同
     */
    override fun areItemsTheSame(oldItem: Comic, newItem: Comic): Boolean {
        return oldItem.id == newItem.id
    }

}
