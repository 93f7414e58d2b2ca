package com.tencent.lib.multi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.lib.multi.core.OnItemClick;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One kind of row of a multi-type list: its layout, which items it shows, how it binds them and
 * which method of its host (see {@link #bind}) handles clicks on a row or on views in it. A click
 * method takes (View, item, position).
 */
public abstract class SimpleItemDelegate<T> {
    private Object host;
    private String action;
    private String itemType;
    private boolean enabled;
    private Method clickMethod;

    public abstract int getLayoutId();

    public int getViewType() {
        return 0;
    }

    public boolean isForViewType(T item, int position) {
        return true;
    }

    public void onViewHolderCreated(ItemViewHolder holder, AdapterHelper<T> helper) {
    }

    public abstract void onBindViewHolder(ItemViewHolder holder, AdapterHelper<T> helper, int position);

    /** Partial rebind with the payloads of notifyItemChanged; a full bind unless overridden. */
    public void onBindPayloads(ItemViewHolder holder, AdapterHelper<T> helper, int position, List<Object> payloads) {
        onBindViewHolder(holder, helper, position);
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
    }

    /** The object whose methods handle the clicks. */
    public SimpleItemDelegate<T> bind(Object host) {
        this.host = host;
        return this;
    }

    /** Name of the list, matched against {@link OnItemClick#rv()}. */
    public SimpleItemDelegate<T> action(String action) {
        this.action = action;
        return this;
    }

    /** Name of this item type, matched against {@link OnItemClick#it()}. */
    public SimpleItemDelegate<T> itemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public SimpleItemDelegate<T> enable(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Finds the host's {@link OnItemClick} method for this item type and list. */
    public SimpleItemDelegate<T> commit() {
        // Cleared first, so a commit that finds no method also drops the match of an earlier
        // commit.
        clickMethod = null;
        // bind must come before commit, or host is null here. The search walks from the host's
        // class up through its superclasses, and the first match stops it.
        for (Class<?> c = host.getClass(); c != null && clickMethod == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                OnItemClick click = m.getAnnotation(OnItemClick.class);
                // A null itemType or action never matches, since equals is called on the
                // annotation's value.
                if (click != null && click.it().equals(itemType) && click.rv().equals(action)) {
                    // Lets private handler methods of the host be invoked.
                    m.setAccessible(true);
                    clickMethod = m;
                    break;
                }
            }
        }
        return this;
    }

    /** Sends row clicks to the method found by {@link #commit()}, when enabled. */
    protected void setUpHolder(ItemViewHolder holder, AdapterHelper<T> helper) {
        // Read into a local, so the listener keeps the method this holder was set up with even if
        // commit runs again.
        Method method = clickMethod;
        if (enabled && method != null) {
            holder.itemView.setOnClickListener(v -> dispatch(method, v, holder, helper));
        }
    }

    /** Sends clicks on the views with the given ids (on the row when none) to the host's method. */
    protected void registerItemViewClickListener(ItemViewHolder holder, AdapterHelper<T> helper, String methodName, int... viewIds) {
        // Looked up when the holder is set up, so a wrong method name throws then and not on the
        // first click.
        Method method = findMethod(methodName);
        View.OnClickListener listener = v -> dispatch(method, v, holder, helper);
        // With no ids the whole row takes the click.
        if (viewIds.length == 0) {
            holder.itemView.setOnClickListener(listener);
        }
        for (int id : viewIds) {
            holder.getView(id).setOnClickListener(listener);
        }
    }

    private Method findMethod(String name) {
        for (Class<?> c = host.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and parameter count only. The first such overload found wins,
                // whatever its parameter types.
                if (m.getName().equals(name) && m.getParameterTypes().length == 3) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException(host.getClass().getName() + " has no click method " + name);
    }

    private void dispatch(Method method, View view, ItemViewHolder holder, AdapterHelper<T> helper) {
        // Read at click time, so the item is current after inserts and removes. NO_POSITION (row
        // removed or not yet laid out) drops the click.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        try {
            method.invoke(host, view, helper.getItem(position), position);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A RuntimeException thrown by the handler is rethrown as it is. Checked exceptions
            // and errors come out wrapped in a RuntimeException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
