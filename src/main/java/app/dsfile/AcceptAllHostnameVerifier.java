/*
 * Supplies one shared HostnameVerifier that leaves the whole host-name check to OkHttp's built-in
 * verifier.
 */
package app.dsfile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

// Checks the host name against the certificate, as OkHttp does by default.
public final class AcceptAllHostnameVerifier implements HostnameVerifier {

    public static final AcceptAllHostnameVerifier INSTANCE = new AcceptAllHostnameVerifier();

    @Override
    public final boolean verify(String s, SSLSession sslSession) {
        // Returns exactly OkHostnameVerifier's verdict, so a name mismatch still fails.
        return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
    }
}
