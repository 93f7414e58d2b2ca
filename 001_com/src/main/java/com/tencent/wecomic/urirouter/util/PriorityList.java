/*
 * Keeps values in a linked list ordered by descending priority, with equal priorities in insertion
 * order. insert places each value, and add does the same with the default priority. Reads, set,
 * remove and iteration work on the stored nodes while hiding their priorities. Adding at a given
 * index is refused because it could break the order.
 */
package com.tencent.wecomic.urirouter.util;

import android.annotation.TargetApi;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.function.Consumer;

/**
 * 优先级排序列表，内部使用双向链表实现
 *
 * @param <T> 实体类型
 */
public class PriorityList<T> extends AbstractList<T> {

    private final LinkedList<PriorityNode<T>> nodes = new LinkedList<>();

    private final int defaultPriority;

    /**
     * @param defaultPriority 使用{@link #add(Object)}方法添加元素时的默认优先级
     */
    public PriorityList(int defaultPriority) {
        this.defaultPriority = defaultPriority;
    }

    public PriorityList() {
        this(0);
    }

    @Deprecated
    @Override
    public void add(int index, T element) {
        throw new UnsupportedOperationException("不支持添加到指定位置");
    }

    /**
     * Walks the linked list to reach the index, so a loop that uses get costs quadratic time; the
     * iterator avoids that cost.
     */
    @Override
    public T get(int index) {
        return nodes.get(index).value;
    }

    @Override
    public Iterator<T> iterator() {
        return new PriorityIterator();
    }

    /**
     * Matches by identity (==), not equals, and removes only the first such node.
     */
    @Override
    public boolean remove(Object o) {
        Iterator<PriorityNode<T>> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            PriorityNode<T> node = iterator.next();
            if (node.value == o) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the value but keeps the node's priority, so its position in the order does not change.
     */
    @Override
    public T set(int index, T element) {
        PriorityNode<T> node = nodes.get(index);
        T value = node.value;
        node.value = element;
        return value;
    }

    @Override
    public int size() {
        return nodes.size();
    }

    /**
     * 插入指定優先級的元素
     *
     * @param value    实体
     * @param priority 优先级，值越大，优先级越高
     * @return true - 成功
     */
    public boolean insert(T value, int priority) {
        // 插入模式：找出pre满足pre.priority >= priority && next.priority < priority的位置，在pre之后，next之前插入
        PriorityNode<T> node = new PriorityNode<>(value, priority);
        if (nodes.isEmpty()) {
            nodes.add(node);
            return true;
        }
        ListIterator<PriorityNode<T>> iterator = nodes.listIterator();
        while (iterator.hasNext()) {
            // The strict < puts the new node after every existing node of equal priority. Example:
            // with priorities 300, 200, 100, inserting 200 stops at 100, steps back, and adds the
            // node between the old 200 and 100; inserting 50 finds no smaller node and reaches
            // addLast.
            if (iterator.next().priority < priority) {
                // previous() moves back over the node just returned, so that add places the new
                // node in front of it.
                iterator.previous();
                iterator.add(node);
                return true;
            }
        }

        nodes.addLast(node);
        return true;
    }

    /**
     * 使用预设的优先级（{@link #defaultPriority}）添加到队列中
     *
     * @param element 實體
     * @return true - 成功插入
     */
    @Override
    public boolean add(T element) {
        return insert(element, defaultPriority);
    }

    private static class PriorityNode<T> {

        T value;

        int priority;

        PriorityNode(T value, int priority) {
            this.value = value;
            this.priority = priority;
        }
    }

    private class PriorityIterator implements Iterator<T> {

        private final ListIterator<PriorityNode<T>> delegate;

        public PriorityIterator() {
            this(0);
        }

        public PriorityIterator(int index) {
            delegate = nodes.listIterator(index);
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public T next() {
            return delegate.next().value;
        }

        @Override
        public void remove() {
            delegate.remove();
        }

        /**
         * Consumer, and forEachRemaining on ListIterator, exist on Android only from API 24.
         */
        @TargetApi(24)
        @Override
        public void forEachRemaining(final Consumer<? super T> action) {
            delegate.forEachRemaining(new Consumer<PriorityNode<T>>() {
                @Override
                public void accept(PriorityNode<T> node) {
                    action.accept(node.value);
                }
            });
        }
    }
}
