/*
 * Stands in for the device's TLS provider (Conscrypt, "AndroidOpenSSL") behind
 * android.net.SSLCertificateSocketFactory, which the host lacks: the factory's sockets come from the
 * host's own default TLS provider, with the factory's key and trust managers (none given: the host's
 * defaults, which trust the store named by javax.net.ssl.trustStore). Certificates are still
 * validated. Left out: the handshake timeout and the persistent session cache.
 */
package com.lantarex.android.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @RealObject
    private SSLCertificateSocketFactory realFactory;

    @Implementation
    protected SSLSocketFactory makeSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        return context.getSocketFactory();
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        return reflector(FactoryReflector.class, realFactory).getDelegate().createSocket();
    }

    @ForType(SSLCertificateSocketFactory.class)
    interface FactoryReflector {
        SSLSocketFactory getDelegate();
    }
}
