/*
 * Callbacks fired when a host check starts and when its result arrives, null unless it succeeded.
 */
package com.lantarex.android.ui.login;

public interface HostCheckerListener<QueryResponse> {
    public void onQueryStarted();

    public void onQueryResult(final QueryResponse result);
}
