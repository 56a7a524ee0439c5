/*
 * Stands in for the TLS set-up a device gives every app and the host lacks: registers
 * ShadowSSLCertificateSocketFactory with every Robolectric run (tests and start classes alike,
 * through META-INF/services) and installs Android's own hostname check (OkHostnameVerifier, as on a
 * device) as HttpsURLConnection's default instead of the JVM's, which refuses every host.
 */
package com.lantarex.android.stub;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DeviceTls implements ShadowProvider, TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.singletonMap("android.net.SSLCertificateSocketFactory", ShadowSSLCertificateSocketFactory.class.getName()).entrySet();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public void reset(ClassTracker classTracker) {
    }
}
