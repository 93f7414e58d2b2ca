package com.tencent.lib.multi.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method (View, item, position) of an item type's host as the click handler of the rows of
 * the item type named {@link #it()} in the list named {@link #rv()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemClick {
    /**
     * RUNTIME retention is required: SimpleItemDelegate.commit reads these values by reflection.
     */
    String it();

    String rv();
}
