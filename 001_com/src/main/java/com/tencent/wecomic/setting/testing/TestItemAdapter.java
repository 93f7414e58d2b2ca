package com.tencent.wecomic.setting.testing;

import android.util.Log;

import com.tencent.lib.multi.delegate.ItemDelegate;
import com.tencent.lib.multi.delegate.ItemProvider;
import com.tencent.lib.multi.delegate.ItemViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.me.setting.view.TestItemView;

import java.util.List;

public class TestItemAdapter extends ItemDelegate<TestItem> {

    @Override
    public int getLayoutId() {
        return R.layout.item_setting_test_layout;
    }

    @Override
    public void onBindPayloads(ItemViewHolder helper, ItemProvider<TestItem> adapter, int position, List<Object> payloads) {
        // Each payload is a boxed int from TestItem; several may be batched, and the last one
        // applied wins.
        for (Object obj : payloads) {
            int status = (int) obj;
            Log.e("===>", "onBindViewHolder :" + position + " " + status);
            TestItemView view = (TestItemView) helper.getView(R.id.test_item_view);
            view.setStatus(status);
        }
    }

    @Override
    public void onBind(ItemViewHolder helper, ItemProvider<TestItem> adapter, int position) {
        TestItem item = adapter.getItem(position);
        if (item != null) {
            TestItemView view = (TestItemView) helper.getView(R.id.test_item_view);
            view.setTitle(item.title);
            view.setStatus(item.status);
        }
    }

}
