/*
 * End-to-end tests of crash reporting against a local Appliance server: an uncaught exception on a
 * thread leaves one dump in the app's files directory, and the next service start posts it and
 * deletes it, or keeps it when the server answers with an error. start() waits for every submitter
 * thread so the directory has settled before the asserts.
 */
package com.lantarex.android.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lantarex.android.scc.base.SccService;
import com.lantarex.android.stub.Appliance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** One start of the app: its crash handler goes in and pending dumps are submitted. */
    private static void start() throws InterruptedException {
        Robolectric.setupService(SccService.class);
        // getAllStackTraces is a snapshot of live threads; a submitter that already ended is
        // simply not in it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("CrashDumpSubmitter".equals(thread.getName())) {
                thread.join();
            }
        }
    }

    @Test
    public void crashWritesDumpThatNextStartPosts() throws Exception {
        Appliance appliance = Appliance.start(443, "123456", null);
        try {
            Context context = RuntimeEnvironment.getApplication();
            start();
            Thread crashing = new Thread() {
                @Override
                public void run() {
                    throw new IllegalStateException("crash test");
                }
            };
            crashing.start();
            crashing.join();
            // Exactly one file: the directory starts empty and the crash wrote a single dump.
            assertEquals(1, context.getFilesDir().list().length);
            start();
            assertNotNull(appliance.await("< crash dump: POST", 5000));
            assertNotNull(appliance.await("java.lang.IllegalStateException: crash test", 1000));
            // The dump is gone once the server accepted it.
            assertEquals(0, context.getFilesDir().list().length);
        } finally {
            appliance.stop();
        }
    }

    @Test
    public void dumpThatServerRefusesStaysForNextStart() throws Exception {
        Appliance appliance = Appliance.start(443, "123456", null);
        // The server answers the dump POST with this status, so the submission fails.
        appliance.dumpStatus = "500 Internal Server Error";
        try {
            // The dump is written directly, with no crash, so only the submission path runs.
            File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashdump.1");
            try (FileOutputStream out = new FileOutputStream(dump)) {
                out.write("java.lang.IllegalStateException: crash test".getBytes("UTF-8"));
            }
            start();
            assertNotNull(appliance.await("< crash dump: POST", 5000));
            assertTrue(dump.exists());
        } finally {
            appliance.stop();
        }
    }
}
