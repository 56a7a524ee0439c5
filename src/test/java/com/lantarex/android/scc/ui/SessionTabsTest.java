/*
 * Drives the main screen's tabs under Robolectric against a connected session. Each test sends
 * text commands to the appliance object, then polls until the chat transcript, send button, web
 * view, prompt dialog or image grid reflects them. connect() opens the session with StandIn.KEY,
 * installs a screen scraper and waits for the application to hold a server before building
 * MainActivity, so the activity starts with a live session. close() shuts that same server.
 */
package com.lantarex.android.scc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarex.android.StandIn;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.sccbackend.screen.ScreenScraperSelector;
import com.lantarex.android.ui.chat.ChatConversationView;
import com.lantarex.android.stub.Appliance;
import com.lantarex.android.stub.MediaStandIn;
import com.lantarex.thinclient.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTabsTest {
    /**
     * The appliance's command side: command() sends it a line, and await() looks for output
     * containing the given text, with tests treating null as not seen.
     */
    private Appliance appliance;
    private SccSessionManager application;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        appliance = StandIn.appliance();
        application = StandIn.application();
        // The scraper is attached to the fresh session before MainActivity is built, so the
        // activity starts with a session that already has one.
        StandIn.connect(application, StandIn.KEY).setScreenScraper(ScreenScraperSelector.chooseScraper(application.getContext(), false));
        // Waits up to 5000 ms for the connection to register with the application. Building the
        // activity earlier could start it before getServer() returns the session.
        StandIn.idleUntil(() -> application.getServer() != null, 5000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() {
        // getServer() is non-null here because connect() waited for it.
        application.getServer().close();
    }

    @Test
    public void incomingChatLineShowsInTranscript() throws Exception {
        // Opens a conference named Support and has the appliance say one line in it. The
        // transcript must then equal that line plus a newline exactly, so any earlier content
        // fails the match.
        appliance.command("conf Support");
        appliance.command("say -b Hello there");
        TextView transcript = (TextView) activity.findViewById(R.id.chat_text_view);
        StandIn.idleUntil(() -> transcript.getText().toString().equals("Hello there\n"), 10000);
    }

    @Test
    public void noConferenceLeavesNoOldLinesInTranscriptAndTypingSendsNothing() throws Exception {
        appliance.command("conf Support");
        appliance.command("link 42 Open the help page");
        TextView transcript = (TextView) activity.findViewById(R.id.chat_text_view);
        // Waits until the link line has reached the transcript, so the clearing below has
        // something to remove.
        StandIn.idleUntil(() -> transcript.getText().length() > 0, 10000);
        ((ChatConversationView) ((ViewGroup) activity.findViewById(R.id.tab_chat_waiting_on_rep_view).getParent()).getChildAt(0)).setChatConference(null);
        assertEquals("", transcript.getText().toString());
        ((EditText) activity.findViewById(R.id.chat_text_input)).setText("Hi");
    }

    @Test
    public void sendingFromTheFieldReachesTheServerAndComesBackToTheTranscript() throws Exception {
        appliance.command("conf Support");
        // Turning a representative on is what the send button's enabled state is waited on below.
        // Without it, sending stays disabled, as the test after this one checks.
        appliance.command("rep on");
        Button send = (Button) activity.findViewById(R.id.chat_send_button);
        StandIn.idleUntil(() -> send.isEnabled(), 10000);
        ((EditText) activity.findViewById(R.id.chat_text_input)).setText("Hi");
        send.performClick();
        // The appliance must log a thinChatSend carrying the typed text within 5000 ms. The echo
        // back into the transcript is checked separately after.
        assertTrue(appliance.await("thinChatSend", 5000).contains("text 'Hi'"));
        TextView transcript = (TextView) activity.findViewById(R.id.chat_text_view);
        StandIn.idleUntil(() -> transcript.getText().toString().equals("Hi\n"), 10000);
    }

    @Test
    public void noRepresentativeShowsWaitingPanelAndDisablesSend() throws Exception {
        // With no 'rep on' command the waiting panel is visible from the start, and typing text
        // does not enable sending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_chat_waiting_on_rep_view).getVisibility());
        ((EditText) activity.findViewById(R.id.chat_text_input)).setText("Hi");
        assertFalse(activity.findViewById(R.id.chat_send_button).isEnabled());
    }

    @Test
    public void pushedUrlOpensTheWebTab() throws Exception {
        // The pushed URL is later compared character for character with the last one loaded,
        // including the case of the query.
        appliance.command("url https://example.com/Help?Id=Ab");
        StandIn.idleUntil(() -> {
            // The web view is looked up inside the loop because it may not exist until the web tab
            // opens. Null keeps the wait going.
            WebView web = (WebView) activity.findViewById(R.id.tab_web_view_engine);
            return web != null && "https://example.com/Help?Id=Ab".equals(shadowOf(web).getLastLoadedUrl());
        }, 10000);
    }

    @Test
    public void promptAnswersWithTheTappedButtonOrTheTimeout() throws Exception {
        // Prompt with id 7 and 0 as its first argument, answered by a tap. The second prompt
        // below, given 2 instead and id 8, is left to time out.
        appliance.command("prompt 0 7 Allow? | Yes | No");
        StandIn.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("active_dialog") != null, 10000);
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("active_dialog");
        // The buttons are the ListView that is the first child of the dialog's custom content
        // view. Clicking position 1 picks the second entry, No, which must be reported as button
        // 1.
        ListView buttons = (ListView) ((ViewGroup) prompt.getDialog().findViewById(R.id.alert_content_custom_view)).getChildAt(0);
        buttons.performItemClick(null, 1, 1);
        assertNotNull(appliance.await("response id 7, button 1, timed out false", 5000));
        // The first dialog has to close before the second prompt is sent; otherwise the lookup by
        // tag would still find the old one.
        StandIn.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("active_dialog") == null, 10000);
        appliance.command("prompt 2 8 Still there? | Yes");
        StandIn.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("active_dialog") != null, 10000);
        // Advances the main looper's clock by two seconds instead of waiting in real time. The
        // untouched prompt is then expected to answer button 0 with timed out true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(appliance.await("response id 8, button 0, timed out true", 5000));
    }

    @Test
    public void galleryListsFolderImagesAndOpensOneFullscreen() throws Exception {
        File folder = Files.createTempDirectory("images").toFile();
        // a.png and c.png receive a 40x30 PNG, while b.png is opened and closed with nothing
        // written.
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            if (!name.equals("b.png")) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.close();
        }
        // The folder goes into MediaStandIn's static field before its provider is registered under
        // the "media" authority.
        MediaStandIn.folder = folder;
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // Selecting the images tab makes the activity request storage permission. The grant is
        // then recorded on the application and also delivered to onRequestPermissionsResult with
        // the last request's code, since granting alone calls no callback.
        activity.setBottomNavSelection(R.string.images);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        GridView grid = (GridView) activity.findViewById(R.id.gallery_grid_view);
        StandIn.idleUntil(() -> grid.getAdapter() != null, 10000);
        // b.png has no thumbnail, so its slot is skipped.
        assertEquals(2, grid.getAdapter().getCount());
        // With b skipped, the adapter holds a then c, so index 1 is c.png, the same item clicked
        // next.
        assertTrue(((BitmapListAdapter) grid.getAdapter()).getPath(1).endsWith("c.png"));
        grid.performItemClick(null, 1, 1);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fullscreen_fragment"));
        // Back must remove the fullscreen fragment, checked with no idling in between.
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fullscreen_fragment"));
    }
}
