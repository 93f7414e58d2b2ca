/*
 * Copies a set into a new list in the set's iteration order, or a list into a new HashSet that
 * drops duplicates. Both helpers throw when given null.
 */
package com.tencent.wecomic.setting.testing;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CollectionUtilsKt {
    public static final <E> List<E> setToList(Set<E> $this$asList) {
        Intrinsics.checkParameterIsNotNull($this$asList, "$this$asList");
        ArrayList<E> list = new ArrayList<>($this$asList.size());
        Iterator<E> it = $this$asList.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    public static final <E> Set<E> listToSet(List<E> $this$asSet) {
        Intrinsics.checkParameterIsNotNull($this$asSet, "$this$asSet");
        // Duplicates collapse, so [1, 1, 2] becomes a set of two elements with no defined order.
        HashSet<E> set = new HashSet<>($this$asSet.size());
        Iterator<E> it = $this$asSet.iterator();
        while (it.hasNext()) {
            set.add(it.next());
        }
        return set;
    }
}
