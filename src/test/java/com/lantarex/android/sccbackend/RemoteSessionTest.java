/*
 * Exercises RemoteSession's connection life cycle against the appliance. The cases are
 * authentication with the right and the wrong key, loss followed by reconnection, loss with
 * reconnection refused, a quit message, and a secure channel to a server whose certificate names
 * another host. Tests watch the session through its signals, attaching VoidSlot or SingleSlot
 * handlers to an EnvironmentListener that record event names in a list. They then poll with
 * StandIn.idleUntil until the list fills and compare its string form.
 */
package com.lantarex.android.sccbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantarex.android.StandIn;
import com.lantarex.android.appliance.connect.ConnectionFactory;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.sccbackend.model.PromptAction;
import com.lantarex.android.stub.Appliance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    @Test
    public void rightKeyAuthenticates() throws Exception {
        SccSessionManager application = StandIn.application();
        // Status and connected state are checked straight after connect, with no wait.
        RemoteSession session = StandIn.connect(application, StandIn.KEY);
        assertTrue(session.getStatus().success);
        assertTrue(session.isConnected());
        assertNotNull(StandIn.appliance().await("auth accepted", 5000));
        // Registration with the application is awaited separately before close, rather than
        // assumed once connect returns.
        StandIn.idleUntil(() -> application.getServer() == session, 5000);
        session.close();
    }

    @Test
    public void wrongKeyIsRejectedWithTheServersMessage() throws Exception {
        // A key other than StandIn.KEY fails: the status carries the server's message text
        // unchanged, and the session is not connected.
        RemoteSession session = StandIn.connect(StandIn.application(), "999");
        assertFalse(session.getStatus().success);
        assertEquals("The session key is not valid.", session.getStatus().message);
        assertFalse(session.isConnected());
    }

    @Test
    public void droppedConnectionIsLostThenReconnected() throws Exception {
        RemoteSession session = StandIn.connect(StandIn.application(), StandIn.KEY);
        final List<String> events = new ArrayList<String>();
        EnvironmentListener listener = new EnvironmentListener();
        // Handlers append in the order the signals fire, so the list's string form also checks
        // that loss comes before reconnection.
        session.connectionLostSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("lost"); }
        });
        session.reconnectedSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("reconnected"); }
        });
        StandIn.appliance().command("drop");
        // Waits for both events, allowing 15 s for the reconnect that follows the drop.
        StandIn.idleUntil(() -> events.size() == 2, 15000);
        assertEquals("[lost, reconnected]", events.toString());
        assertTrue(session.getStatus().success);
        listener.dispose();
        session.close();
    }

    @Test
    public void lossThatCannotReconnectEndsOnceWithoutRetry() throws Exception {
        final PromptAction params = new PromptAction("localhost", StandIn.port(), "1", StandIn.KEY);
        final RemoteSession[] session = new RemoteSession[1];
        // The constructor runs on its own thread while the test polls for the result, so the main
        // looper keeps running during the connect.
        new Thread() {
            @Override
            public void run() {
                session[0] = new RemoteSession(RuntimeEnvironment.getApplication(), params) {
                    @Override
                    protected boolean canReconnect() { return false; }
                };
            }
        }.start();
        StandIn.idleUntil(() -> session[0] != null, 10000);
        final List<String> events = new ArrayList<String>();
        EnvironmentListener listener = new EnvironmentListener();
        session[0].connectionLostSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("lost"); }
        });
        session[0].endedSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("ended"); }
        });
        StandIn.appliance().command("drop");
        StandIn.idleUntil(() -> !events.isEmpty(), 5000);
        // After the first event, real time passes and the looper is drained once more with
        // condition true and timeout 0. Any late second event or retry would then be in the list
        // before it is checked.
        Thread.sleep(500);
        StandIn.idleUntil(() -> true, 0);
        assertEquals("[ended]", events.toString());
        assertFalse(session[0].isReconnecting());
        listener.dispose();
    }

    @Test
    public void unverifiedChannelTakesCertificateOfAnotherHost() throws Exception {
        // The PKCS12 store is generated once with the running JDK's keytool and reused on later
        // runs. Its certificate names CN=other.example, not localhost.
        File keystore = new File("target/other-host.p12");
        if (!keystore.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "appliance", "-keyalg", "RSA",
                    "-dname", "CN=other.example", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", "appliance", "-keypass", "appliance").inheritIO().start().waitFor();
        }
        int port;
        // Binding port 0 picks a free port, which is closed again so the second appliance can
        // listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Appliance other = Appliance.start(port, StandIn.KEY, keystore.getPath());
        try {
            // Opening the channel to localhost, with false as its second argument, must reach the
            // other appliance despite the name mismatch. The socket is closed at once because only
            // the connection line is checked.
            ConnectionFactory.openSecureChannel(RuntimeEnvironment.getApplication(), false, "localhost", port, "1", "scc").socket.close();
            assertNotNull(other.await("< NS01 connection", 5000));
        } finally {
            // The extra appliance is stopped even when the await fails.
            other.stop();
        }
    }

    @Test
    public void quitTextReachesErrorSignalAndEndsWithoutReconnect() throws Exception {
        RemoteSession session = StandIn.connect(StandIn.application(), StandIn.KEY);
        final List<String> events = new ArrayList<String>();
        EnvironmentListener listener = new EnvironmentListener();
        session.errorSignal.emitTo(listener, new SingleSlot<String>() {
            @Override
            public void handle(String text) { events.add(text); }
        });
        session.connectionLostSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("lost"); }
        });
        // The text after "quit" must reach errorSignal unchanged. connectionLostSignal must not
        // fire, and no reconnect may start.
        StandIn.appliance().command("quit The representative ended the session.");
        StandIn.idleUntil(() -> !events.isEmpty() && !session.isConnected(), 5000);
        Thread.sleep(500);
        StandIn.idleUntil(() -> true, 0);
        assertEquals("[The representative ended the session.]", events.toString());
        assertFalse(session.isReconnecting());
        listener.dispose();
    }
}
