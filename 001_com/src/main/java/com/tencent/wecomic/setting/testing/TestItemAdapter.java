/*
 * Item delegate for TestItem rows. A full bind sets the TestItemView's title and status from the
 * item, while a payload bind applies only the Integer statuses that TestItem.notifyStatusChanged
 * sends.
 */
package com.tencent.wecomic.setting.testing;

import android.util.Log;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;
import com.tencent.wecomic.R;
import com.tencent.wecomic.me.setting.view.TestItemView;

import java.util.List;

public class TestItemAdapter extends SimpleItemDelegate<TestItem> {

    @Override
    public int getLayoutId() {
        return R.layout.item_setting_test_layout;
    }

    @Override
    public void onBindPayloads(ItemViewHolder helper, AdapterHelper<TestItem> adapter, int position, List<Object> payloads) {
        // Payloads are applied in order, so when several updates arrive together the last status
        // is the one shown.
        for (Object obj : payloads) {
            int status = (int) obj;
            Log.e("===>", "onBindViewHolder :" + position + " " + status);
            TestItemView view = (TestItemView) helper.getView(R.id.test_item_view);
            view.setStatus(status);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder helper, AdapterHelper<TestItem> adapter, int position) {
        TestItem item = adapter.getItem(position);
        // A null item leaves the reused view unchanged.
        if (item != null) {
            TestItemView view = (TestItemView) helper.getView(R.id.test_item_view);
            view.setTitle(item.title);
            view.setStatus(item.status);
        }
    }

}
