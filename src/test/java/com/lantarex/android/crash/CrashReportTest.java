package com.lantarex.android.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.lantarex.android.scc.base.SccService;
import com.lantarex.android.stub.Appliance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** One start of the app: its crash handler goes in and pending dumps are submitted. */
    private static void start() throws InterruptedException {
        Robolectric.setupService(SccService.class);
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
            assertEquals(1, context.getFilesDir().list().length);
            start();
            assertNotNull(appliance.await("< crash dump: POST", 5000));
            assertNotNull(appliance.await("java.lang.IllegalStateException: crash test", 1000));
            assertEquals(0, context.getFilesDir().list().length);
        } finally {
            appliance.stop();
        }
    }
}
