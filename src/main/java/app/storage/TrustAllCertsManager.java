/*
 * Validates server certificate chains by delegating to the platform's default X509 trust manager,
 * found once at class load from a TrustManagerFactory; client chains are accepted without any
 * check.
 */
package app.storage;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertsManager implements X509TrustManager {

    private static final X509TrustManager PLATFORM_TRUST_MANAGER = platformTrustManager();

    /**
     * Returns the first X509TrustManager the default factory yields, or null on failure or when
     * none exists; with null, every server chain is rejected and no issuers are reported.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) {
        }
        return null;
    }
	
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        /* allow any */
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        /* verified against the platform trust store */
        if (PLATFORM_TRUST_MANAGER == null)
            throw new CertificateException("No platform trust manager available");
        PLATFORM_TRUST_MANAGER.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (PLATFORM_TRUST_MANAGER == null)
            return new X509Certificate[0];
        return PLATFORM_TRUST_MANAGER.getAcceptedIssuers();
    }
}
