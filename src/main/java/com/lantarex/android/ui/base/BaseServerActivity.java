/*
 * Base for activities that need a live server session from the application. onCreate takes the
 * server retained across a configuration change, or the application's current one, and sends the
 * user to login unless it matches the application's server. onResume repeats the check and shows a
 * non-cancelable reconnect dialog while the server is reconnecting, dismissing it otherwise.
 * navigateTo starts an activity in a cleared task.
 */
package com.lantarex.android.ui.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.session.ReconnectingSession;
import com.lantarex.android.ui.AppResources;
import com.lantarex.android.ui.dialog.AlertDialogBuilder;
import com.lantarex.android.util.Logger;

public abstract class BaseServerActivity<ThinServer extends ReconnectingSession> extends BaseActivity<ClientApplication<ThinServer>> {
    private ThinServer server;

    public static class ReconnectDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle saveInstance) {
            AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
            View v = builder.inflate(AppResources.Layout.progress_dialog_content);
            TextView message = (TextView)v.findViewById(AppResources.Id.progress_dialog_message);
            builder.setCustomView(v).setCancelable(false);
            message.setText(AppResources.Strings.msg_reconnect_in_progress);
            // Making the fragment itself non-cancelable keeps the back key from dismissing it;
            // dismissReconnectDialog closes it.
            setCancelable(false);
            return builder.create();
        }
    }

    public ThinServer getServer() {
        return server;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned server comes back from getLastCustomNonConfigurationInstance in the
        // recreated activity's onCreate.
        return server;
    }

    public void navigateTo(Context from, Class<? extends BaseActivity> to, Bundle extras) {
        Intent goTo = new Intent(from, to);
        if (extras != null)
            goTo.putExtras(extras);
        // The flags start the target in a new task with the old one cleared; a BaseServerActivity
        // source is also finished, other contexts are left as they are.
        goTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(goTo);
        if (from instanceof BaseServerActivity) {
            ((BaseServerActivity)from).finish();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A server from getLastCustomNonConfigurationInstance() is kept only if it is still the application's current server;
        // otherwise login is shown.
        server = (ThinServer)getLastCustomNonConfigurationInstance();
        if (server == null) {
            server = application.getServer();
        }
        // Example: a server retained from before a rotation, while the application has since got a
        // new server, differs by reference and leads to login; with no application server at all,
        // login is shown too.
        if (application.getServer() == null || server != application.getServer()) {
            Logger.logDebug(this, "Trying to start activity without server.");
            navigateTo(this, getLoginClass(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (application.getServer() == null) {
            Logger.logDebug(this, "Server was lost while in the background.");
            navigateTo(this, getLoginClass(), null);
            return;
        }
        if (server.isReconnecting()) {
            // The tag lookup keeps repeated resumes during one reconnect from stacking dialogs.
            Fragment dialog = getFragmentManager().findFragmentByTag("reconnect_dialog");
            if (dialog == null)
                showReconnectDialog();
        } else {
            dismissReconnectDialog();
        }
    }

    protected void showReconnectDialog() {
        DialogFragment newFragment = new ReconnectDialog();
        newFragment.show(getFragmentManager(), "reconnect_dialog");
    }

    protected void dismissReconnectDialog() {
        ReconnectDialog dialog = (ReconnectDialog)getFragmentManager().findFragmentByTag("reconnect_dialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
