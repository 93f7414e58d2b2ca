/*
 * Lets DiffUtil treat comics with equal ids as the same row and redraw that row only when the
 * comics are no longer equal.
 */
package com.tencent.wecomic.ranking.ui.tabs

import androidx.recyclerview.widget.DiffUtil
import com.tencent.wecomic.detail.bean.Comic

class ComicDiffCallback : DiffUtil.ItemCallback<Comic>() {

    override fun areContentsTheSame(oldItem: Comic, newItem: Comic): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: Comic, newItem: Comic): Boolean {
        return oldItem.id == newItem.id
    }
}
