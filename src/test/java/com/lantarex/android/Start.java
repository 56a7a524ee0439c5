package com.lantarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lantarex.android.scc.ui.activities.SccLoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android would: the launcher intent opens the login screen,
 * or a session link (first argument, e.g. lantarexscc://localhost:8443/?gskey=123456) logs in by
 * itself. The main looper runs in real time for the given seconds (second argument, default 60),
 * and each new screen is written as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // The run happens in Robolectric's sandbox, which reaches the arguments as properties.
        System.setProperty("start.link", args.length > 0 ? args[0] : "");
        System.setProperty("start.seconds", args.length > 1 ? args[1] : "60");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String link = System.getProperty("start.link");
        Intent intent = !link.isEmpty() ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), SccLoginActivity.class);
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds"));
        File screens = new File("target/screens");
        screens.mkdirs();
        Host host = new Host();
        host.launch(intent);
        Bitmap saved = null, last = null;
        long sampled = 0;
        int count = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Activity top = host.step();
            // Once a second the screen is drawn; a picture that has stood for a second and differs
            // from the last one written is a new screen.
            if (top != null && System.currentTimeMillis() - sampled > 1000) {
                sampled = System.currentTimeMillis();
                Dialog dialog = ShadowDialog.getLatestDialog();
                Object shown = dialog != null && dialog.isShowing() ? dialog : top;
                View view = shown == dialog ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
                Bitmap now = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(now));
                if (now.sameAs(last) && !now.sameAs(saved)) {
                    saved = now;
                    File file = new File(screens, String.format("%02d-%s.png", ++count, shown.getClass().getSimpleName()));
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        now.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("screen " + file);
                }
                last = now;
            }
        }
    }
}
