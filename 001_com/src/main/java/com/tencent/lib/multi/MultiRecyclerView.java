package com.tencent.lib.multi;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView that layouts use for multi-type lists; {@link #config()} sets up its layout.
 */
public class MultiRecyclerView extends RecyclerView {
    public MultiRecyclerView(Context context) {
        super(context);
    }

    public MultiRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns a new Config on each call; nothing changes until apply.
     */
    public Config config() {
        return new Config();
    }

    /** The list's layout: a vertical linear list. */
    public final class Config {
        private Config() {
        }

        public void apply() {
            // Replaces any layout manager set before, for example one set in XML.
            setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        }
    }
}
