/*
 * Runs the SCC client session. The connector builds a RemoteSession for each connection. When a
 * server becomes ready it is remembered, the foreground notification starts, and its stop signal
 * is wired to onServerDisconnected, which stops the notification. requestEnd closes the current
 * server and returns the activity to login.
 */
package com.lantarex.android.scc.base;

import android.app.Activity;
import android.content.Context;

import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.sccbackend.RemoteSession;
import com.lantarex.android.session.AppService;
import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.session.ServerConnector;

public class SccSessionManager extends ClientApplication<RemoteSession> {
	/**
	 * The host that the PIN companion app reports.
	 */
	public static final SingleSignal<String> pinHostEvent = new SingleSignal<String>();

	/**
	 * Only onServerReady assigns this, so getExitUrl still answers after the session has stopped.
	 */
	private RemoteSession lastServer;
	private boolean pinnedSessionActive;

	public SccSessionManager(Context context) {
		super(context);
	}

	@Override
	protected ServerConnector<RemoteSession> createConnector() {
		// The anonymous connector only supplies how a server is built; connecting is left to
		// ServerConnector.
		return new ServerConnector<RemoteSession>(context) {
			@Override
			protected RemoteSession createServer(Context context, ConnectParams params) {
				return new RemoteSession(context, params);
			}
		};
	}

	@Override
	protected void onServerReady(RemoteSession server) {
		lastServer = server;
		AppService.getInstance().startForegroundNotification();
		// The slot is connected under connectedCallbacks, so the stop notice reaches
		// onServerDisconnected through that scope.
		server.stopSignal.connect(connectedCallbacks, new VoidSlot() {
			@Override
			public void perform() {
				onServerDisconnected();
			}
		});
	}

	@Override
	protected void onServerDisconnected() {
		AppService.getInstance().stopForegroundNotification();
	}

	@Override
	public String getProductName() {
		return "SCC";
	}

	@Override
	public String getProductVersion() {
		return "2.2.11";
	}

	/**
	 * Ends the session on purpose and takes the user back to the login screen.
	 */
	public void requestEnd(Activity activity) {
		// server is null when no session is open, and the activity still goes to login. The
		// activity must be an SccBaseActivity or the cast fails.
		if (server != null) {
			server.close();
		}
		((SccBaseActivity) activity).exitToLogin();
	}

	/**
	 * The page the server asked to open when its session ends, or null.
	 */
	public String getExitUrl() {
		return lastServer != null ? lastServer.getExitUrl() : null;
	}

	public void setPinnedSessionActive() {
		pinnedSessionActive = true;
	}
}
