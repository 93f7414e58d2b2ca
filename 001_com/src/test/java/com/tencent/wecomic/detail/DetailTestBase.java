package com.tencent.wecomic.detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.fragments.ComicDetailFragment;
import com.tencent.wecomic.testing.AppTestBase;

import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

/** Detail-area helpers: signing in as the app's login does, opening a comic as links do. */
public abstract class DetailTestBase extends AppTestBase {

    /** Saves the token and loads the user's profile into the account manager, as LoginFragment does. */
    protected static void signIn(String token) throws Exception {
        WeComicsApp.getInstance().saveToken(token);
        Thread t = new Thread(() -> {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/User/getUserInfo");
            builder.setHeaders(CommonHeaders.getInstance());
            Object body = new ResponseParser(builder.build().execute()).getResult();
            UserInfo info = ServerResponse.fromJson2((String) body, UserInfo.class);
            WeComicsApp.getInstance().getAccountManager().updateUserInfo(info, false);
        });
        t.start();
        t.join();
        idle(200);
    }

    /** Opens a comic the way the app's links do: the loader page with the link's id argument. */
    protected static Activity openComic(long comicId) {
        Bundle args = new Bundle();
        args.putString("id", String.valueOf(comicId));
        Activity a = openPage(ComicDetailFragment.class, args);
        idle(2500);
        return a;
    }

    /** The row of a list that shows the text, scrolling the list to it as a user would; null if none. */
    protected static View row(RecyclerView list, String text) {
        int i = position(list, text);
        return i < 0 ? null : list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The adapter position of the first row that shows the text, scrolling to it; -1 if none. */
    protected static int position(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(0);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The first visible view under root whose text is exactly the given one. */
    protected static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
