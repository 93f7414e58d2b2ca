package com.tencent.lib.multi.data;

/**
 * Base of list items that can be checked, e.g. the selected one of a row of tabs.
 */
public class BaseItem<T> {
    /**
     * False until set. Nothing here keeps only one item of a list checked.
     */
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
