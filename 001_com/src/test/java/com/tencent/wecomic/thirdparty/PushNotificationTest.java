/*
 * Builds FirebasePushService directly and hands it RemoteMessages made from a data bundle. The
 * result is read back from Robolectric's shadow NotificationManager: the notification under the
 * bundle's n_id, its channel, and the intent saved in its content PendingIntent. That intent is
 * replayed through LinkIntentsTest.open and read with shown, so this test relies on
 * LinkIntentsTest's static last activity. A second message with an unknown action_type must post
 * nothing.
 */
package com.tencent.wecomic.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tencent.wecomic.base.IALBaseActivity;
import com.tencent.wecomic.comic.data.CommentListResponse;
import com.tencent.wecomic.fragments.CommentRepliesFragment;
import com.tencent.wecomic.testing.AppTestBase;
import com.tencent.wecomic.urirouter.LinkIntentsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification; its tap opens the message's link as a push. */
public class PushNotificationTest extends AppTestBase {

    /**
     * Both messages share this bundle and differ only in title and action. n_id "5" is the id the
     * notification is posted under, and push_flag in custom_content is the push id the opened page
     * must report.
     */
    static Bundle message(String title, String action) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("content", "New replies to your comment");
        data.putString("action", action);
        data.putString("custom_content", "{\"push_flag\":\"p-42\"}");
        data.putString("n_id", "5");
        return data;
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsLink() {
        FirebasePushService service = Robolectric.buildService(FirebasePushService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message("Iron Garden",
                "{\"action_type\":2,\"browser\":{\"url\":\"wecomics://page/comment?id=5\"}}")));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The string "5" from n_id comes back here as the int notification id 5.
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("Iron Garden", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("FCMPush", n.getChannelId());
        // getSavedIntent gives the Intent the PendingIntent wraps, so its data is the browser url
        // from the action JSON.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("wecomics://page/comment?id=5", tap.getDataString());

        // the tap opens the comment page, which knows it came from push message p-42
        LinkIntentsTest.open(tap);
        Bundle args = LinkIntentsTest.shown(CommentRepliesFragment.class);
        assertEquals(5, ((CommentListResponse.Comment) args.getSerializable("_comment_item")).commentId);
        // sourceType and pushId are read from the activity that open left in LinkIntentsTest.last,
        // which is the one the tap intent ended on.
        assertEquals(4, ((IALBaseActivity) LinkIntentsTest.last).sourceType);
        assertEquals("p-42", ((IALBaseActivity) LinkIntentsTest.last).pushId);

        // a message without an action the app knows shows nothing
        service.onMessageReceived(new RemoteMessage(message("Other", "{\"action_type\":9}")));
        // The count staying at 1 shows the action_type 9 message posted nothing. The null under id
        // 0 shows nothing went there either.
        assertEquals(1, shadowOf(nm).size());
        assertNull(shadowOf(nm).getNotification(null, 0));
    }
}
