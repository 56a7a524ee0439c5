/*
 * Base screen for session activities: it ties the server's dialog, error, connection and chat
 * signals to dialogs and snackbars, and returns the user to the login screen when a session ends.
 * onResume hands the activity to an ActivityScraper and onPause takes it away, so the scraper
 * holds the activity only between those two calls. Error and end messages go through
 * MessageDialog, whose destruction calls exitToLogin, so closing it lands on login. Chat snackbars
 * depend on setSnackbarAnchor having been called first.
 */
package com.lantarex.android.scc.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lantarex.android.core.model.chat.ChatMessage;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.observer.QuintSlot;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.scc.ui.AsyncPromptDialogFragment;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.scc.ui.activities.SccLoginActivity;
import com.lantarex.android.sccbackend.RemoteSession;
import com.lantarex.android.sccbackend.screen.capture.ActivityScraper;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.ui.base.BaseLoginActivity;
import com.lantarex.android.ui.base.BaseServerActivity;
import com.lantarex.android.ui.dialog.AlertDialogBuilder;
import com.lantarex.thinclient.android.R;

import java.util.Iterator;
import java.util.List;

public class SccBaseActivity
	extends BaseServerActivity<RemoteSession>
{
	/**
	 * Both fields are set only by setSnackbarAnchor and read by the chat handler in
	 * onLifecycleReady; while snackbarEnabled is true, snackbarAnchor must be a view that
	 * Snackbar.make can attach to.
	 */
	private boolean	snackbarEnabled;
	private View	snackbarAnchor;

	@Override
	protected Class<? extends BaseLoginActivity> getLoginClass()
	{
		return SccLoginActivity.class;
	}

	/**
	 * Message dialog with a single OK button, built from the title and message arguments that
	 * showMessageDialog puts in its Bundle.
	 */
	public static class MessageDialog
			extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return new AlertDialogBuilder(getActivity())
							.setMessage(getArguments().getString("message"))
							.setTitle(getArguments().getString("title"))
							.setNeutralButton(R.string.ok, null)
							.create();
		}

		/**
		 * Whenever this fragment is destroyed, the host activity goes to the login screen, so it
		 * may only be shown from an SccBaseActivity.
		 */
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			((SccBaseActivity) getActivity()).exitToLogin();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// These flags let the session screen appear over the keyguard, wake the display and keep
		// it on while the activity is in front.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ScraperBase scraper = getServer().getScreenScraper();
		if(scraper != null && scraper instanceof ActivityScraper)
		{
			((ActivityScraper)scraper).setActivity(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ScraperBase scraper = getServer().getScreenScraper();
		if(scraper != null && scraper instanceof ActivityScraper)
		{
			((ActivityScraper)scraper).setActivity((Activity) null);
		}
	}

	/**
	 * Casts the inherited application object, which fails unless that object is an
	 * SccSessionManager.
	 */
	public SccSessionManager getController()
	{
		return (SccSessionManager) application;
	}

	public void exitToLogin()
	{
		Intent login = new Intent(this, SccLoginActivity.class);
		// Clearing the task leaves the login screen as its only activity, so back cannot return to
		// a session screen; the exit URL extra is added only when the controller has one.
		login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		String exitUrl = getController().getExitUrl();
		if(exitUrl != null)
		{
			login.putExtra("com.lantarex.thinclient.android.EXTRA_EXIT_URL", exitUrl);
		}
		startActivity(login);
		finish();
	}

	public void showActiveDialog(int responseId, String title, String text, CharSequence[] buttons, Integer timeout)
	{
		Bundle args = new Bundle();
		args.putInt("response_id", responseId);
		args.putString("title", title);
		args.putString("text", text);
		args.putCharSequenceArray("buttons", buttons);
		args.putInt("timeout", timeout);
		args.putLong("start_time",System.currentTimeMillis());
		AsyncPromptDialogFragment dialog = new AsyncPromptDialogFragment();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "active_dialog");
	}

	private void showMessageDialog(String message)
	{
		// An empty message skips the dialog and goes straight to login; otherwise login follows
		// when the dialog is destroyed.
		if (message.length() > 0)
		{
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.company));
			args.putString("message", message);
			MessageDialog dialog = new MessageDialog();
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "active_dialog");
		}
		else
		{
			exitToLogin();
		}
	}

	@Override
	protected void showReconnectDialog()
	{
		new ReconnectDialog().show(getFragmentManager(), "reconnect_dialog");
	}

	@Override
	protected void dismissReconnectDialog()
	{
		// Looks the dialog up by the tag showReconnectDialog used; nothing happens when none is
		// showing.
		ReconnectDialog dialog = (ReconnectDialog) getFragmentManager().findFragmentByTag("reconnect_dialog");
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * @param enabled Whether incoming chat messages are shown in a snackbar.
	 * @param anchor View used to show the snackbar.
	 */
	public void setSnackbarAnchor(boolean enabled, View anchor)
	{
		snackbarAnchor = anchor;
		snackbarEnabled = enabled;
	}

	@Override
	protected void onLifecycleReady(final EnvironmentListener el)
	{
		// The Integer title argument is not used: the prompt gets a null title, and the string
		// list becomes the button labels in order.
		getServer().getScreenSignals().activeDialogSignal.emitTo(el, new QuintSlot<String, Integer, Integer, List<String>, Integer>()
		{
			@Override
			public void handle(String text, Integer timeout, Integer title, List<String> list, Integer responseId)
			{
				CharSequence[] buttons = list.toArray(new CharSequence[list.size()]);
				showActiveDialog(responseId, null, text, buttons, timeout);
			}
		});

		getServer().errorSignal.emitTo(el, new SingleSlot<String>()
		{
			@Override
			public void handle(String arg)
			{
				showMessageDialog(arg);
			}
		});

		getServer().connectionLostSignal.emitTo(el, new VoidSlot()
		{
			@Override
			public void perform()
			{
				showReconnectDialog();
			}
		});

		// After a failed reconnect the reconnect dialog is closed first, then the failure message
		// is shown, and closing it leads to login.
		getServer().endedSignal.emitTo(el, new VoidSlot()
		{
			@Override
			public void perform()
			{
				dismissReconnectDialog();
				showMessageDialog(getString(R.string.msg_reconnect_failed));
			}
		});

		getServer().reconnectedSignal.emitTo(el, new VoidSlot()
		{
			@Override
			public void perform()
			{
				dismissReconnectDialog();
			}
		});

		getServer().getConference().getState().messagesSignal.emitTo(el, new PairSlot<List<ChatMessage>, Boolean>()
		{
			@Override
			public void handle(List<ChatMessage> messages, Boolean history)
			{
				// Re-sent transcripts are skipped, as is every batch while snackbars are disabled.
				// history must not be null.
				if(history || !snackbarEnabled)
				{
					return;
				}
				// Joins all message texts into one line: after each text a single trailing newline
				// becomes a space, so "hi" plus newline followed by "ok" gives "hi ok"; inner
				// newlines stay.
				Iterator<ChatMessage> messageIter = messages.iterator();
				final StringBuilder builder = new StringBuilder();
				while(messageIter.hasNext())
				{
					builder.append(messageIter.next().getText());
					if(builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n')
					{
						builder.replace(builder.length() - 1, builder.length(), " ");
					}
				}
				// Duration 0 is Snackbar.LENGTH_LONG.
				final Snackbar snackbar = Snackbar.make(snackbarAnchor, builder.toString(), 0);
				snackbar.getView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						snackbar.dismiss();
						// Tapping the snackbar opens the chat tab in MainActivity and finishes any
						// other session screen.
						if(SccBaseActivity.this instanceof MainActivity)
						{
							((MainActivity) SccBaseActivity.this).setBottomNavSelection(R.string.chat);
						} else {
							finish();
						}
					}
				});
				snackbar.show();
			}
		});
	}
}
