/*
 * Runs the network self-test from settings with external storage reported as removed. The first
 * action click starts the checks; after 6 s the button must show the fourth label of
 * setting_test_testaction_btn_text. A second click sends the report. That must raise the success
 * toast and leave a "feedback " entry last in the stub server's log, containing the storage state
 * and the loopback address.
 */
package com.tencent.wecomic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The network self-test from settings: checks run against the server's targets; a failed check's report is sent. */
public class NetworkCheckTest extends MeTestBase {

    @Test
    public void selfTestSendsReportOfFailedCheck() {
        WeComicsApp.getInstance().saveToken("tok-alice");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity main = startOnMeTab();
        Activity settings = openMeEntry(main, 1);
        click(settings, R.id.tv_label_test);
        Activity check = next(settings);

        TextView action = top(check).findViewById(R.id.btn_test_action);
        String[] labels = check.getResources().getStringArray(R.array.setting_test_testaction_btn_text);
        action.performClick();
        // A fixed 6 s of looper time is given to the checks here instead of settle().
        idle(6000);
        assertEquals(labels[3], action.getText().toString());
        action.performClick();
        idle(2000);
        assertEquals(str(R.string.setting_test_send_feedback_success), toast());
        String report = server.store().log.get(server.store().log.size() - 1);
        assertTrue(report, report.startsWith("feedback ") && report.contains(Environment.MEDIA_REMOVED)
                && report.contains("127.0.0.1"));
    }
}
