/*
 * Shows a progress dialog through AlertDialogBuilder, using an inflated progress layout as the
 * custom view. Title, message, percent and outside-touch flag are kept in fields, which
 * onSaveInstanceState() and onCreateDialog() carry across recreation. Setters may run before or
 * after the dialog is built. Only setProgress updates the visible text live, through messageView
 * captured in onCreateDialog().
 */
package com.lantarex.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.lantarex.android.ui.AppResources;

public class ProgressDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private int progress = 0;
    /**
     * Null until onCreateDialog() runs, and reassigned on each run so it points at the current
     * dialog's message text.
     */
    private TextView messageView;
    private boolean cancelableOutside;

    /**
     * Keys written here must match those read in onCreateDialog(). A key renamed on one side loses that value.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("progress", progress);
        bundle.putBoolean("cancelable_outside", cancelableOutside);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Restored values replace anything the setters stored, which matters when the fragment is
        // recreated without the setters being called again.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            progress = savedInstanceState.getInt("progress");
            cancelableOutside = savedInstanceState.getBoolean("cancelable_outside");
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity()).setTitle(title).setCancelable(cancelableOutside);

        View view = builder.inflate(AppResources.Layout.progress_dialog_content);
        messageView = (TextView) view.findViewById(AppResources.Id.progress_dialog_message);
        // Runs after messageView is found, so the stored message and percent are written into the
        // new view.
        setProgress(progress);

        builder.setCustomView(view);

        return builder.create();
    }

    /**
     * The value is only stored. The visible text changes on the next setProgress() or dialog
     * creation.
     */
    public ProgressDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public ProgressDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Before onCreateDialog() runs, messageView is null and the value is only stored. Examples: message
     * "Loading", progress 40 gives "Loading 40%". An empty message gives "40%". Progress 0 or less
     * shows the message alone.
     */
    public ProgressDialogFragment setProgress(Integer progress) {
        this.progress = progress;

        if (messageView != null) {
            if (this.progress > 0) {
                if (message != null && message.length() > 0) {
                    messageView.setText(message.concat(" ").concat(String.valueOf(progress).concat("%")));
                } else {
                    messageView.setText(String.valueOf(progress).concat("%"));
                }
            } else {
                messageView.setText(message);
            }
        }

        return this;
    }

    public ProgressDialogFragment setCancelableOutside(boolean cancelable) {
        cancelableOutside = cancelable;
        return this;
    }
}
