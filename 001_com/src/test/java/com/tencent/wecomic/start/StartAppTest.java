package com.tencent.wecomic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.testing.AppTestBase;

import app.config.Prefs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a new guest, and the README's start command: the app runs from its launcher against the
 * local server to MainActivity, whose screen is printed and saved as target/start-main.png; with
 * -Dstart.link=LINK it then opens that link as another app would and prints and saves that screen
 * (target/start-link.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherLeadsToMainWithItsTabsAndTheServersHome() throws Exception {
        MainActivity main = startApp();
        for (int tab : new int[] {R.id.btn_main_tab_home, R.id.btn_main_tab_explore, R.id.btn_main_tab_middle,
                R.id.btn_main_tab_library, R.id.btn_main_tab_me}) {
            assertTrue(main.findViewById(tab).isShown());
        }
        String home = show(main, "start-main");
        // The home screen shows the title of the first comic in the server's store.
        assertTrue(home, home.contains(server.store().comics.values().iterator().next().title));
        // The device got a guest account and keeps its id.
        String guestId = WeComicsApp.getInstance().getGuestId();
        // The guest id the app keeps is the one the server issued for this device's id.
        assertEquals(server.store().guestId(WeComicsApp.getInstance().getAppDeviceId()), Long.parseLong(guestId));
        // The "_guest_map" entry ends with "=" and that id.
        assertTrue(Prefs.getString("_guest_map", "").endsWith("=" + guestId));
        // Its push token reached the server.
        assertTrue(server.store().log.toString(), server.store().log.toString().contains("fcm token "));

        // Without -Dstart.link the property is empty and no link is opened.
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            show(openLink(link), "start-link");
        }
    }

    /**
     * Prints the screen's texts and saves its drawing as target/NAME.png. NATIVE graphics mode
     * draws real pixels. FileOutputStream does not create the target directory, so it must exist.
     */
    private static String show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        String texts = texts(decor);
        System.out.println(activity.getClass().getSimpleName() + ": " + texts);
        // createBitmap throws on a zero width or height, so the decor must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        return texts;
    }
}
