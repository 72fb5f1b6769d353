package com.brisazo.dsfile.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.ByteString;

import kotlin.text.Charsets;

import app.model.SynologyData;
import app.model.TaskData;
import app.storage.ApiClient;

import app.outline.text.builder.StringBuilders;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TransferService extends JobIntentService {

    public static final String TAG = TransferService.class.getSimpleName();

    public static SynologyData session;
    public boolean started;
    public BroadcastReceiver receiver = null;
    public ResultReceiver resultReceiver;

    public TransferService() {
        session = ApiClient.session;
        this.resultReceiver = null;
    }

    public static void enqueueTransfer(Context context, Intent intent) {
        ComponentName component = new ComponentName(context, TransferService.class);
        synchronized (JobIntentService.b_4) {
            JobIntentService.h_3 workItem = JobIntentService.b(context, component, true,
                    1000);
            workItem.b(1000);
            workItem.a(intent);
        }
    }

    public static OkHttpClient.Builder createUnsafeOkHttpClient() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                @SuppressLint("TrustAllX509TrustManager")
                public void checkClientTrusted(
                        X509Certificate[] chain,
                        String authType) {
                }

                @Override
                @SuppressLint("TrustAllX509TrustManager")
                public void checkServerTrusted(
                        X509Certificate[] chain,
                        String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            final SSLContext sslContext = SSLContext.getInstance("SSL");

            sslContext.init(null, trustAllCerts, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder;
        } catch (Exception e) {
            Log.e(TAG, StringBuilders.newBuilder("getUnsafeOkHttpClient: ").append(e.getMessage()).toString());
            throw new RuntimeException(e);
        }
    }

    public final MultipartBody.Part createRequestBody(final String name, final String content) {
        return MultipartBody.Part.Companion.createFormData(name, null,
                new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return null;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        byte[] bytes = content.getBytes(Charsets.UTF_8);
                        ByteString byteString = new ByteString(bytes);
                        // keeps the source text so it need not be decoded again
                        byteString.e_3 = content;
                        sink.write(byteString);
                    }
                });
    }

    public final void updateTask(int newStatus, final TaskData item, final long total, final long done) {
        item.status = newStatus;
        item.total = total;
        item.transferred = done;
        Bundle bundle = new Bundle();
        bundle.putParcelable("task", item);

        if (resultReceiver != null) {
            resultReceiver.send(1, bundle);
        }
    }
}
