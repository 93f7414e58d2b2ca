/*
 * Data binding mapper that binds no layouts itself: both getDataBinder overloads and
 * convertBrIdToString return null and getLayoutId returns 0 for every input. collectDependencies
 * supplies the base adapters mapper and the common UI binding mapper, which hold the actual layout
 * bindings.
 */
package com.tencent.wecomic;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class ComicsDataBinderMapper extends DataBinderMapper {
  // empty layout id lookup
  static {
    new SparseIntArray(0);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Initial capacity 2 matches the two dependency mappers added below; each call builds new
    // mapper instances.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new common.ui.binding.DataBinderMapperImpl());
    return result;
  }
}
