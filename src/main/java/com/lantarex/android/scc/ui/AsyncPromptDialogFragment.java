/*
 * Shows the representative's prompt and sends exactly one answer for it. Arguments hold the title,
 * text, button labels, response id, timeout seconds and start time. A tap answers with the tapped
 * index. Otherwise a handler-posted runnable answers button 0 as timed out. The runnable is posted
 * in onResume and removed in onPause, so it only runs while the fragment is resumed.
 */
package com.lantarex.android.scc.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.lantarex.android.scc.base.SccBaseActivity;
import com.lantarex.android.ui.dialog.AlertDialogBuilder;

/**
 * The representative's prompt: its buttons as a list. A tap, or the timeout counted from
 * "start_time" (so it survives recreation; 0 waits for a tap), answers the prompt's response id.
 */
public class AsyncPromptDialogFragment extends DialogFragment {
    private final Handler handler = new Handler();
    /**
     * A timeout answers as if button 0 were chosen, with timedOut set.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            answer(0, true);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog cannot be cancelled, so it only closes through answer.
        setCancelable(false);
        return new AlertDialogBuilder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("text"))
                .setItems(getArguments().getCharSequenceArray("buttons"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(which, false);
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments().getInt("timeout") > 0) {
            // The delay is the remaining time. With start_time 10000, timeout 30 and now 25000,
            // the deadline is 40000 and the delay 15000 ms. The 1000L keeps the product a long.
            handler.postDelayed(timeout, getArguments().getLong("start_time") + getArguments().getInt("timeout") * 1000L - System.currentTimeMillis());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the runnable here means it is posted again with a fresh remaining time on the
        // next onResume.
        handler.removeCallbacks(timeout);
    }

    /**
     * button is the index into the "buttons" array. The activity must be an SccBaseActivity with a
     * server.
     */
    private void answer(int button, boolean timedOut) {
        ((SccBaseActivity) getActivity()).getServer().sendPromptResponse(getArguments().getInt("response_id"), button, timedOut);
        dismiss();
    }
}
