/*
 * Asks a host over HTTPS for its portal information and turns the reply into an ApplianceVersion.
 * queryAppliance builds the URL and passes it to fetchApplianceInfo, which checks the network,
 * connects, reads the whole body and checks its first line as a status. Every failure becomes an
 * ApplianceException that carries a ConnectionError, so callers handle a single exception type.
 */
package com.lantarex.android.appliance.connect;

import android.content.Context;

import com.lantarex.android.api.model.response.ApplianceVersion;
import com.lantarex.android.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class ApplianceQuery {
	private final static String TAG = ApplianceQuery.class.getSimpleName();

	public static ApplianceVersion queryAppliance(Context context, String host) throws ApplianceException {
		String resp = fetchApplianceInfo(context, ApplianceUrl.portalInfoUrl(host), null);
		return new ApplianceVersion(resp);
	}

    /**
     * Returns the body after the first line, which acts as a status: "0 Successful" passes, a line
     * starting "1 " throws with the rest of the body as a server message, and anything else means
     * NOT_AN_APPLIANCE.
     */
    private static String fetchApplianceInfo(Context context, ApplianceUrl applianceUrl, String accept) throws ApplianceException {
       final int SIZE = 8192;
		
		HttpsURLConnection urlConnection = null;

		Logger.logDebug(TAG, "Testing network.");
		if (!NetworkStatus.isOnline(context)) {
			throw new ApplianceException(ConnectionError.NETWORK_DOWN);
		}
		
		try {
			Logger.logDebug(TAG, "Creating https connection.");
			urlConnection = ConnectionFactory.openHttpsConnection(applianceUrl.getUrl().trim());
			if (accept != null && accept.length() > 0) {
				urlConnection.setRequestProperty("Accept-Language", accept);
			}
			// Only the connect timeout is set here; no read timeout is set.
			urlConnection.setConnectTimeout(5000);
			Logger.logDebug(TAG, "Downloading appliance information.");
			urlConnection.connect();
		} catch (MalformedURLException e) {
			Logger.logError(TAG, "MalformedURLException: " + e.getMessage());
			throw new ApplianceException(ConnectionError.INVALID_HOST);
		} catch (SocketTimeoutException e) {
			Logger.logError(TAG, "SocketTimeoutException: " + e.getMessage());
			throw new ApplianceException(ConnectionError.TIMED_OUT);
		} catch (IOException e) {
			Logger.logError(TAG, "I/O Exception, assuming bad host: " + e.getMessage());
			throw new ApplianceException(ConnectionError.HOST_NOT_FOUND);
		}
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			int count = 0;
			StringBuilder builder = new StringBuilder();
			char[] buf = new char[SIZE];
			// read returns -1 at end of stream, which ends the loop, and a count of zero appends
			// nothing.
			while(count >= 0) {
				count = reader.read(buf, 0, SIZE);
				if (count > 0) {
					builder.append(buf, 0, count);
				}
			}
			String r = builder.toString();
			Logger.logDebug(TAG, "Received: " + r);
			// A limit of 2 splits at the first newline only, so "0 Successful\nv=3\nx" gives ["0
			// Successful", "v=3\nx"]; a body with no newline gives one element.
			String result[] = r.split("\n", 2);
			if(result.length != 2) {
				Logger.logError(TAG, "Not enough data!");
				throw new ApplianceException(ConnectionError.NOT_AN_APPLIANCE);
			}
            else if(!result[0].startsWith("1 ")) {
                if (!result[0].equals("0 Successful")) {
                    Logger.logError(TAG, "Determined this host is not an appliance.");
                    throw new ApplianceException(ConnectionError.NOT_AN_APPLIANCE);
                }
            }
            else if(result[0].startsWith("1 ")) {
				throw new ApplianceException(result[1]);
			}
			Logger.logInfo(TAG, "Successful query!");
			return result[1];
		} catch (IOException e) {
			Logger.logError(TAG, "Catch all exception determined that this host is not an appliance. " + e.getMessage());
			throw new ApplianceException(ConnectionError.NOT_AN_APPLIANCE);
		} finally {
			// Runs on success and after each status throw above.
			urlConnection.disconnect();
		}
	}
}
