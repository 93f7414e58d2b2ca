/*
 * Binds a list of categories to rows showing a name and a checkbox image. It keeps the picked tag
 * ids in a list of its own: tapping a row adds or removes that row's tag id and updates only that
 * row's checkbox. getSelectedTagIds hands out the live list, so callers see later taps without
 * asking again.
 */
package com.tencent.wecomic.guide.recommend.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.feature.guide.model.bean.CategoryBean;
import com.tencent.wecomic.util2.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private List<CategoryBean> categories = new ArrayList<>();
    /**
     * Holds boxed tag ids. Membership is tested with contains, so each id is added at most once
     * through the click handler.
     */
    private List<Integer> selectedTagIds = new LinkedList<>();

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        holder.nameView.setText(categories.get(position).name);
        // The checkbox state comes from selectedTagIds rather than the view, so recycled rows show
        // the right state.
        holder.checkBox.setSelected(selectedTagIds.contains(categories.get(position).tagId));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTagIds.contains(categories.get(position).tagId)) {
                    // The Integer cast makes this remove(Object), which drops the tag id value;
                    // without it, remove(int) would treat the id as an index.
                    selectedTagIds.remove((Integer) categories.get(position).tagId);
                    holder.checkBox.setSelected(false);
                } else {
                    selectedTagIds.add(categories.get(position).tagId);
                    holder.checkBox.setSelected(true);
                }
            }
        });

        // A 500 ms click cool-down is set on each row at every bind.
        ViewClickCoolDownSet.setClickCoolDown(holder.itemView, 500L);
    }

    public List<Integer> getSelectedTagIds() {
        return selectedTagIds;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_category, parent, false);
        return new CategoryViewHolder(view);
    }

    public void setCategories(List<CategoryBean> comics) {
        // An empty input keeps the current categories instead of clearing them.
        if (AppUtils.isListEmpty(comics)) {
            return;
        }

        categories.clear();
        categories.addAll(comics);

        notifyDataSetChanged();
    }

    public List<CategoryBean> getCategories() {
        return categories;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView checkBox;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            nameView = itemView.findViewById(R.id.category_name);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
