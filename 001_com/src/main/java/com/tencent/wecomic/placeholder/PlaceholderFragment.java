/*
 * Empty fragment that adds nothing to BaseFragment's inherited behaviour.
 */
package com.tencent.wecomic.placeholder;

import com.tencent.wecomic.base.BaseFragment;

public class PlaceholderFragment extends BaseFragment {
}
