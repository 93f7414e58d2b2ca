package com.tencent.wecomic.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wecomic.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy-data part turns a stored user record into the JSON that the app reads back. */
@RunWith(RobolectricTestRunner.class)
public class WeComicsCompatHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedUserInfoComesBackAsNumberedJson() throws Exception {
        UserInfo user = new UserInfo();
        user.id = 42L;
        user.title = "reader";
        user.chapterCount = 3;
        File file = tmp.newFile("user_info");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(user);
        }

        Exception[] error = new Exception[1];
        JSONObject json = new JSONObject(WeComicsCompatHelper.get().loadUserInfoAsJsonString(file, error));

        assertNull(error[0]);
        assertEquals(42L, json.getLong("1"));
        assertEquals("reader", json.getString("2"));
        assertEquals(3, json.getInt("4"));

        // A file of another type is reported, not returned.
        File other = tmp.newFile("other");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            out.writeObject("not a user");
        }
        assertNull(WeComicsCompatHelper.get().loadUserInfoAsJsonString(other, error));
        assertTrue(error[0] instanceof ClassCastException);
    }
}
