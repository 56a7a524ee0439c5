/*
 * Checks that activating a license under Robolectric reports exactly one result, false, through
 * the static licenseResult signal.
 */
package com.lantarex.android.scc.knox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseTest {
    @Test
    public void activationReportsFalse() {
        final List<Boolean> results = new ArrayList<Boolean>();
        EnvironmentListener listener = new EnvironmentListener();
        KnoxLicenseReceiver.licenseResult.emitTo(listener, new SingleSlot<Boolean>() {
            @Override
            public void handle(Boolean licensed) {
                results.add(licensed);
            }
        });
        KnoxLicenseReceiver.activate(RuntimeEnvironment.getApplication(), "key");
        // Runs pending main-looper tasks so a result posted there reaches the slot before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // Disposing disconnects this slot from the static signal, which outlives the test.
        listener.dispose();
        assertEquals(Arrays.asList(false), results);
    }
}
