/*
 * Robolectric tests of the app's screens, run against the StandIn server: login, session links,
 * the main screen and its tabs, the end of a session and reconnection. Host launches activities,
 * and its step() returns an activity that tests check by type while StandIn.idleUntil polls a
 * condition up to a limit. Tests that log in close the server at their end unless ending the
 * session is what they test, and tests that must not open a session check that getServer() stays
 * null.
 */
package com.lantarex.android.scc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantarex.android.Host;
import com.lantarex.android.StandIn;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.scc.ui.activities.SccLoginActivity;
import com.lantarex.android.scc.ui.fragments.WebFragment;
import com.lantarex.android.session.AppService;
import com.lantarex.android.ui.navigation.BottomNavBar;
import com.lantarex.android.ui.navigation.NavigationTitleToolbar;
import com.lantarex.thinclient.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private SccSessionManager application;

    @Before
    public void start() {
        // The permissions the login asks for, as the user grants them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fetched per test; tests read getServer() from it to see whether a session is open.
        application = StandIn.application();
    }

    /**
     * Types the support site address and the key on the login screen, as a user does, and returns
     * the submit button once the host check has shown it.
     */
    private Button typeLogin(String key) throws Exception {
        final Activity login = host.launch(new Intent(app, SccLoginActivity.class));
        ((EditText) login.findViewById(R.id.login_host_checker_edit_text)).setText("localhost:" + StandIn.port());
        final Button submit = login.findViewById(R.id.login_submit);
        // Waits for the host check to show the button before any key is typed.
        StandIn.idleUntil(() -> submit.isShown(), 15000);
        // With a null key the key field keeps its initial content, which
        // emptyKeyKeepsSubmitDisabled relies on.
        if (key != null) {
            ((EditText) login.findViewById(R.id.login_session_key_edit)).setText(key);
        }
        return submit;
    }

    private MainActivity logIn() throws Exception {
        typeLogin(StandIn.KEY).performClick();
        // host.step() is polled until the activity it returns is the main screen.
        StandIn.idleUntil(() -> host.step() instanceof MainActivity, 15000);
        return (MainActivity) host.step();
    }

    /** The text of the login screen's message dialog, once it shows. */
    private static TextView message(SccLoginActivity login) {
        // The login's dialogs live in the support fragment manager; MainActivity's are read from
        // the platform manager in the tests below.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) login.getSupportFragmentManager().findFragmentByTag("active_dialog");
        // Null until the fragment exists and has built its dialog, so the method also serves as a
        // wait condition.
        return dialog == null || dialog.getDialog() == null ? null : (TextView) dialog.getDialog().findViewById(R.id.alert_content_message);
    }

    @Test
    public void rightKeyReachesMainScreen() throws Exception {
        MainActivity main = logIn();
        assertEquals(main.getString(R.string.chat), main.getTitle().toString());
        // Login leaves a session with a successful status and a foreground notification from
        // AppService.
        assertTrue(application.getServer().getStatus().success);
        assertNotNull(shadowOf(AppService.getInstance()).getLastForegroundNotification());
        // Closes the session so the next test starts without one.
        application.getServer().close();
    }

    @Test
    public void sessionLinkLogsInByItself() throws Exception {
        // The link carries host, port and gskey, and the login proceeds with nothing typed.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lantarexscc://localhost:" + StandIn.port() + "/?gskey=" + StandIn.KEY), app, SccLoginActivity.class));
        StandIn.idleUntil(() -> host.step() instanceof MainActivity, 15000);
        application.getServer().close();
    }

    @Test
    public void sessionLinkWithoutKeyShowsMalformedMessage() throws Exception {
        final SccLoginActivity login = (SccLoginActivity) host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lantarexscc://localhost:" + StandIn.port() + "/"), app, SccLoginActivity.class));
        StandIn.idleUntil(() -> host.step() != null && message(login) != null, 15000);
        TextView message = message(login);
        assertEquals(app.getString(R.string.msg_malformed_info), message.getText().toString());
        // No session is opened for a malformed link.
        assertNull(application.getServer());
    }

    @Test
    public void quitTextShowsMessageThenLoginOpensExitUrl() throws Exception {
        MainActivity main = logIn();
        // The exit URL is set first; the quit command then ends the session with the given text.
        StandIn.appliance().command("exit https://example.com/thanks");
        StandIn.appliance().command("quit The representative ended the session.");
        // The session ends on its reader thread before the main looper runs again, as on a busy device.
        Thread.sleep(1000);
        StandIn.idleUntil(() -> main.getFragmentManager().findFragmentByTag("active_dialog") != null, 5000);
        TextView message = ((DialogFragment) main.getFragmentManager().findFragmentByTag("active_dialog")).getDialog().findViewById(R.id.alert_content_message);
        assertEquals("The representative ended the session.", message.getText().toString());
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("active_dialog")).dismiss();
        // Dismissing the message returns to the login screen.
        StandIn.idleUntil(() -> host.step() instanceof SccLoginActivity, 5000);
        boolean opened = false;
        // host.outside holds intents sent outside the app; one of them must open the exit URL.
        for (Intent outside : host.outside) {
            opened |= "https://example.com/thanks".equals(outside.getDataString());
        }
        assertTrue(opened);
        assertNull(application.getServer());
    }

    @Test
    public void wrongKeyShowsTheServersMessage() throws Exception {
        // Key 999 is rejected by the server, whose text is shown as-is.
        Button submit = typeLogin("999");
        submit.performClick();
        final SccLoginActivity login = (SccLoginActivity) submit.getContext();
        StandIn.idleUntil(() -> host.step() != null && message(login) != null, 15000);
        TextView message = message(login);
        assertEquals("The session key is not valid.", message.getText().toString());
        assertNull(application.getServer());
    }

    @Test
    public void emptyKeyKeepsSubmitDisabled() throws Exception {
        Button submit = typeLogin(null);
        // The button is shown, since the host check passed, but stays disabled while the key is
        // empty.
        assertFalse(submit.isEnabled());
    }

    @Test
    public void addressWithProtocolShowsTheProtocolError() throws Exception {
        Activity login = host.launch(new Intent(app, SccLoginActivity.class));
        ((EditText) login.findViewById(R.id.login_host_checker_edit_text)).setText("https://localhost:" + StandIn.port());
        TextInputLayout layout = login.findViewById(R.id.login_host_checker_edit_layout);
        // The error is set while typing, so no wait is needed before reading it.
        assertEquals("Do not include a protocol in the address (such as http://).", layout.getError().toString());
    }

    @Test
    public void hostCheckRunningWhenLoginStopsEndsOnReturn() throws Exception {
        ActivityController<SccLoginActivity> controller = Robolectric.buildActivity(SccLoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.login_host_checker_edit_text)).setText("localhost:" + StandIn.port());
        // Pausing and stopping while the host check runs, then coming back, must still let the
        // check finish and show the button.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        final Button submit = controller.get().findViewById(R.id.login_submit);
        StandIn.idleUntil(() -> submit.isShown(), 15000);
    }

    @Test
    public void loginRestoredBeforeTheServiceExistsShowsOnceItStarts() throws Exception {
        Bundle saved = new Bundle();
        // Saved state of a login whose setup completed.
        Robolectric.buildActivity(SccLoginActivity.class).setup().saveInstanceState(saved);
        // The process was killed: the service comes back only when the login starts it.
        ReflectionHelpers.setStaticField(AppService.class, "instance", null);
        SccLoginActivity login = Robolectric.buildActivity(SccLoginActivity.class).setup(saved).get();
        // After one host.step() the restored login fragment must be resumed.
        host.step();
        assertTrue(login.getLoginFragment().isResumed());
    }

    @Test
    public void tabSwitchShowsFragmentAndTitle() throws Exception {
        MainActivity main = logIn();
        // Selected by the tab's title string; one host.step() later the web fragment is active and
        // the title matches.
        main.setBottomNavSelection(R.string.web);
        host.step();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("active_fragment") instanceof WebFragment);
        assertEquals(main.getString(R.string.web), main.getTitle().toString());
        application.getServer().close();
    }

    @Test
    public void navBarFromALayoutMarksItsFirstTabBeforeAColourIsSet() throws Exception {
        // Built in code with null attributes; adding the first tab must mark it orange even though
        // no colour was set.
        BottomNavBar bar = new BottomNavBar(new ContextThemeWrapper(app, R.style.AppTheme), null);
        bar.addTab(R.drawable.ic_forum_white_24dp, R.string.chat);
        assertEquals(app.getColor(R.color.orange), ((TextView) bar.findViewById(R.id.bottom_nav_tab_label)).getCurrentTextColor());
    }

    @Test
    public void toolbarFromALayoutShowsItsTitle() throws Exception {
        NavigationTitleToolbar toolbar = new NavigationTitleToolbar(new ContextThemeWrapper(app, R.style.AppTheme), Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Chat").build());
        // The title sits in the toolbar's last child, a container whose first child is the title
        // text.
        ViewGroup container = (ViewGroup) toolbar.getChildAt(toolbar.getChildCount() - 1);
        assertEquals("Chat", ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void endSessionReturnsToLogin() throws Exception {
        MainActivity main = logIn();
        // The end item is selected directly through a fake menu item, with no menu shown.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_end));
        StandIn.idleUntil(() -> host.step() instanceof SccLoginActivity, 5000);
        assertNull(application.getServer());
    }

    @Test
    public void lostConnectionShowsReconnectDialogUntilReconnected() throws Exception {
        final MainActivity main = logIn();
        StandIn.appliance().command("drop");
        // One task at a time: under Robolectric the reconnect does not wait its 3 s, so the
        // dialog may come and go within one pass of the looper.
        long end = System.currentTimeMillis() + 5000;
        // Runs single main-looper tasks until the dialog shows, failing after five seconds.
        while (main.getFragmentManager().findFragmentByTag("reconnect_dialog") == null) {
            assertTrue("no reconnect dialog", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Then waits for the dialog to close, at which point the session must be connected again.
        StandIn.idleUntil(() -> main.getFragmentManager().findFragmentByTag("reconnect_dialog") == null, 15000);
        assertTrue(application.getServer().isConnected());
        application.getServer().close();
    }
}
