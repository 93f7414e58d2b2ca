package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The network self-test's outcome when a host cannot be reached or the server names none. */
public class NetworkCheckRulesTest extends MeTestBase {

    @Test
    public void unreachableHostOrMissingHostListFailsTheCheck() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startOnMeTab();
        Activity settings = openMeEntry(main, 1);
        String failed = main.getResources().getStringArray(R.array.setting_test_testaction_btn_text)[3];

        // the server leaves the host list out and none is cached: the run still ends, failed
        server.store().checkDomains = null;
        assertEquals(failed, runCheck(settings));
        // a host that does not resolve gives ping no "0% packet loss" line
        server.store().checkDomains = List.of("nohost.invalid");
        assertEquals(failed, runCheck(settings));
    }

    /** Runs the self-test once from settings and returns the label its action button ends with. */
    private static String runCheck(Activity settings) {
        click(settings, R.id.tv_label_test);
        Activity check = next(settings);
        TextView action = top(check).findViewById(R.id.btn_test_action);
        action.performClick();
        idle(6000);
        String label = action.getText().toString();
        check.finish();
        idle(500);
        return label;
    }
}
