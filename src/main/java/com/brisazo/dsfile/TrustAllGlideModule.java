/*
 * Replaces Glide's network loader for GlideUrl with an OkHttp-based one. Its client uses a TLS
 * context built on TrustAllManager, the AcceptAllHostnameVerifier instance and 30-second connect
 * and read timeouts. The @GlideModule annotation lets Glide's annotation processor find this
 * module, and registerComponents runs when Glide sets itself up.
 */
package com.brisazo.dsfile;

import android.annotation.SuppressLint;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.OkHttpClient;

import app.dsfile.AcceptAllHostnameVerifier;
import app.storage.TrustAllCertsManager;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@GlideModule
public class TrustAllGlideModule extends AppGlideModule
{
    @Override
    public void applyOptions(Context context, GlideBuilder builder)
    {
        // Apply options to the builder here.
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry)
    {
        // Register components here.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TrustManager[] trustAllCerts = new TrustManager[] {
                new TrustAllManager()
        };
        // If the TLS context cannot be set up, the stack trace is printed and the client is built
        // with none of the settings inside this block, including the timeouts.
        try
        {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp takes the X509TrustManager along with the socket factory it belongs to.
            builder.sslSocketFactory(sslSocketFactory, new TrustAllManager());
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.hostnameVerifier(AcceptAllHostnameVerifier.INSTANCE);
        }
        catch (KeyManagementException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // replace drops the loaders registered before for GlideUrl to InputStream, so every Glide
        // URL load goes through this client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));
    }

    /**
     * Trust manager for the Glide client: client chains are never checked, and server chains are
     * passed to TrustAllCertsManager, which decides by returning or throwing CertificateException.
     */
    public static class TrustAllManager implements X509TrustManager
    {
        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            new TrustAllCertsManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // An empty array, so no issuers are offered when a peer asks.
            return new X509Certificate[0];
        }
    }
}
