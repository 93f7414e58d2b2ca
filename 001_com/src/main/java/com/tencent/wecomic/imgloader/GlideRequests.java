package com.tencent.wecomic.imgloader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The app's request manager, which GlideApp hands out. Glide's annotation processor writes this
 * class in a normal build; the app's GeneratedAppGlideModuleImpl makes Glide create it.
 */
public class GlideRequests extends RequestManager {
    /**
     * Glide builds the manager through the generated module's factory with these four arguments,
     * so this signature must stay.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }
}
