/*
 * Starts the app, takes the splash-banner job MainActivity left pending with the shadow
 * JobScheduler, and runs WeJobService.onStartJob by hand with parameters carrying that job's id.
 * Deleting the banner file first means the later read shows the job itself wrote the server's
 * banners; the rescheduled job's minimum latency is checked last.
 */
package com.tencent.wecomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.tencent.wecomic.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** MainActivity schedules WeJobService's splash-banner job; the job stores the server's banners for the next splash. */
public class SplashBannerJobTest extends AppTestBase {

    @Test
    public void theScheduledJobStoresTheSplashBanners() throws Exception {
        MainActivity main = startApp();
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = shadowOf(scheduler).getPendingJob(1227);
        assertNotNull("no splash-banner job scheduled", job);

        // The stored file is keyed by the current locale tag; if the job wrote nothing there,
        // readAllBytes throws and the test fails.
        File banners = main.getFileStreamPath("_splash_banner_new_" + WeComicsApp.getInstance().getLocaleTag());
        banners.delete();
        WeJobService service = Robolectric.buildService(WeJobService.class).create().get();
        service.onStartJob(parameters(job.getId()));
        idle(1500);
        String stored = new String(Files.readAllBytes(banners.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("Fox Bride season two") && stored.contains("Weekend event"));
        // with banners stored the job ends and the next refresh is an hour away
        assertEquals(3600000L, shadowOf(scheduler).getPendingJob(1227).getMinLatencyMillis());
    }

    /** The system's JobParameters for a job id (its widest constructor is hidden: the first int is the id). */
    private static JobParameters parameters(int jobId) throws Exception {
        Constructor<?> c = null;
        for (Constructor<?> each : JobParameters.class.getDeclaredConstructors()) {
            // Keeps the constructor with the most parameters; on a tie the earlier one stays,
            // since the comparison is strict.
            c = c == null || each.getParameterCount() > c.getParameterCount() ? each : c;
        }
        Object[] args = new Object[c.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> type = c.getParameterTypes()[i];
            // Only the first int gets the job id and later ints get 0; booleans get false and any
            // other type stays null, so (int, Bundle, boolean) becomes {jobId, null, false}.
            if (type == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (type == boolean.class) {
                args[i] = false;
            }
        }
        // Needed because the chosen constructor is not public.
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }
}
