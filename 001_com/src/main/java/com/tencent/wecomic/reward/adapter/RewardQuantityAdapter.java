/*
 * Binds the reward amount options. Type 1 items show a fixed coin amount. The type 2 "other" item
 * shows a label until "other" is selected, and then shows its own amount. The adapter holds the
 * selection state, which is the selected position and the "other" flag. A click updates that
 * state, runs one of two callbacks, and rebinds every row. The host must set both callbacks before
 * the first click.
 */
package com.tencent.wecomic.reward.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.reward.bean.RewardQuantityInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * 打赏的数量
 */
public final class RewardQuantityAdapter extends BaseQuickAdapter<RewardQuantityInfo.RewardQuantityItem, BaseViewHolder> {
    /**
     * 当前选择的
     */
    private int selectedPosition;
    /**
     * 当前选择的是否是其他
     */
    private boolean otherSelected;

    public RewardQuantityAdapter(int layoutId, List<RewardQuantityInfo.RewardQuantityItem> data){
        super(layoutId, data);
    }

    /**
     * Run on a click on a type 1 item; if it is still null at that point, getClickItemCallback
     * throws an uninitialized-property exception.
     */
    public Runnable clickItemCallback;

    /**
     * Run on a click on any item that is not type 1; it has the same requirement to be set first.
     */
    public Runnable clickOtherCallback;

    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public final void setOtherSelected(boolean isSelected) {
        this.otherSelected = isSelected;
    }

    public final void setClickItemCallback(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "<set-?>");
        clickItemCallback = runnable;
    }

    public final void setClickOtherCallback(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "<set-?>");
        clickOtherCallback = runnable;
    }

    /**
     * 当前选择的
     */
    public final int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * 当前选择的是否是其他
     */
    public final boolean isOtherSelected() {
        return otherSelected;
    }

    public final Runnable getClickItemCallback() {
        Runnable runnable = clickItemCallback;
        if (runnable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mClickItemCallback");
        }
        return runnable;
    }

    public final Runnable getClickOtherCallback() {
        Runnable runnable = clickOtherCallback;
        if (runnable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mClickOtherCallback");
        }
        return runnable;
    }

    @Override
    protected void convert(BaseViewHolder helper, final RewardQuantityInfo.RewardQuantityItem item) {
        Intrinsics.checkNotNullParameter(helper, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        final View view = helper.getView(R.id.root);
        // The click listener below keeps this bind-time position; because each click rebinds every
        // row, the stored positions stay current.
        final int position = helper.getAdapterPosition();
        if (item.type == 1) {
            helper.setVisible(R.id.coin_amount, true).setVisible(R.id.other, false);
        } else if (item.type == 2) {
            // While "other" is not selected, the row shows the label instead of a number.
            if (!otherSelected) {
                helper.setVisible(R.id.coin_amount, false).setVisible(R.id.other, true);
                // 未选择“其他”时清空其金额
                for (RewardQuantityInfo.RewardQuantityItem item1 : getData()) {
                    if (item1.type == 2) {
                        item1.coins = 0;
                    }

                }
            } else {
                helper.setVisible(R.id.coin_amount, true).setVisible(R.id.other, false);
            }
        }

        // selectedPosition starts at 0, so the first row shows as selected until a click or
        // setSelectedPosition changes it.
        boolean isSelected = position == selectedPosition;
        view.setSelected(isSelected);

        helper.setText(R.id.coin_amount, String.valueOf(item.coins));

        // Items whose type is neither 1 nor 2 keep whatever visibility the row had, but still get
        // both texts.
        helper.setText(R.id.other, view.getContext().getString(R.string.other_reward));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A non-type-1 click moves the selection but leaves otherSelected unchanged; only
                // a type 1 click clears it here.
                setSelectedPosition(position);
                if (item.type == 1) {
                    setOtherSelected(false);
                    RewardQuantityAdapter.this.getClickItemCallback().run();
                } else {
                    RewardQuantityAdapter.this.getClickOtherCallback().run();
                }
                // A full rebind is needed so the previously selected row loses its selected state
                // and the "other" row switches between label and amount.
                RewardQuantityAdapter.this.notifyDataSetChanged();
            }
        });
    }

}
