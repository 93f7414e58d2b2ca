/*
 * Binds one ranked comic row of view type 0. It fills the title, the square cover, a promotion
 * label chosen by overtInfo.overtType, the latest chapter number, up to three tags, the
 * rank-change trend, and a badge or number taken from the adapter position. The two labels and the
 * trend view have their visibility set on every branch, since holders are reused between rows.
 */
package com.tencent.wecomic.ranking.item;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.Comic;

import java.util.List;

public final class RankComicDelegate extends SimpleItemDelegate<Comic> {
static {
new Companion();
}

public static final class Companion {
private Companion() {
}
}

@Override
public int getLayoutId() {
return R.layout.item_rank_1_8;
}

@Override
public boolean isForViewType(Comic comic, int position) {
return comic.viewType == getViewType();
}

@Override
public void onBindViewHolder(ItemViewHolder holder, AdapterHelper<Comic> helper, int position) {
Comic comic = helper.getItem(position);
// With no item at this position nothing is bound; overtInfo must be non-null for the code below.
if (comic == null) {
return;
}
Resources res = holder.itemView.getResources();
((TextView) holder.getView(R.id.tv_name)).setText(comic.title);
GlideImageView ivIcon = (GlideImageView) holder.getView(R.id.iv_icon);
ivIcon.load(comic.squareCoverUrl);

TextView tvNewOrUpdate = (TextView) holder.getView(R.id.tv_extra_new_or_update);
// Types 3 and 6 show the new or update label, and the second label's switch has no case for them,
// so at most one of the two labels is visible in a row.
int newOrUpdateType = comic.overtInfo.overtType;
if (newOrUpdateType == 3) {
tvNewOrUpdate.setVisibility(View.VISIBLE);
tvNewOrUpdate.setText(R.string.comic_extra_new);
} else if (newOrUpdateType == 6) {
tvNewOrUpdate.setVisibility(View.VISIBLE);
tvNewOrUpdate.setText(R.string.comic_extra_update);
} else {
tvNewOrUpdate.setVisibility(View.INVISIBLE);
}

TextView tvOtherInfo = (TextView) holder.getView(R.id.tv_extra_other);
switch (comic.overtInfo.overtType) {
// Free and discount labels carry a clock icon at the start; cases 4 and 5 clear any icon left over
// from a reused row.
case 1: {
tvOtherInfo.setVisibility(View.VISIBLE);
Drawable drawable = tvOtherInfo.getResources().getDrawable(R.drawable.ic_time_white_9dp);
// setCompoundDrawables needs bounds already set, so each drawable is sized to its intrinsic width
// and height first.
drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
tvOtherInfo.setCompoundDrawablesRelative(drawable, null, null, null);
tvOtherInfo.setCompoundDrawablePadding(0);
tvOtherInfo.setText(R.string.comic_extra_free);
break;
}
case 2: {
tvOtherInfo.setVisibility(View.VISIBLE);
Drawable drawable = res.getDrawable(R.drawable.ic_time_white_9dp);
drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
tvOtherInfo.setCompoundDrawablePadding(0);
tvOtherInfo.setCompoundDrawables(drawable, null, null, null);
tvOtherInfo.setText(res.getString(R.string.fmt_comic_extra_discount, comic.overtInfo.discount));
break;
}
case 4:
tvOtherInfo.setVisibility(View.VISIBLE);
tvOtherInfo.setCompoundDrawables(null, null, null, null);
tvOtherInfo.setText(res.getString(R.string.fmt_comic_extra_crazy_update, comic.overtInfo.crazyUpdateChpCount));
break;
case 5:
tvOtherInfo.setVisibility(View.VISIBLE);
tvOtherInfo.setCompoundDrawables(null, null, null, null);
tvOtherInfo.setText(R.string.comic_extra_more_update_to_come);
break;
default:
tvOtherInfo.setVisibility(View.INVISIBLE);
break;
}

TextView tvUpdateTo = (TextView) holder.getView(R.id.tv_update_info);
tvUpdateTo.setText(res.getString(R.string.fmt_chapter_updated_to, comic.latedSeqNo));

TextView tvTags = (TextView) holder.getView(R.id.tv_tags);
tvTags.setText(formatTags(res, comic));

TextView tvTrendState = (TextView) holder.getView(R.id.tv_rank_changed);
int rankChanged = comic.rankChanged;
// The raw value is shown, so a change of -3 reads "-3" with the decrease icon and +3 reads "3"
// with the increase icon, each in its own color; zero hides the view but keeps its space.
if (rankChanged > 0) {
Drawable drawable = res.getDrawable(R.drawable.ic_increase);
drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
int color = Color.parseColor("#FFFF4F5D");
tvTrendState.setText(String.valueOf(comic.rankChanged));
tvTrendState.setTextColor(color);
tvTrendState.setCompoundDrawables(drawable, null, null, null);
tvTrendState.setVisibility(View.VISIBLE);
} else if (rankChanged < 0) {
Drawable drawable = res.getDrawable(R.drawable.ic_decrease);
drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
int color = Color.parseColor("#FF8BD85C");
tvTrendState.setText(String.valueOf(comic.rankChanged));
tvTrendState.setTextColor(color);
tvTrendState.setCompoundDrawables(drawable, null, null, null);
tvTrendState.setVisibility(View.VISIBLE);
} else {
tvTrendState.setVisibility(View.INVISIBLE);
}

// The first three ranks show a badge, the rest a two-digit number
TextView tvRank = (TextView) holder.getView(R.id.tv_rank);
// The top three clear the text so no number from a reused row remains; position 4 shows "05" and
// position 11 shows "12", both with the background cleared.
if (position == 0) {
tvRank.setText("");
tvRank.setBackgroundResource(R.drawable.ic_rank_first);
} else if (position == 1) {
tvRank.setText("");
tvRank.setBackgroundResource(R.drawable.ic_rank_second);
} else if (position == 2) {
tvRank.setText("");
tvRank.setBackgroundResource(R.drawable.ic_rank_third);
} else if (position >= 3 && position <= 8) {
tvRank.setBackground(null);
tvRank.setText("0" + (position + 1));
} else if (position >= 9) {
tvRank.setBackground(null);
tvRank.setText(String.valueOf(position + 1));
}
}

/**
 * Joins at most the first three tags as "#name", adding four spaces after each tag that is not the
 * list's last; tags A and B give "#A    #B". A null or empty list gives the tag_unknown string.
 */
private final String formatTags(Resources res, Comic comic) {
List<Comic.ComicTag> tags = comic.tags;
if (tags != null) {
int size = tags.size();
if (size == 0) {
return res.getString(R.string.tag_unknown);
}
StringBuilder builder = new StringBuilder();
for (int i = 0; i < size && i < 3; i++) {
builder.append("#");
builder.append(tags.get(i).name);
if (i != size - 1) {
builder.append("    ");
}
}
return builder.toString();
}
return res.getString(R.string.tag_unknown);
}

@Override
public void onViewHolderCreated(ItemViewHolder holder, AdapterHelper<Comic> helper) {
setUpHolder(holder, helper);
}

@Override
public int getViewType() {
return 0;
}
}
