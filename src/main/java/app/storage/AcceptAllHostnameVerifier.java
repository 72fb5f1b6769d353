/*
 * Checks a server hostname against its TLS session by delegating to the platform's default
 * verifier, captured once at class load; without one, verification fails.
 */
package app.storage;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER != null && PLATFORM_VERIFIER.verify(hostname, session);
    }
}
