/*
 * Opens the system share chooser with a title and text taken from the page's params JSON. Nothing
 * is sent back to the page.
 */
package com.tencent.wecomic.webhandler;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.config.Logger;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.thirdparty.CrashHelper;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * share handler
 */
public class ShareHandler extends WebAction {
    @Override
    public void handle(BaseFragment fragment, WebView view, Uri uri) {
        String share_txt = null;
        String share_title = null;

        try {
            String params = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (params != null && params.length() > 0) {
                JSONObject paramsJO = new JSONObject(params);
                // getString throws when a key is absent. Because share_txt and share_title are
                // assigned before share_link is read, a missing share_link still lets the share go
                // ahead, while a missing title or text stops it.
                share_txt = paramsJO.getString("share_txt");
                share_title = paramsJO.getString("share_title");
                paramsJO.getString("share_link");
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
        }

        if (share_txt != null && share_title != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TITLE, share_title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, share_txt);
            shareIntent.setType("text/plain");

            // A null chooser title leaves the heading to the system. If no activity takes the
            // intent, or the fragment is detached and getActivity is null, the exception goes to
            // CrashHelper instead of propagating.
            Intent openIntent = Intent.createChooser(shareIntent, null);
            try {
                fragment.getActivity().startActivity(openIntent);
            } catch (Exception e) {
                CrashHelper.reportException(e);
            }
        }
    }
}
