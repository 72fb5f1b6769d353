/*
 * Runs one file transfer per queued work item in the background, uploading to or downloading from
 * the server in the session. onHandleWork reads the TaskData and a ResultReceiver from the intent,
 * then builds a multipart POST or a GET against the matching FileStation API entry. It runs the
 * call synchronously and passes the response or IOException to an UploadCallback or
 * DownloadCallback, each given this service. updateTask is where progress is written into a task
 * and reported back through the receiver. While a work runs, a CancelReceiver holding this service
 * listens for the tasks screen's local cancel broadcast.
 */
package com.brisazo.dsfile.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.ByteString;

import kotlin.text.Charsets;

import app.dsfile.AcceptAllHostnameVerifier;
import app.model.ConnectionInfo;
import app.model.SynologyData;
import app.model.TaskData;
import app.storage.ApiClient;
import app.storage.CancelReceiver;
import app.storage.DownloadCallback;
import app.storage.FileRequestBody;
import app.storage.StorageFileUtils;
import app.storage.TrustAllCertsManager;
import app.storage.UploadCallback;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TransferService extends JobIntentService {

    public static final String TAG = TransferService.class.getSimpleName();

    /**
     * Taken from ApiClient.session when an instance is constructed, not when each work starts.
     */
    public static SynologyData session;
    public boolean stopRequested;
    public BroadcastReceiver receiver = null;
    /**
     * Replaced from the intent for each work; updateTask sends nothing while it is null.
     */
    public ResultReceiver resultReceiver;

    public TransferService() {
        session = ApiClient.session;
        this.resultReceiver = null;
    }

    /**
     * Every transfer uses job id 1000; JobIntentService expects one fixed id per service class, so
     * works queue behind each other.
     */
    public static void enqueueTransfer(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, TransferService.class, 1000, intent);
    }

    public static OkHttpClient.Builder createOkHttpClientBuilder() {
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
                        String authType) throws CertificateException {
                    new TrustAllCertsManager().checkServerTrusted(chain, authType);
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
            // OkHttp takes the trust manager alongside the factory; it is the same object the SSL
            // context was initialised with.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return AcceptAllHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            return builder;
        } catch (Exception e) {
            // Any failure setting up the SSL context is logged and rethrown unchecked, so the work
            // stops before a request is built.
            Log.e(TAG, new StringBuilder("createOkHttpClientBuilder: ").append(e.getMessage()).toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a form field with no filename and no Content-Type, whose body is the content written
     * as UTF-8. The default content length of -1 leaves the whole multipart body's length unknown
     * as well.
     */
    public final MultipartBody.Part createFormPart(final String name, final String content) {
        return MultipartBody.Part.Companion.createFormData(name, null,
                new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return null;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        sink.writeUtf8(content);
                    }
                });
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The task extra is required; mode 1 uploads and any other value downloads.
        resultReceiver = intent.getParcelableExtra("receiver");
        TaskData task = intent.getParcelableExtra("task");
        // the instance may run several works: clear the stop flag and listen for the tasks screen's cancel
        stopRequested = false;
        receiver = new CancelReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action.transfer.cancel"));

        OkHttpClient client = createOkHttpClientBuilder().build();
        Request request;
        Callback callback;
        if (task.mode == 1) {
            // upload: multipart POST, the file part last
            ConnectionInfo apiInfo = ApiClient.getApiInfo("SYNO.FileStation.Upload");
            File file = new File(task.srcFile);
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(createFormPart("api", "SYNO.FileStation.Upload"))
                    .addPart(createFormPart("version", apiInfo.extra))
                    .addPart(createFormPart("method", "upload"))
                    .addPart(createFormPart("path", task.dstPath))
                    .addPart(createFormPart("create_parents", "true"))
                    .addPart(createFormPart("overwrite", String.valueOf(task.overwrite)))
                    .addPart(MultipartBody.Part.createFormData("file", file.getName(),
                            new FileRequestBody(this, file, task)))
                    .build();
            // The URL is the session address, then /webapi/, then the API entry's label;
            // authentication rides only on the session cookie header.
            request = new Request.Builder()
                    .url(session.address + "/webapi/" + apiInfo.label)
                    .header("Cookie", session.cookie)
                    .post(body)
                    .build();
            // The callback gets both this service and the task.
            callback = new UploadCallback(this, task);
        } else {
            // download: a folder arrives as a zip with no length
            ConnectionInfo apiInfo = ApiClient.getApiInfo("SYNO.FileStation.Download");
            // The source path is turned into a JSON string by ApiClient.toJsonString before it
            // becomes a query parameter, and the same string is handed to DownloadCallback.
            String path = ApiClient.toJsonString(task.srcFile);
            // HttpUrl.get throws IllegalArgumentException if the composed address is not a valid
            // http or https URL.
            HttpUrl url = HttpUrl.get(session.address + "/webapi/" + apiInfo.label).newBuilder()
                    .addQueryParameter("api", "SYNO.FileStation.Download")
                    .addQueryParameter("version", apiInfo.extra)
                    .addQueryParameter("method", "download")
                    .addQueryParameter("mode", "download")
                    .addQueryParameter("path", path)
                    .build();
            request = new Request.Builder()
                    .url(url)
                    .header("Cookie", session.cookie)
                    .build();
            // the last argument selects output through the storage access framework
            callback = new DownloadCallback(this, task, path, task.dstPath,
                    StorageFileUtils.isNotWritable(new File(task.dstPath)));
        }
        // runs in this work thread, so the job ends when the transfer ends
        Call call = client.newCall(request);
        // try-with-resources closes the response once the callback returns, so the body must be
        // fully read inside onResponse.
        try (Response response = call.execute()) {
            callback.onResponse(call, response);
        } catch (IOException e) {
            // An IOException thrown by execute or from inside onResponse both end here.
            callback.onFailure(call, e);
        }

        // Unregistered once the transfer ends, so a later cancel broadcast no longer reaches this
        // service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * Writes status, total and transferred onto the shared TaskData object itself, then sends it
     * under result code 1. For example, updateTask(2, t, 1000, 250) leaves t at 250 of 1000.
     */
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
