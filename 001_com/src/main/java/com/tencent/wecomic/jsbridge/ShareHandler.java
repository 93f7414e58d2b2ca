/*
 * Opens the system share chooser with a plain-text message whose title and text come from the data
 * object inside the URI's JSON params.
 */
package com.tencent.wecomic.jsbridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.CrashHelper;

import app.config.Logger;

import java.net.URLDecoder;

import org.json.JSONObject;

class ShareHandler extends WebAction {

    @Override
    public void handle(BaseFragment fragment, WebView webView, Uri uri) {
        String text = null;
        String title = null;
        String link = null;
        try {
            String param = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (param == null || param.length() <= 0) {
                return;
            }

            JSONObject params = new JSONObject(param);
            // data is itself a JSON string. getString throws on a missing key, so a missing
            // share_link still leaves text and title set, while a missing share_title stops the
            // share.
            String data = params.getString("data");
            JSONObject jsonData = new JSONObject(data);

            text = jsonData.getString("share_txt");
            title = jsonData.getString("share_title");
            link = jsonData.getString("share_link");
        } catch (Exception e) {
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        }
        if (text == null || title == null) {
            return;
        }

        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_TITLE, title);
        it.putExtra(Intent.EXTRA_TEXT, text);
        it.setType("text/plain");
        // A null chooser title gives the chooser its default title; if starting the activity
        // fails, the exception is reported instead of thrown.
        Intent chooser = Intent.createChooser(it, null);
        try {
            fragment.getActivity().startActivity(chooser);
        } catch (Exception e) {
            CrashHelper.reportException(e);
        }
    }

}
