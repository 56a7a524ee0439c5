package com.lantarex.android.sccbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.lantarex.android.StandIn;
import com.lantarex.android.sccbackend.screen.capture.ActivityScraper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import javax.imageio.ImageIO;

/** The representative views and draws on a shown activity through the session's scraper. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest {
    private RemoteSession session;

    @Before
    public void shareAWhiteActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.WHITE);
        activity.setContentView(content);
        session = StandIn.connect(StandIn.application(), StandIn.KEY);
        ActivityScraper scraper = new ActivityScraper(activity, activity.getWindowManager().getDefaultDisplay());
        session.setScreenScraper(scraper);
        scraper.setActivity(activity);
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
        StandIn.appliance().command("update");
        await("thinScreenSetSize 320x470");
        assertTrue(await("thinScreenUpdateFlush").matches(".* [1-9][0-9]* tiles, .* NSTV thinScreenFormat16z"));
        StandIn.appliance().command("update");
        assertTrue(await("thinScreenUpdateFlush").contains(" 0 tiles, "));
        StandIn.appliance().command("format 64");
        StandIn.appliance().command("update");
        await("VP9 320x470");
    }

    @Test
    public void strokeShowsInTheNextUpdate() throws Exception {
        StandIn.appliance().command("share");
        await("thinScreenUpdateFlush");
        for (String command : new String[] {"tool on", "stroke s1", "line 10 20 60 20 ff0000 5", "endstroke", "update"}) {
            StandIn.appliance().command(command);
        }
        await("thinScreenUpdateFlush");
        StandIn.appliance().command("save target/stroke.png");
        await("saved");
        assertEquals(0xFF0000, ImageIO.read(new File("target/stroke.png")).getRGB(30, 20) & 0xFFFFFF);
        assertEquals(0xFFFFFF, ImageIO.read(new File("target/stroke.png")).getRGB(30, 40) & 0xFFFFFF);
    }
}
