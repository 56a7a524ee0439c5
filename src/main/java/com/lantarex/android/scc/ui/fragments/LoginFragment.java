/*
 * Drives sign-in to a remote session. The host comes from a launching Uri or the saved hostname,
 * and a host checker queries the appliance version. When the query returns, the submit button
 * appears. Once any screen-capture consent is in hand, a Uri login starts at once or focus moves
 * to the key field. Both paths end in startLogin, which shows an authenticating dialog now or on
 * the next resume and calls application.connect. The server-holder signal then dismisses the
 * dialog and either shows the error or installs a screen scraper and tells the activity the server
 * is available.
 */
package com.lantarex.android.scc.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.api.model.response.ApplianceVersion;
import com.lantarex.android.scc.base.SccBaseActivity;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.activities.SccLoginActivity;
import com.lantarex.android.sccbackend.RemoteSession;
import com.lantarex.android.sccbackend.model.EditableAction;
import com.lantarex.android.sccbackend.model.PromptAction;
import com.lantarex.android.sccbackend.screen.ScreenScraperSelector;
import com.lantarex.android.sccbackend.screen.capture.MediaProjectionScraper;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.ui.base.BaseLoginFragment;
import com.lantarex.android.ui.login.BaseHostCheckerView;
import com.lantarex.android.ui.login.PortalInfoLoginHostCheckerView;
import com.lantarex.android.ui.login.BaseHostCheckerView.ServerAddress;
import com.lantarex.android.util.KeyboardUtils;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.PrefUtils;
import com.lantarex.android.util.SimpleTextWatcher;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.thinclient.android.R;

import java.util.ArrayList;

public class LoginFragment extends BaseLoginFragment<SccSessionManager, SccLoginActivity, ApplianceVersion> implements View.OnClickListener {
	private PortalInfoLoginHostCheckerView hostChecker;
	private EditText sessionKeyEdit;
	private Button submitButton;
	/**
	 * Uri from the launching intent. loginFromUri consumes it once and nulls it first, so a later
	 * query result does not log in again.
	 */
	private Uri pendingUri;
	/**
	 * Set when no SccBaseActivity is current at login time, so onResume shows the dialog later.
	 */
	private boolean authPending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		submitButton = (Button) view.findViewById(R.id.login_submit);
		submitButton.setOnClickListener(this);
		submitButton.setVisibility(View.GONE);
		hostChecker = (PortalInfoLoginHostCheckerView) view.findViewById(R.id.login_host_checker);
		sessionKeyEdit = (EditText) view.findViewById(R.id.login_session_key_edit);
		sessionKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Tracks only whether the key is empty; onQueryResult also requires host info
				// before enabling the button.
				if (s.toString().length() == 0) {
					submitButton.setEnabled(false);
				}
				else {
					submitButton.setEnabled(true);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the authority goes into the host field here; the host, port and key used for login
		// are read from the Uri later in loginFromUri.
		if ((pendingUri = activity.getIntent().getData()) != null) {
			hostChecker.setText(pendingUri.getAuthority());
			if (activity.getIntent().hasExtra("jump_session")) {
				application.setPinnedSessionActive();
			}
		} else {
			hostChecker.setText(PrefUtils.getString("S_saved_hostname"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (authPending) {
			showAuthenticatingDialog(getString(R.string.msg_authenticating));
			authPending = false;
		}
	}

	public void submitOrFocus() {
		// Both branches rely on a query result having arrived; onQueryResult calls this only when
		// a result exists.
		if (pendingUri != null) {
			loginFromUri(hostChecker.getLastQueryResponse().getVersion());
		}
		else {
			sessionKeyEdit.requestFocus();
		}
	}

	public void login() {
		String hostname = hostChecker.getText();
		String key = sessionKeyEdit.getText().toString();
		// Saved before connecting, so the next launch without a Uri pre-fills this host.
		PrefUtils.putString("S_saved_hostname", hostname);
		ServerAddress serverAddress = hostChecker.parseAddress(hostname);
		KeyboardUtils.hideKeyboard(activity.getCurrentFocus());

		// Relies on a completed query: the submit button that leads here is shown only after
		// onQueryResult received a result.
		String version = hostChecker.getLastQueryResponse().getVersion();

		startLogin(new PromptAction(serverAddress.host, serverAddress.port, version, key));
	}

	private void loginFromUri(String version) {
		Uri uri = pendingUri;
		pendingUri = null;
		// The query is cleared before logging so the gskey value is not written to the log.
		Logger.logInfo(this, "Automatically logging in using Uri: " + uri.buildUpon().clearQuery().build().toString());
		String host = uri.getHost();
		// 443 is used when the Uri has no port, since getPort then returns -1.
		int port = 443;
		if (uri.getPort() > 0) {
			port = uri.getPort();
		}
		String key = uri.getQueryParameter("gskey");

		// A missing or empty key stops here with a message. pendingUri is already null, so this
		// Uri is not retried.
		if (key == null || key.length() == 0) {
			showMessageDialog(getString(R.string.msg_malformed_info), true);
			return;
		}

		startLogin(new EditableAction(host, port, version, key));
	}

	@Override
	public void onQueryStarted() {
		submitButton.setEnabled(false);
	}

	@Override
	public void onQueryResult(ApplianceVersion result) {
		boolean hasInfo = result != null;
		// The button is enabled only with both host info and a non-empty key; a null result hides
		// it.
		submitButton.setEnabled(hasInfo && sessionKeyEdit.length() > 0);
		submitButton.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
		if (hasInfo) {
			ScraperBase scraper = ScreenScraperSelector.chooseScraper(application.getContext(), true);
			if (scraper instanceof MediaProjectionScraper) {
				Bundle extras = activity.getProjectionInfo();
				// Without stored projection info, capture consent is requested instead, and no
				// login starts in this call.
				if (extras == null) {
					((MediaProjectionScraper) scraper).startCaptureRequest(activity, 1);
				} else {
					submitOrFocus();
				}
			} else {
				submitOrFocus();
			}
		}
	}

	private void startLogin(ConnectParams params) {
		// Without a current activity the dialog is not shown now; authPending defers it to
		// onResume.
		if (SccBaseActivity.hasCurrentActivity()) {
			showAuthenticatingDialog(getString(R.string.msg_authenticating));
		}
		else {
			authPending = true;
		}
		application.connect(params);
	}

	@Override
	protected int getFormLayoutId() {
		return R.layout.login_form_scc;
	}

	@Override
	protected BaseHostCheckerView getLoginHostChecker() {
		return hostChecker;
	}

	@Override
	protected void onLifecycleReady(EnvironmentListener listener) {
		application.getServerHolder().emitTo(listener, new SingleSlot<RemoteSession>() {
			@Override
			public void handle(RemoteSession session) {
				// Cancel the authenticating dialog
				DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("authenticating_dialog");
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!session.getStatus().success) {
					// Show a message about the error.
					showMessageDialog(session.getStatus().message, true);
				} else {
					Bundle extras = activity.getProjectionInfo();
					// The projection extras are used only when consent came back RESULT_OK. The
					// scraper receives that result before it is attached to the session.
					if (extras != null && extras.getInt("result_code") == Activity.RESULT_OK) {
						ScraperBase scraper = ScreenScraperSelector.chooseScraper(application.getContext(), true);
						if (scraper instanceof MediaProjectionScraper)  {
							((MediaProjectionScraper) scraper).onProjectionResult(extras.getInt("result_code"), (Intent) extras.getParcelable("result_data"));
						}
						session.setScreenScraper(scraper);
					} else {
						// User did not authorize, choose the other scraper
						session.setScreenScraper(ScreenScraperSelector.chooseScraper(application.getContext(), false));
					}
					// Reached only on success, after a scraper has been set.
					activity.onServerAvailable();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Gathers which of the five permissions are still denied. If any are, all of them are
		// requested in one call and login waits for a later tap; otherwise login runs now.
		ArrayList<String> requiredPermissions = new ArrayList<String>();
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
			requiredPermissions.add(Manifest.permission.READ_CONTACTS);
		}
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
			requiredPermissions.add(Manifest.permission.GET_ACCOUNTS);
		}
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
			requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!requiredPermissions.isEmpty()) {
			ActivityCompat.requestPermissions(activity, requiredPermissions.toArray(new String[requiredPermissions.size()]), 0);
		} else {
			login();
		}
	}

	@Override
	protected String getVersionText() {
		return "2.2.11-8a675ea";
	}
}
