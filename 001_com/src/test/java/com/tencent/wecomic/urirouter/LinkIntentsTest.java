package com.tencent.wecomic.urirouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.coins.CoinsFragment;
import com.tencent.wecomic.fragments.ActivityDetailFragment;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.fragments.CommentRepliesFragment;
import com.tencent.wecomic.fragments.InboxFragment;
import com.tencent.wecomic.fragments.InnerH5Fragment;
import com.tencent.wecomic.fragments.ModuleFragment;
import com.tencent.wecomic.fragments.WebFragment;
import com.tencent.wecomic.ranking.RanksFragment;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each link form the app handles, delivered as another app would: an ACTION_VIEW intent resolved
 * through the manifest, then the activities it starts, until the screen it opens.
 */
public class LinkIntentsTest extends AppTestBase {

    public static Activity last;

    /** Opens the link; returns the intent of the screen it ends on (the activity in `last`). */
    public static Intent open(String link) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    public static Intent open(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity takes " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        while (intent != null && !intent.getComponent().getClassName().equals(MainActivity.class.getName())
                && !intent.getComponent().getClassName().equals(ComicsPreviewActivity.class.getName())) {
            try {
                last = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle(300);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                return intent;
            }
            intent = next;
        }
        return intent;
    }

    /** The arguments of the page of the given class that the link opened. */
    static Bundle page(String link, Class<? extends Fragment> cls) {
        open(link);
        return shown(cls);
    }

    /** The arguments of the page of the given class in the last opened activity. */
    public static Bundle shown(Class<? extends Fragment> cls) {
        for (int i = 0; i < 20; i++, idle(200)) { // pages that load their data first hand over when it came
            for (Fragment f : ((FragmentActivity) last).getSupportFragmentManager().getFragments()) {
                if (f.getClass() == cls) {
                    return f.getArguments();
                }
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown in " + last
                + ((FragmentActivity) last).getSupportFragmentManager().getFragments());
    }

    @Test
    public void linksOpenTheirScreens() {
        // The app's own scheme, its deferred-link form and the dynamic-link host: IALBaseActivity
        Bundle args = page("wecomics://page/comic?id=3", com.tencent.wecomic.comicdetail.ComicDetailFragment.class);
        assertEquals(3, ((ComicCard) args.getParcelable("_item")).comicId);
        Intent reader = open("ial://wecomics/page/reader?comicId=3&chapterId=301");
        assertEquals(ComicsPreviewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(301, reader.getLongExtra("_chapter_id", 0));
        args = page("https://go.readerapp.example/page/comment?id=5", CommentRepliesFragment.class);
        assertEquals(5, ((CommentListResponse.Comment) args.getSerializable("_comment_item")).commentId);
        assertEquals("wecomics://page/inbox", page("wecomics://page/inbox", InboxFragment.class).getString("url"));
        page("ial://wecomics/page/myCoins", CoinsFragment.class);
        assertEquals("1", page("wecomics://page/h5activity?id=1", ActivityDetailFragment.class).getString("id"));
        Intent main = open("wecomics://page/collection");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("collection", main.getStringExtra("_entry_page"));

        // The router's schemes: UriProxyActivity, then the page its handler opens
        String module = "toonapp://page/module/comic/list?module_id=2&module_title=New&module_pos=1&see_all_page_name=&see_all_mod_id=";
        assertEquals(module, page(module, ModuleFragment.class).getString("uri"));
        assertEquals("toonapp://page/notification?_tab_index=1",
                page("toonapp://page/notification", InboxFragment.class).getString("uri"));
        args = page("toonapp://page/comic/detail?id=4", com.tencent.wecomic.comicdetail.ComicDetailFragment.class);
        assertEquals(4, ((ComicCard) args.getParcelable("_item")).comicId);
        args = page("toonapp://page/comment/detail?id=5", CommentRepliesFragment.class);
        assertEquals(5, ((CommentListResponse.Comment) args.getSerializable("_comment_item")).commentId);
        assertEquals("http://h5.example/a.html", page("toonapp://page/h5activity?params="
                + Uri.encode("{\"activity_info\":{\"activity_id\":7,\"url\":\"http://h5.example/a.html\",\"is_inner\":2}}"),
                InnerH5Fragment.class).getString("_page_link"));
        main = open("toonapp://page/home/daily");
        assertEquals("daily", main.getStringExtra("_entry_page"));
        args = page("ial://toonapp/page/comic?id=3", com.tencent.wecomic.comicdetail.ComicDetailFragment.class);
        assertEquals(3, ((ComicCard) args.getParcelable("_item")).comicId);
        page("https://link.toonapp.example/page/inbox", InboxFragment.class);
        // a path of the link host that no page takes opens as a web page
        assertEquals("https://link.toonapp.example/event/spring",
                page("https://link.toonapp.example/event/spring", WebFragment.class).getString("_page_link"));
        String rank = "toonapp://page/rank?params=%7B%22tab_key%22%3A2%7D";
        assertEquals(rank, page(rank, RanksFragment.class).getString("uri"));
    }
}
