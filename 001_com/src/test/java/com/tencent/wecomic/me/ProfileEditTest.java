/*
 * Edits the tok-alice profile end to end. A blank nickname is refused, and the birthday comes from
 * the date picker. The avatar goes through the picker result and then the crop activity before a
 * save sends all three fields to the server. The crop step is driven by hand: the intent the edit
 * page started is built into a real WeComicsCropImageActivity, and that activity's result code and
 * intent are fed back to the edit page. The server must then hold the nickname, the birthday and
 * an uploaded avatar URL, and reopening the edit page shows them again.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.WeComicsCropImageActivity;
import com.tencent.wecomic.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Profile edit from the Me tab: nickname, birthday and an avatar cropped and uploaded, kept by the server. */
public class ProfileEditTest extends MeTestBase {

    @Test
    public void editProfileWithAvatar() throws Exception {
        WeComicsApp.getInstance().saveToken("tok-alice");
        MainActivity main = startOnMeTab();
        main.findViewById(R.id.riv_user_avatar).performClick();
        Activity edit = next(main);

        // A lone space must be refused the same as an empty name.
        type(edit, R.id.et_nickname, " ");
        click(edit, R.id.tv_save);
        assertEquals(str(R.string.nickname_must_not_be_empty), toast());
        type(edit, R.id.et_nickname, "Alice B");

        click(edit, R.id.tv_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (1990, 0, 2) is 2 January 1990, expected back as
        // "1990-01-02".
        picker.updateDate(1990, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File picture = new File(edit.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 PNG is written to the cache dir so the picked Uri points at a real,
            // decodable image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(edit, R.id.tv_change_avatar);
        // The first started-for-result intent is the image picker; answering it with the file's
        // Uri leads the edit page to start cropping next.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Intent cropping = shadowOf(edit).getNextStartedActivityForResult().intent;
        // setup() takes the crop activity through create, start and resume so its done button can
        // be clicked.
        Activity crop = Robolectric.buildActivity(WeComicsCropImageActivity.class, cropping).setup().get();
        settle();
        crop.findViewById(R.id.tv_crop_image_done).performClick();
        shadowOf(edit).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        click(edit, R.id.tv_save);
        assertEquals(str(R.string.profile_updated), toast());
        Store.User alice = server.store().userByToken("tok-alice");
        assertEquals("Alice B", alice.nickname);
        assertEquals("1990-01-02", alice.birthday);
        assertTrue(alice.avatar, alice.avatar.startsWith(server.baseUrl() + "upload/"));

        main.findViewById(R.id.tv_account_name).performClick();
        Activity again = next(main);
        assertEquals("Alice B", ((TextView) top(again).findViewById(R.id.et_nickname)).getText().toString());
        assertEquals("1990-01-02", ((TextView) top(again).findViewById(R.id.tv_birthday)).getText().toString());
    }
}
