/*
 * Specializes the host checker to query the appliance version. Each check runs an
 * ApplianceVersionTask that is started at once, and its completion is routed into the base view's
 * success or failure setters. Saved state is rebuilt as an ApplianceVersion from its serialized
 * string.
 */
package com.lantarex.android.ui.login;

import android.content.Context;
import android.util.AttributeSet;

import com.lantarex.android.api.model.response.ApplianceVersion;
import com.lantarex.android.query.ApplianceVersionTask;
import com.lantarex.android.query.QueryTask;

public class PortalInfoLoginHostCheckerView extends BaseHostCheckerView<ApplianceVersion> {
    public PortalInfoLoginHostCheckerView(final Context context) {
        super(context);
    }

    public PortalInfoLoginHostCheckerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PortalInfoLoginHostCheckerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ApplianceVersion parseResponse(final String response) {
        return this.createResponse(response);
    }

    @Override
    protected QueryTask<ApplianceVersion> createQueryTask(final Context context, final String host, final int delay) {
        return this.startQueryTask(context, host, delay);
    }

    /**
     * Starts the task immediately and returns it so the base view can cancel it. A null response
     * counts as a failure, reported with the task's getError(). Any other response is passed on as
     * the success result.
     */
    protected ApplianceVersionTask startQueryTask(Context context, String host, int delay) {
        ApplianceVersionTask queryTask = new ApplianceVersionTask(context, host, delay) {
            @Override
            protected void onPostExecute(ApplianceVersion responseData) {
                handleResult(responseData);
            }

            protected void handleResult(final ApplianceVersion responseData) {
                // The superclass hook runs before the result is applied to the view.
                super.onPostExecute(responseData);

                // Results from a task cancelled by a newer check or by detaching the view are dropped.
                if (!isCancelled()) {
                    if (responseData == null) {
                        PortalInfoLoginHostCheckerView.this.setQueryResultFailed(getError());
                    } else {
                        PortalInfoLoginHostCheckerView.this.setQueryResultSucceeded(responseData);
                    }
                }
            }
        };
        queryTask.execute();
        return queryTask;
    }

    protected ApplianceVersion createResponse(final String response) {
        return new ApplianceVersion(response);
    }
}
