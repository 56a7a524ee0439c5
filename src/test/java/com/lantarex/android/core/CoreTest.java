/*
 * Robolectric tests for the core helpers: slot delivery tied to an EnvironmentListener lifecycle,
 * blocking dispatch onto the main thread, the key-value string codec, typed arithmetic, locale
 * detection and two-finger gesture detection. Each test builds its own signals, listeners and
 * detectors. The only process-wide settings changed, the default locale and ShadowLog.stream, are
 * put back before the test ends.
 */
package com.lantarex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.lantarex.android.c.gesture.GestureConfig;
import com.lantarex.android.c.gesture.MultiGestureDetector;
import com.lantarex.android.c.geometry.base.NumericPoint;
import com.lantarex.android.locale.LanguageCode;
import com.lantarex.android.math.Arithmetic;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.QuintSignal;
import com.lantarex.android.observer.QuintSlot;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.Target;
import com.lantarex.android.observer.UiDispatcher;
import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.KeyValueStore;
import com.lantarex.android.util.StringCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void listenerDeliversWhileReadyDropsWhilePausedAndAfterDispose() {
        SingleSignal<String> signal = new SingleSignal<String>();
        final List<String> got = new ArrayList<String>();
        SingleSlot<String> slot = new SingleSlot<String>() {
            @Override
            public void handle(String a) { got.add(a); }
        };
        EnvironmentListener lifecycle = new EnvironmentListener();
        // First resume: ready, so the activity connects its slots.
        assertTrue(lifecycle.isReady());
        // emitTo connects the slot under the lifecycle and delivers nothing by itself; the
        // expected list holds only strings passed to emitSingle.
        signal.emitTo(lifecycle, slot);
        signal.emitSingle("resumed");
        // While paused, emissions are dropped, not held: "paused" never reaches the list, even
        // after initialize makes the slot live again.
        lifecycle.pause();
        signal.emitSingle("paused");
        // Later resumes re-enable the slots without connecting them again.
        lifecycle.initialize();
        signal.emitSingle("again");
        // After dispose the slot stays gone; only the fresh emitTo below brings delivery back,
        // which is why "disposed" is missing and "reconnected" is present.
        lifecycle.dispose();
        signal.emitSingle("disposed");
        signal.emitTo(lifecycle, slot);
        signal.emitSingle("reconnected");
        assertEquals(Arrays.asList("resumed", "again", "reconnected"), got);
    }

    @Test
    public void slotEmittingOnItsOwnSignalThenDisconnectingItself() {
        final SingleSignal<String> signal = new SingleSignal<String>();
        final EnvironmentListener lifecycle = new EnvironmentListener();
        final List<String> got = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            signal.emitTo(lifecycle, new SingleSlot<String>() {
                @Override
                public void handle(String a) {
                    got.add(a);
                    if (a.equals("outer")) {
                        signal.emitSingle("inner");
                        signal.disconnectFrom(lifecycle, this);
                    }
                }
            });
        }
        signal.emitSingle("outer");
        signal.emitSingle("after");
        // Trace: the first slot records "outer", its nested "inner" is recorded twice, and it
        // disconnects; the second slot still gets the running "outer", and its nested "inner" is
        // also recorded twice. "after" reaches no slot, so both disconnects hold once the outer
        // emission ends.
        assertEquals(Arrays.asList("outer", "inner", "inner", "outer", "inner", "inner"), got);
    }

    @Test
    public void signalClearedDuringDispatchDeliversToSlotsConnectedLater() {
        final SingleSignal<String> signal = new SingleSignal<String>();
        EnvironmentListener lifecycle = new EnvironmentListener();
        final List<String> got = new ArrayList<String>();
        SingleSlot<String> slot = new SingleSlot<String>() {
            @Override
            public void handle(String a) {
                got.add(a);
                signal.clear();
            }
        };
        signal.emitTo(lifecycle, slot);
        signal.emitSingle("first");
        signal.emitTo(lifecycle, slot);
        signal.emitSingle("second");
        // Each value is recorded once: "first" before the slot cleared the signal, "second" after
        // emitTo connected it again.
        assertEquals(Arrays.asList("first", "second"), got);
    }

    @Test
    public void blockingUiDispatchEndsWhenTheCallRanBeforeTheWait() throws Exception {
        final CountDownLatch posted = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // Holds the worker after it posted the call and before it waits, while the main thread runs the call.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Only this line triggers the hold; all other log output is swallowed, since
                // println writes nothing.
                if (line.contains("Blocking until delegated")) {
                    posted.countDown();
                    try { ran.await(); } catch (InterruptedException e) { }
                }
            }
        };
        Thread worker = new Thread() {
            @Override
            public void run() {
                new UiDispatcher().dispatch(new Target() {
                    @Override
                    public void invoke(Object invocation) { }
                }, null, true);
            }
        };
        // Daemon, so a worker stuck in its wait cannot keep the test JVM alive; the assertion
        // below reports the hang instead.
        worker.setDaemon(true);
        worker.start();
        // Order matters: wait until the call is posted, run the main looper so the call executes,
        // and only then let the worker go on to its wait.
        posted.await();
        shadowOf(Looper.getMainLooper()).idle();
        ran.countDown();
        // A worker still alive after five seconds is taken as stuck waiting for a call that
        // already ran.
        worker.join(5000);
        ShadowLog.stream = log;
        assertFalse(worker.isAlive());
    }

    @Test
    public void quintSignalReachesFiveValueSlot() {
        QuintSignal<String, Integer, Integer, List<String>, Integer> signal = new QuintSignal<String, Integer, Integer, List<String>, Integer>();
        final List<Object> got = new ArrayList<Object>();
        EnvironmentListener lifecycle = new EnvironmentListener();
        signal.emitTo(lifecycle, new QuintSlot<String, Integer, Integer, List<String>, Integer>() {
            @Override
            public void handle(String text, Integer timeout, Integer title, List<String> buttons, Integer id) {
                got.addAll(Arrays.asList(text, timeout, title, buttons, id));
            }
        });
        signal.emitQuint("Allow?", 30, 0, Arrays.asList("Yes", "No"), 7);
        lifecycle.dispose();
        assertEquals(Arrays.<Object>asList("Allow?", 30, 0, Arrays.asList("Yes", "No"), 7), got);
    }

    @Test
    public void stringCodecRoundTripsEscapes() {
        KeyValueStore store = new KeyValueStore();
        // The key holds ';' and the value holds '=', a backslash and a newline, all of which must
        // survive encoding; the empty value must come back empty, not be lost.
        store.put("a;b", "x=y\\z\nw");
        store.put("plain", "");
        KeyValueStore back = StringCodec.decode(StringCodec.encode(store));
        assertEquals(2, back.size());
        assertEquals("x=y\\z\nw", back.get("a;b"));
        assertEquals("", back.get("plain"));
    }

    @Test
    public void byteAndShortArithmeticKeepTheirType() {
        // Results wrap in the narrow type: 100 + 100 = 200, and 200 - 256 = -56 as a byte; 300 *
        // 300 = 90000, and 90000 - 65536 = 24464 as a short.
        Byte sum = Arithmetic.getType(Byte.class).add((byte) 100, (byte) 100);
        Short product = Arithmetic.getType(Short.class).multiply((short) 300, (short) 300);
        assertEquals(Byte.valueOf((byte) -56), sum);
        assertEquals(Short.valueOf((short) 24464), product);
    }

    @Test
    public void traditionalChineseWithScriptSuffixIsTraditional() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        // determineLocale is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method determine = DeviceInfo.class.getDeclaredMethod("determineLocale");
        determine.setAccessible(true);
        try {
            assertEquals(LanguageCode.ZH, determine.invoke(null));
        } finally {
            // Restored in finally so a failing assertion cannot leave the changed default for
            // later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void twoFingersSpreadingIsAPinch() {
        final float[] scale = {0};
        MultiGestureDetector detector = new MultiGestureDetector(new GestureConfig(RuntimeEnvironment.getApplication()),
                new MultiGestureDetector.NoOpGestureCallback() {
                    @Override
                    public void onScale(NumericPoint<Float> focus, float factorChange) { scale[0] = factorChange; }
                });
        detector.handleTouch(event(MotionEvent.ACTION_DOWN, 300, 300));
        // The second finger goes down at pointer index 1, packed into the action's index bits; the
        // event lists both fingers, 100 px apart.
        detector.handleTouch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 300));
        // Both fingers move outward to 300 px apart, three times the starting span; the assertion
        // needs only a factor above 1.5.
        detector.handleTouch(event(MotionEvent.ACTION_MOVE, 200, 300, 500, 300));
        assertTrue("scale " + scale[0], scale[0] > 1.5f);
    }

    /**
     * Builds an event from x,y pairs: pointer i gets id i and the i-th pair; an odd trailing value
     * is dropped by the integer division.
     */
    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
