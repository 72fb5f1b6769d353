package com.brisazo.dsfile;

import android.annotation.SuppressLint;
import android.content.Context;

import c.b.a.c_2;
import c.b.a.d_2;
import c.b.a.g_2;

import h.e0;

import app.dsfile.HostVerifier;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllGlideModule extends c.b.a.p.a_2
{
    @Override
    public void b(Context context, d_2 builder)
    {
        // Apply options to the builder here.
    }

    @Override
    public void a(Context context, c_2 glide, g_2 registry)
    {
        // Register components here.
        e0.a_2 builder = new e0.a_2();
        TrustManager[] trustAllCerts = new TrustManager[] {
                new TrustAllManager()
        };
        try
        {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.d(sslSocketFactory, new TrustAllManager());
            builder.a(30, TimeUnit.SECONDS);
            builder.c(30, TimeUnit.SECONDS);
            builder.b(HostVerifier.INSTANCE);
        }
        catch (KeyManagementException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        glide.g.i(c.b.a.n.t.g_2.class, InputStream.class, new c.b.a.m.a.c_2.a_2(new e0(builder)));
    }

    public static class TrustAllManager implements X509TrustManager
    {
        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
        {
        }

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
