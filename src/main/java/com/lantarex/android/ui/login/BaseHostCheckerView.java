/*
 * Lets the user type an appliance host and checks it in the background. Each edit, refresh tap or
 * connectivity broadcast goes through checkHost(), which cancels any running task, validates the
 * text with parseAddress() and asks the subclass to start a query task. The subclass reports back
 * through setQueryResultSucceeded() or setQueryResultFailed(). These and resetToIdle() store the
 * outcome, tint the field's icon and pass the listener the response, which is null unless the
 * check succeeded. The last outcome, but not a running task, is saved with the view state and
 * re-applied on restore.
 */
package com.lantarex.android.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lantarex.android.appliance.connect.ApplianceException;
import com.lantarex.android.appliance.connect.ConnectionError;
import com.lantarex.android.api.model.response.BaseResponse;
import com.lantarex.android.query.QueryTask;
import com.lantarex.android.ui.AppResources;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.SimpleTextWatcher;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseHostCheckerView<QueryResponse extends BaseResponse> extends LinearLayout {
    private QueryTask<QueryResponse> queryTask;
    /**
     * At most one of lastResponse and lastError is set. Each result setter clears the other, and
     * clearResult() clears both.
     */
    private QueryResponse lastResponse;
    private ApplianceException lastError;

    private HostCheckerListener<QueryResponse> listener;
    private TextInputLayout inputLayout;
    private TextInputEditText editText;
    private ImageView refreshButton;
    private ProgressBar progressBar;

    private Drawable editIcon;
    /**
     * Not registered here; a caller gets it from getConnectionChangedBroadcastReceiver() and
     * registers it. On a connectivity change it re-checks the current text.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.logDebug(this, "Connectivity change.");
                checkHost(getText(), 1500);
            }
        }
    };

    public BaseHostCheckerView(final Context context) {
        super(context);
        initViews();
    }

    public BaseHostCheckerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseHostCheckerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public QueryResponse getLastQueryResponse() {
        return lastResponse;
    }

    public BroadcastReceiver getConnectionChangedBroadcastReceiver() {
        return connectionReceiver;
    }

    public void setLoginHostCheckerListener(final HostCheckerListener<QueryResponse> listener) {
        this.listener = listener;
    }

    public void setText(final String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setErrorText(final int resource) {
        inputLayout.setError(getContext().getString(resource));
    }

    public ServerAddress parseAddress(final String text) {
        ServerAddress serverAddress = null;

        try {
            new URL(text);
            setQueryResultFailed(new ApplianceException(ConnectionError.NO_PROTOCOL_HANDLERS));
        } catch (MalformedURLException mue) {
            try {
                serverAddress = new ServerAddress("http://" + text);
            } catch (IllegalArgumentException iae) {
                // Unusable address; null is returned.
            }
        }

        return serverAddress;
    }

    protected void setQueryResultSucceeded(final QueryResponse response) {
        lastResponse = response;
        lastError = null;

        refreshButton.setVisibility(View.VISIBLE);
        editIcon.setColorFilter(getResources().getColor(AppResources.Color.success), PorterDuff.Mode.SRC_IN);
        inputLayout.setError(null);

        notifyResult();
    }

    /**
     * Called by subclasses when a task fails and by parseAddress(). The error's localized message
     * becomes the field error, and the listener receives null.
     */
    protected void setQueryResultFailed(final ApplianceException error) {
        lastResponse = null;
        lastError = error;

        refreshButton.setVisibility(View.VISIBLE);
        editIcon.setColorFilter(getResources().getColor(AppResources.Color.error), PorterDuff.Mode.SRC_IN);
        inputLayout.setError(error.getLocalizedMessage());

        notifyResult();
    }

    /**
     * Used for empty text. It cancels any task and greys the icon, and still notifies the
     * listener, with null.
     */
    private void resetToIdle() {
        clearResult();

        refreshButton.setVisibility(View.INVISIBLE);
        editIcon.setColorFilter(getResources().getColor(AppResources.Color.grey_med), PorterDuff.Mode.SRC_IN);
        inputLayout.setError(null);

        notifyResult();
    }

    /**
     * Each of the three outcome setters ends here, which hides the spinner that checkHost()
     * showed.
     */
    private void notifyResult() {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            listener.onQueryResult(lastResponse);
        }
    }

    /**
     * The reference is dropped after cancel(true), so a second call does nothing. The subclass
     * checks isCancelled() and ignores the old task's result.
     */
    private void cancelQuery() {
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }
    }

    private void clearResult() {
        cancelQuery();

        lastError = null;
        lastResponse = null;
    }

    private void initViews() {
        final LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(AppResources.Layout.login_host_checker_view, this, true);

        inputLayout = (TextInputLayout) findViewById(AppResources.Id.login_host_checker_edit_layout);
        editText = (TextInputEditText) findViewById(AppResources.Id.login_host_checker_edit_text);
        progressBar = (ProgressBar) findViewById(AppResources.Id.login_host_checker_progress_bar);
        refreshButton = (ImageView) findViewById(AppResources.Id.login_host_checker_refresh_button);

        // Index 2 of getCompoundDrawables() is the right-hand drawable. Tinting it with a color
        // filter is how each state is shown.
        editIcon = editText.getCompoundDrawables()[2];

        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                super.onTextChanged(charSequence, start, before, count);
                // Each non-empty edit restarts the check, passing 1500 as the task's delay, so
                // quick typing cancels the previous task each time. Clearing the text returns the
                // view to idle.
                if (charSequence.length() > 0) {
                    checkHost(charSequence.toString(), 1500);
                } else {
                    resetToIdle();
                }
            }
        });

        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.setVisibility(View.INVISIBLE);
                checkHost(getText(), 1500);
            }
        });

    }

    /**
     * Rebuilds a response from the string that serialize() produced, for use when restoring state.
     */
    protected abstract QueryResponse parseResponse(final String response);

    /**
     * Must create and start the task. The returned task is kept only so it can be cancelled, and
     * it reports through the protected result setters.
     */
    protected abstract QueryTask<QueryResponse> createQueryTask(final Context context,
                                                                final String host, final int delay);

    /**
     * The raw host text, not the parsed ServerAddress, goes to the task; parsing only decides
     * whether a task starts. onQueryStarted() fires only when a task is about to start.
     */
    private void checkHost(final String host, final int delay) {
        clearResult();

        if (host.length() == 0) {
            resetToIdle();
        } else {
            BaseHostCheckerView.ServerAddress server = parseAddress(host);
            if (server == null) {
                // parseAddress has already reported an address with a protocol.
                if (lastError == null) {
                    setQueryResultFailed(new ApplianceException(ConnectionError.INVALID_HOST));
                }
            } else {
                if (listener != null) {
                    listener.onQueryStarted();
                }

                refreshButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(VISIBLE);

                queryTask = createQueryTask(getContext(), host, delay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Only a Bundle from onSaveInstanceState() is unpacked. A saved response takes precedence
        // over a saved error, and re-applying either notifies the listener again. A restored error
        // carries only its message text.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            String responseString = bundle.getString("lastResponse");
            String errorString = bundle.getString("lastError");
            Parcelable superParcel = bundle.getParcelable("super");

            if (responseString != null) {
                setQueryResultSucceeded(this.parseResponse(responseString));
            } else if (errorString != null) {
                setQueryResultFailed(new ApplianceException(errorString));
            }

            super.onRestoreInstanceState(superParcel);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();

        bundle.putParcelable("super", super.onSaveInstanceState());
        if (lastResponse != null) {
            bundle.putString("lastResponse", lastResponse.serialize());
        }
        if (lastError != null) {
            bundle.putString("lastError", lastError.getLocalizedMessage());
        }
        // A running task is not saved: only a finished result survives. The view stays when the
        // activity only stops, so the task is cancelled when the view is detached instead.
        return bundle;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the running task so its result does not reach a detached view.
        cancelQuery();
    }

    /**
     * An inner class, so it can read the view's resources for the port error text. With no port it
     * uses 443. A port above 0xffff (65535) throws, and parseAddress() turns that into null.
     */
    public class ServerAddress {
        public final String host;
        public final int port;

        public ServerAddress(final String fullAddress) {
            URL url;
            try {
                url = new URL(fullAddress);
            } catch (MalformedURLException mue) {
                // Every malformed address becomes IllegalArgumentException, the single type
                // parseAddress() catches.
                throw new IllegalArgumentException();
            }

            this.host = url.getHost();

            int port = url.getPort();
            if (port == -1) {
                this.port = 443;
            } else {
                if (port > 0xffff) {
                    throw new IllegalArgumentException(
                            getResources().getString(AppResources.Strings.invalid_port));
                }
                this.port = port;
            }
        }
    }
}
