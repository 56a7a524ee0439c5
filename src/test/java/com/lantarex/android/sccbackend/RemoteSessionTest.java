package com.lantarex.android.sccbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantarex.android.StandIn;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.stub.Appliance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    @Test
    public void rightKeyAuthenticates() throws Exception {
        SccSessionManager application = StandIn.application();
        RemoteSession session = StandIn.connect(application, StandIn.KEY);
        assertTrue(session.getStatus().validateCertificates);
        assertTrue(session.isConnected());
        assertNotNull(StandIn.appliance().await("auth accepted", 5000));
        StandIn.idleUntil(() -> application.getServer() == session, 5000);
        session.close();
    }

    @Test
    public void wrongKeyIsRejectedWithTheServersMessage() throws Exception {
        RemoteSession session = StandIn.connect(StandIn.application(), "999");
        assertFalse(session.getStatus().validateCertificates);
        assertEquals("The session key is not valid.", session.getStatus().host);
        assertFalse(session.isConnected());
    }

    @Test
    public void droppedConnectionIsLostThenReconnected() throws Exception {
        RemoteSession session = StandIn.connect(StandIn.application(), StandIn.KEY);
        final List<String> events = new ArrayList<String>();
        EnvironmentListener listener = new EnvironmentListener();
        session.connectionLostSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("lost"); }
        });
        session.reconnectedSignal.emitTo(listener, new VoidSlot() {
            @Override
            public void perform() { events.add("reconnected"); }
        });
        StandIn.appliance().command("drop");
        StandIn.idleUntil(() -> events.size() == 2, 15000);
        assertEquals("[lost, reconnected]", events.toString());
        assertTrue(session.getStatus().validateCertificates);
        listener.dispose();
        session.close();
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
        StandIn.appliance().command("quit The representative ended the session.");
        StandIn.idleUntil(() -> !events.isEmpty() && !session.isConnected(), 5000);
        Thread.sleep(500);
        StandIn.idleUntil(() -> true, 0);
        assertEquals("[The representative ended the session.]", events.toString());
        assertFalse(session.isReconnecting());
        listener.dispose();
    }
}
