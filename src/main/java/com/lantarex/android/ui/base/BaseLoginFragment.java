/*
 * Base for login fragments. It builds a view from a shared login layout, fills its form container
 * with the subclass's form layout and shows the subclass's version text. While resumed it is the
 * host checker's listener, has the checker's connectivity receiver registered on the activity, and
 * keeps the application's server holder resumed; onPause reverses all three. Helpers show an
 * authentication progress dialog and a titled message dialog.
 */
package com.lantarex.android.ui.base;

import android.app.Dialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantarex.android.api.model.response.BaseResponse;
import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.ui.AppResources;
import com.lantarex.android.ui.dialog.AlertDialogBuilder;
import com.lantarex.android.ui.dialog.ProgressDialogFragment;
import com.lantarex.android.ui.login.BaseHostCheckerView;
import com.lantarex.android.ui.login.HostCheckerListener;

/**
 * Base class for fragment types that the login activity will put in its fragment container.
 */
public abstract class BaseLoginFragment<ThinApplication extends ClientApplication, ThinLoginActivity extends BaseLoginActivity, QueryResponse extends BaseResponse> extends BaseFragment<ThinApplication, ThinLoginActivity> implements HostCheckerListener<QueryResponse> {
    /**
     * Used by onResume() to register the host checker's receiver; onPause() unregisters it.
     */
    protected final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(AppResources.Layout.fragment_login_base, container, false);

        ViewGroup formContainer = (ViewGroup)base.findViewById(AppResources.Id.login_form_container);
        // Passing formContainer as root attaches the inflated form to it, so the returned view is
        // not needed.
        inflater.inflate(getFormLayoutId(), formContainer);

        TextView versionText = (TextView)base.findViewById(AppResources.Id.login_version_text);
        versionText.setText(getVersionText());

        return base;
    }

    /**
     * Reads the title and message arguments that showMessageDialog stores, which the fragment
     * manager keeps when it recreates the dialog.
     */
    public static class MessageDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialogBuilder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(AppResources.Strings.ok, null)
                .create();
        }
    }

    protected void showAuthenticatingDialog(String message) {
        ProgressDialogFragment progress = new ProgressDialogFragment().setMessage(message);
        // Outside touches don't close it while authentication runs.
        progress.setCancelableOutside(false);
        progress.show(getFragmentManager(), "authenticating_dialog");
    }

    protected void showMessageDialog(String message, boolean isError) {
        Bundle bundle = new Bundle();
        // The title is the company string, followed by a space and the error string only when
        // isError is true.
        bundle.putString("title", getString(AppResources.Strings.company) + (isError ? " " + getString(AppResources.Strings.error) : ""));
        bundle.putString("message", message);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "active_dialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must undo exactly what onResume() sets up, because unregisterReceiver throws if the receiver is
        // not registered.
        getLoginHostChecker().setLoginHostCheckerListener(null);
        activity.unregisterReceiver(getLoginHostChecker().getConnectionChangedBroadcastReceiver());
        application.getServerHolder().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoginHostChecker().setLoginHostCheckerListener(this);
        activity.registerReceiver(getLoginHostChecker().getConnectionChangedBroadcastReceiver(), connectivityFilter);
        // application must be set here; BaseLoginActivity keeps this fragment unadded or detached
        // until the service supplies the application, so it does not resume before then.
        application.getServerHolder().resume();
    }

    protected abstract int getFormLayoutId();

    protected abstract String getVersionText();

    protected abstract BaseHostCheckerView getLoginHostChecker();
}
