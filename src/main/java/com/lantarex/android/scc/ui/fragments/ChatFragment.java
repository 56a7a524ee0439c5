/*
 * Shows the chat conversation for the current server session and keeps its send control in step
 * with whether a representative is present. The conversation view is built in onActivityCreated
 * and inserted at the top of the inflated layout, above a waiting panel found in onCreateView.
 * Presence is re-read from the server on resume and on every representative signal. Each
 * conference signal rebinds the view to the server's current conference. The options menu offers a
 * camera entry that opens CameraActivity once camera permission is held.
 */
package com.lantarex.android.scc.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.activities.CameraActivity;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.ui.base.BaseFragment;
import com.lantarex.android.ui.chat.ChatConversationView;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.thinclient.android.R;

public class ChatFragment extends BaseFragment<SccSessionManager, MainActivity> {
	private ChatConversationView chatView;
	private LinearLayout waitingOnRepView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		waitingOnRepView = (LinearLayout) view.findViewById(R.id.tab_chat_waiting_on_rep_view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		chatView = new ChatConversationView(activity, createLifecycle(), activity.getServer().getDataChannel());
		// Zero height with weight 1 lets the parent give this view whatever space the other
		// children leave.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		layout.weight = 1.0f;
		chatView.setLayoutParams(layout);

		chatView.setChatConference(activity.getServer().getConference());

		// The root is cast directly, so fragment_chat must have a LinearLayout root; index 0 puts
		// the chat above the waiting panel.
		LinearLayout linearLayout = (LinearLayout) getView();
		linearLayout.addView(chatView, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshChatState();
	}

	/**
	 * The flag is read from the server rather than passed in, so the resume path and the signal
	 * path show the same state. Present enables sending and hides the waiting panel; absent does
	 * the reverse.
	 */
	private void refreshChatState() {
		boolean flagActive = activity.getServer().isRepresentativePresent();
		chatView.setSendChatEnabled(flagActive);
		waitingOnRepView.setVisibility(flagActive ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_menu, menu);
		// The camera item is made visible only when the device reports at least one camera.
		if (Camera.getNumberOfCameras() > 0) {
			menu.findItem(R.id.menu_chat_open_camera).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_chat_open_camera) {
			// Without the permission this call only asks for it; the camera is not opened until
			// the item is chosen again.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				startActivity(intent);
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA, }, 2);
			}
		}
		// Returns true for every item, so selection is reported as handled even for items this
		// method ignores.
		return true;
	}

	@Override
	protected void onLifecycleReady(EnvironmentListener listener) {
		SingleSlot<Boolean> slot = new SingleSlot<Boolean>() {
			@Override
			public void handle(Boolean active) {
				// The emitted value is ignored; refreshChatState queries the server itself.
				refreshChatState();
			}
		};
		activity.getServer().representativeSignal.emitToWith(listener, slot, SingleSignal.getDispatcher());
		activity.getServer().conferenceSignal.emitTo(listener, new VoidSlot() {
			@Override
			public void perform() {
				chatView.setChatConference(activity.getServer().getConference());
			}
		});
	}
}
