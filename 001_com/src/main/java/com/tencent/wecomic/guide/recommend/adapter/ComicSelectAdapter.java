/*
 * Backs the comic grid of the onboarding recommendation screen with a two-mode selection. Either
 * allSelected is true and selectedIds is empty, or allSelected is false and selectedIds lists the
 * picked comic ids. toggleSelection moves between the modes so that deselecting from "all" lists
 * every other id, and picking the last unselected comic collapses the list back into the flag.
 * Callers read hasSelection, isAllSelected and getSelectedComics; after setAllSelected they must
 * call notifyDataSetChanged themselves.
 */
package com.tencent.wecomic.guide.recommend.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.feature.homepage.adapter.HorizontalRecyclerViewAdapter;
import com.tencent.wecomic.ui.comicselect.ComicSelectItemView;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ComicSelectAdapter extends RecyclerView.Adapter<HorizontalRecyclerViewAdapter.RecyclerViewItemHolder> {
    private List<Comic> comics = new ArrayList<>();
    private List<Long> selectedIds = new LinkedList<>();
    private int itemSize;
    private boolean allSelected;

    public ComicSelectAdapter() {
        // Square cover size is half of the screen width minus 50 dp. For a 1080 px screen at 3x
        // density this is (1080 - 150) / 2 = 465 px.
        itemSize = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0F)) / 2;
    }

    @Override
    public int getItemCount() {
        return comics.size();
    }

    public List<Comic> getSelectedComics() {
        // In all-selected mode the adapter's own comics list is returned, not a filtered copy.
        if (isAllSelected()) {
            return comics;
        }

        if (AppUtils.isListEmpty(selectedIds)) {
            // Nothing is selected: the result is null, not an empty list.
            return null;
        }

        List<Comic> selected = new ArrayList<>();
        // Selected comics are returned in grid order, not in tap order.
        for (Comic comic : comics) {
            if (selectedIds.contains(comic.id)) {
                selected.add(comic);
            }
        }
        return selected;
    }

    public boolean hasSelection() {
        return allSelected || !AppUtils.isListEmpty(selectedIds);
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    @Override
    public void onBindViewHolder(HorizontalRecyclerViewAdapter.RecyclerViewItemHolder holder, final int position) {
        ComicSelectItemView item = (ComicSelectItemView) holder.itemView;
        item.setImageSize(itemSize, itemSize);

        item.setUpBackground(true);
        item.setTextPadding(ScreenUtils.dpToPx(12.0F));
        item.setImage(comics.get(position).squareCoverUrl);
        item.setTitle(comics.get(position).title);
        item.setDescription(comics.get(position).getDescription());
        // Either mode marks the item as selected, since selectedIds is empty while allSelected is
        // true.
        item.setItemSelected(isAllSelected() || selectedIds.contains(comics.get(position).id));
    }

    public List<Comic> getComics() {
        return comics;
    }

    @Override
    public HorizontalRecyclerViewAdapter.RecyclerViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ComicSelectItemView item = new ComicSelectItemView(parent.getContext());

        return new HorizontalRecyclerViewAdapter.RecyclerViewItemHolder(item);
    }

    public void setComics(List<Comic> comics) {
        // An empty input leaves the current comics shown.
        if (AppUtils.isListEmpty(comics)) {
            return;
        }

        this.comics.clear();
        this.comics.addAll(comics);

        notifyDataSetChanged();
    }

    public void setAllSelected(boolean selected) {
        this.allSelected = selected;

        // Clearing the ids keeps the two modes exclusive; no rebind happens here.
        selectedIds.clear();
    }

    public void toggleSelection(RecyclerView.ViewHolder vh) {
        ComicSelectItemView item = (ComicSelectItemView) vh.itemView;
        int position = vh.getAdapterPosition();

        if (isAllSelected()) {
            // Leaving all-selected mode: the tapped item turns off and the id of every other
            // position is listed. With 4 comics and position 1 tapped, selectedIds becomes the ids
            // at 0, 2 and 3. The other items already show as selected, so only the tapped view is
            // updated.
            allSelected = !allSelected;
            item.setItemSelected(allSelected);

            // add all but the selected item
            for (int i = 0; i < comics.size(); i++) {
                if (i == position) {
                    continue;
                }
                selectedIds.add(comics.get(i).id);
            }
        } else {
            if (selectedIds.contains(comics.get(position).id)) {
                // remove selected item
                selectedIds.remove(comics.get(position).id);
                item.setItemSelected(false);
            } else {
                // This adds an id only while at least two comics remain unselected. With 4 comics
                // and 3 ids listed, 3 < 3 fails, so the tap switches to all-selected mode and
                // clears the list instead of listing every id.
                if (selectedIds.size() < comics.size() - 1) {
                    // select item
                    selectedIds.add(comics.get(position).id);
                    item.setItemSelected(true);
                } else {
                    // select all
                    allSelected = !allSelected;

                    selectedIds.clear();
                    item.setItemSelected(true);
                }
            }
        }
    }
}
