/*
 * Opens two kinds of connection: URL connections tagged with the device user agent, and a raw SSL
 * socket that runs a short text handshake. openSecureChannel builds a socket factory with or
 * without certificate checks, then resolves and connects. It checks the hostname if asked, sends a
 * GET line, a marker, the access key and the protocol, and accepts the link only when the reply
 * line starts with "0 ". Each throw after the socket exists is preceded by closing it, and the
 * caller owns the returned channel.
 */
package com.lantarex.android.appliance.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ConnectionFactory {
	private final static String TAG = ConnectionFactory.class.getSimpleName();

	private ConnectionFactory() {
	}

	/**
	 * The cast works only for https URLs; an http string makes it throw ClassCastException, not
	 * IOException.
	 */
	public static HttpsURLConnection openHttpsConnection(String s) throws IOException {
		return (HttpsURLConnection) ConnectionFactory.openHttpConnection(s);
	}

	/**
	 * openConnection does not contact the server, so the User-Agent header is set before the
	 * caller's connect.
	 */
	public static HttpURLConnection openHttpConnection(String s) throws IOException {
		URL url = new URL(s);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
		return (HttpURLConnection) urlConnection;
	}

	/**
	 * When verify is false, the factory skips certificate checks and the hostname check below is
	 * skipped too. 5000 is the handshake timeout in milliseconds.
	 */
	@SuppressLint("SSLCertificateSocketFactoryGetInsecure")
	public static SecureChannel openSecureChannel(Context context, boolean verify, String host, int port, String accessKey, String protocol) throws ApplianceException {
		Logger.logDebug(TAG, "Opening SSL socket to appliance.");

		SecureChannel secureChannel = new SecureChannel();

		SSLCertificateSocketFactory sslFactory = null;
		if (!verify) {
			Logger.logWarning(TAG, "SSL Validation is turned OFF.");
            sslFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getInsecure(5000, new SSLSessionCache(context));
		}
		else {
			Logger.logInfo(TAG, "SSL Validation is turned ON.");
            sslFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(5000, new SSLSessionCache(context));
		}
		
		InetSocketAddress address = new InetSocketAddress(host, port);
		// An unresolved name is rejected before any socket exists, so nothing needs closing here.
		if (address.isUnresolved()) {
			throw new ApplianceException(ConnectionError.HOST_NOT_FOUND);
		}
		SSLSocket sslSocket = null;
		try {
			sslSocket = (SSLSocket) sslFactory.createSocket();
		} catch (IOException e) {
			Logger.logWarning(TAG, e);
			throw new ApplianceException(ConnectionError.UNKNOWN);
		}
		
		String[] enabledProtocols = sslSocket.getEnabledProtocols();
		sslSocket.setEnabledProtocols(enabledProtocols);
		try {
            // 3000 ms limits the connect; any failure here, refused or slow, is reported as
            // TIMED_OUT.
            sslSocket.connect(address, 3000);
			if (!sslSocket.isConnected()) {
				throw new IOException("Connection failed.");
			}
		} catch (IOException e) {
			Logger.logWarning(TAG, e);
			close(sslSocket);
			throw new ApplianceException(ConnectionError.TIMED_OUT);
		}
		
		SSLSession session = sslSocket.getSession();
		
		HostnameVerifier hnv = HttpsURLConnection.getDefaultHostnameVerifier();
		if (verify && !hnv.verify(host, session)) {
			close(sslSocket);
			throw new ApplianceException(ConnectionError.SSL_ERROR);
		}
		secureChannel.socket = sslSocket;

		/*
		 * Send the GET tag to switch protocols, then the handshake fields.
		*/
		byte[] line = null;
		try {
			secureChannel.input = new DataInputStream(secureChannel.socket.getInputStream());
			secureChannel.output = new DataOutputStream(secureChannel.socket.getOutputStream());
			// The blank line ends the request headers. "NS01" follows with no separator, then the
			// access key and the protocol, each ending in a newline.
			String get = "GET /ns HTTP/1.1\r\n\r\n";
			secureChannel.output.write(get.getBytes());

			secureChannel.output.write("NS01".getBytes());
			secureChannel.output.write((accessKey + "\n").getBytes());
			secureChannel.output.write((protocol + "\n").getBytes());
			secureChannel.output.flush();

			/*
		 	* Read the server's reply up to the first newline character.
		 	*/
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte b[] = new byte[1];
			// Reads one byte at a time so nothing past the first newline is consumed; the loop
			// also stops at end of stream, and the newline is not kept.
			while(secureChannel.input.read(b) > 0 && b[0] != '\n') {
				bytes.write(b);
			}
			
			line = bytes.toByteArray();
		} catch (IOException e) {
			Logger.logWarning(TAG, e);
			close(sslSocket);
			throw new ApplianceException(ConnectionError.UNKNOWN);
		}
		
		// A reply such as "0 OK" passes; an empty line, a lone "0" or any other status is
		// rejected.
		if(line.length <= 1 || line[0] != '0' || line[1] != ' ') {
			Logger.logError(TAG, "Failed handshake.");
			close(sslSocket);
			throw new ApplianceException(ConnectionError.NOT_AN_APPLIANCE);
		}

		Logger.logInfo(TAG, "Successful handshake.");
		
		return secureChannel;
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Logger.logWarning(TAG, e);
		}
	}

	/**
	 * Simple holder for the socket and its wrapped streams, filled in while the channel opens.
	 */
	public static class SecureChannel {
		public Socket socket;
		public DataInputStream input;
		public DataOutputStream output;
	}
}
