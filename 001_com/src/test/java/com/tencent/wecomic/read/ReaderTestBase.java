package com.tencent.wecomic.read;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.fragments.ProgressImageView;
import com.tencent.wecomic.router.activity.UriProxyActivity;
import com.tencent.wecomic.testing.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.config.Prefs;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

/** Reader tests: log in as the app's login does, and open a chapter through the app's own link. */
public abstract class ReaderTestBase extends AppTestBase {

    /** Saves the token and the profile the server returns for it, as LoginFragment does. */
    protected static void login(String token) {
        // The token is saved first so that the profile request below carries it through
        // CommonHeaders.
        WeComicsApp.getInstance().saveToken(token);
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("v1/User/getUserInfo");
        builder.setHeaders(CommonHeaders.getInstance());
        // execute() is synchronous, so the profile is already in hand before updateUserInfo.
        String body = (String) new ResponseParser(builder.build().execute()).getResult();
        WeComicsApp.getInstance().getAccountManager().updateUserInfo(ServerResponse.fromJson2(body, UserInfo.class));
        // Lets work posted by the account update run before the test continues.
        idle(500);
    }

    /**
     * Opens toonapp://page/comic/read (router → ComicReadFragment → ChapterLoadFragment, which starts
     * the reader) and returns the reader's controller, so a test can stop it as the system would.
     */
    protected static ActivityController<ComicsPreviewActivity> openChapter(long comicId, long chapterId) {
        // the answer the reader's "mobile data" dialog stores to load pages off Wi-Fi
        Prefs.putBoolean("_read_with_m_notify", false);
        // Goes through UriProxyActivity, as a link from outside the app would, so the router picks
        // the pages.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("toonapp://page/comic/read?comicId=" + comicId + "&chapterId=" + chapterId));
        link.setClass(WeComicsApp.getInstance(), UriProxyActivity.class);
        // Each hop starts the next activity with posted work, hence an idle after every step.
        Activity proxy = Robolectric.buildActivity(UriProxyActivity.class, link).setup().get();
        idle(300);
        Activity host = followStartedActivity(proxy);
        idle(1500);
        // The host's started intent is built directly, so the controller returned here owns the
        // reader and a test can stop it.
        Intent read = shadowOf(host).getNextStartedActivity();
        ActivityController<ComicsPreviewActivity> reader = Robolectric.buildActivity(ComicsPreviewActivity.class, read).setup();
        // Pages load from the server and through Glide during this wait.
        idle(2500);
        return reader;
    }

    /**
     * Every click waits 2 s so that server replies and posted UI work land before the next
     * assertion.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(2000);
    }

    protected static String title(Activity reader) {
        return ((TextView) reader.findViewById(R.id.tv_nav_title)).getText().toString();
    }

    /** The picture of the first page row on screen, or null while none shows one. */
    protected static Bitmap shownPage(Activity reader) {
        RecyclerView pages = reader.findViewById(R.id.rv_images_list);
        // Only attached children are checked, so rows scrolled off screen never count. A row still
        // loading has no BitmapDrawable and is skipped.
        for (int i = 0; i < pages.getChildCount(); i++) {
            ProgressImageView image = pages.getChildAt(i).findViewById(R.id.piv_preview_image);
            if (image != null && image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    /** The reader's purchase panel (ChapterUnlockFragment or AutoPurchaseChapterFragment), if shown. */
    protected static Fragment purchasePanel(ComicsPreviewActivity reader) {
        // Both panel kinds share this tag, so a null result means neither is shown.
        return reader.getSupportFragmentManager().findFragmentByTag("Preview_Purchase_Chapter_Tag");
    }

    /** Clicks the clickable view that holds the given text, as a tap on it would. */
    protected static void clickText(View root, String text) {
        View v = find(root, text);
        // Climbs from the text to the nearest ancestor with a listener, where a real tap would
        // land. If no view holds the text, v is null and this throws.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(1500);
    }

    /**
     * Depth-first search that returns the first exact match in child order. contentEquals compares
     * characters, so styled text still matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * page must not be null. A fragment with no view yet gives empty text, so contains() checks
     * simply fail.
     */
    protected static String texts(Fragment page) {
        View view = page.getView();
        return view == null ? "" : texts(view);
    }
}
