/*
 * Checks screen sharing from MainActivity to the appliance. The cases are tile updates that carry
 * only changed areas, a switch of format, strokes drawn into the shared image and undone, the
 * annotation store's rendering of several shapes in one stroke, and a cancelled capture request.
 * Setup connects, attaches a scraper, builds the activity and waits for the ENV_CAP_WHITEBOARD=1
 * line. Tests then send commands and read back output lines through await(), or the rebuilt image
 * through frame().
 */
package com.lantarex.android.sccbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;

import com.lantarex.android.StandIn;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.sccbackend.screen.ScreenScraperSelector;
import com.lantarex.android.sccbackend.screen.capture.MediaProjectionScraper;
import com.lantarex.android.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The representative views and draws on the app's main screen through the session's scraper. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest {
    private RemoteSession session;
    private MainActivity activity;

    @Before
    public void shareTheMainScreen() throws Exception {
        SccSessionManager application = StandIn.application();
        session = StandIn.connect(application, StandIn.KEY);
        session.setScreenScraper(ScreenScraperSelector.chooseScraper(application.getContext(), false));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup ends only after this line, so tests can request sharing at once.
        await("ENV_CAP_WHITEBOARD=1");
    }

    @After
    public void close() {
        session.close();
    }

    /** The next line the stand-in server prints with text, the main looper running meanwhile. */
    private static String await(final String text) throws Exception {
        final String[] line = new String[1];
        StandIn.idleUntil(() -> (line[0] = StandIn.appliance().await(text, 10)) != null, 10000);
        return line[0];
    }

    @Test
    public void screenGoesOutInTilesOnlyWhereItChanged() throws Exception {
        StandIn.appliance().command("share");
        // The session first reports the shared size, 320x470, and then sends its first flush.
        await("thinScreenSetSize 320x470");
        // The first flush must carry a tile count with no leading zero, so at least one tile, in
        // thinScreenFormat16z.
        assertTrue(await("thinScreenUpdateFlush").matches(".* [1-9][0-9]* tiles, .* NSTV thinScreenFormat16z"));
        StandIn.appliance().command("update");
        // An update with nothing changed must send zero tiles.
        assertTrue(await("thinScreenUpdateFlush").contains(" 0 tiles, "));
        // After "format 64", the next update is expected as VP9 at the same 320x470.
        StandIn.appliance().command("format 64");
        StandIn.appliance().command("update");
        await("VP9 320x470");
    }

    @Test
    public void strokeShowsInTheNextUpdateUntilUndone() throws Exception {
        StandIn.appliance().command("share");
        await("thinScreenUpdateFlush");
        // Enables the tool, draws one red line of width 5 along y = 100 from x = 10 to 60 as
        // stroke 1, and requests an update.
        for (String command : new String[] {"tool on", "stroke 1", "line 10 100 60 100 ff0000 5", "endstroke", "update"}) {
            StandIn.appliance().command(command);
        }
        await("thinScreenUpdateFlush");
        TypedValue background = new TypedValue();
        // Resolves the theme's colorBackground so the undrawn area can be compared against it.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        BufferedImage drawn = frame();
        // (30, 100) lies on the line, while (30, 120) is 20 pixels below it, clear of a width of
        // 5.
        assertEquals(0xFF0000, drawn.getRGB(30, 100) & 0xFFFFFF);
        // The screen's own background, to the 16-bit format's precision.
        assertEquals(background.data & 0xF8F8F8, drawn.getRGB(30, 120) & 0xF8F8F8);
        StandIn.appliance().command("undo 1");
        StandIn.appliance().command("update");
        await("thinScreenUpdateFlush");
        // Undoing stroke 1 must restore the background at the point the line covered.
        assertEquals(background.data & 0xF8F8F8, frame().getRGB(30, 100) & 0xF8F8F8);
    }

    @Test
    public void everyShapeOfAStrokeShowsWhenItEnds() {
        AnnotationProvider store = new AnnotationProvider();
        // Draws into a 100x100 bitmap two red rectangles in one stroke, from (10,20) to (90,40)
        // and from (10,60) to (90,80).
        store.initialize(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        store.beginStroke(new ByteArray("s1"));
        for (int y : new int[] {20, 60}) {
            Bundle args = new Bundle();
            args.putInt("color", Color.RED);
            args.putInt("x1", 10);
            args.putInt("y1", y);
            args.putInt("x2", 90);
            args.putInt("y2", y + 20);
            store.addAction(AnnotationProvider.Tool.RECTANGLE, args);
        }
        store.endStroke();
        // (50,20) and (50,60) are points of the first and second rectangle, so both shapes must be
        // in the output once the stroke ends.
        assertEquals(Color.RED, store.getOutputBitmap().getPixel(50, 20));
        assertEquals(Color.RED, store.getOutputBitmap().getPixel(50, 60));
    }

    @Test
    public void cancelledCapturePromptSetsUpNoCapture() {
        // Passes RESULT_CANCELED with no data. The test passes as long as the call throws nothing.
        new MediaProjectionScraper(activity, activity.getWindowManager().getDefaultDisplay()).onProjectionResult(Activity.RESULT_CANCELED, null);
    }

    /** The last frame as the stand-in server rebuilt it. */
    private static BufferedImage frame() throws Exception {
        // The appliance writes its current frame to target/stroke.png, and the helper waits for
        // "saved" before reading the file.
        StandIn.appliance().command("save target/stroke.png");
        await("saved");
        return ImageIO.read(new File("target/stroke.png"));
    }
}
