/*
 * Finds a NAS on the local network through Android's network service discovery and hands its
 * address and ports to a DiscoveryListener. The caller sets listener and timer, starts discovery
 * with discoveryListener and shows the dialog. endSearch reports nothing unless discovering is
 * true, which this class never sets itself. discoveryListener resolves only the first service it
 * hears of. Resolve success, resolve failure, start failure and the DiscoveryTimeoutTask all
 * funnel into endSearch, which runs on the main thread and acts only for the first of them.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import app.ui.dialog2.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Looks for a NAS on the local network over mDNS. The caller starts the search (discoverServices,
 * timer, dialog); the first service found is resolved and reported. The search ends once: with the
 * resolved NAS, a start or resolve failure, or the timeout.
 */
public class NasFinder {

    /** Error code given to onFindError when nothing was resolved in time. */
    public static final int TIMEOUT = -2;

    public final Context context;
    /**
     * Must be true for endSearch to report; this class only ever clears it.
     */
    public boolean discovering;
    /** Only the first service found is resolved; a second resolve at once would fail. */
    public boolean resolving;
    public NsdManager nsdManager;
    public NsdManager.DiscoveryListener discoveryListener;
    public Timer timer;
    public DiscoveryTimeoutTask timeoutTask;
    public LoadingDialog loadingDialog;
    public DiscoveryListener listener;

    public interface DiscoveryListener {
        void onNasFound(String address);

        void onResultJsonObj(JSONObject json, List<String> dsmUrlList);

        void onFindError(int errorCode);
    }

    public NasFinder(Activity activity) {
        context = activity;
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        loadingDialog = new LoadingDialog(activity);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                if (resolving) {
                    return;
                }
                resolving = true;
                nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        // A failed resolve ends the whole search instead of waiting for another
                        // service.
                        endSearch(null, errorCode, true);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        endSearch(serviceInfo, 0, true);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // a discovery that failed to start is not registered, so there is nothing to stop
                endSearch(null, errorCode, false);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
    }

    /**
     * Ends the search on the main thread, where the listener touches views. Only the first call
     * while discovering counts. With a resolved service, its host goes to onNasFound and its
     * ports to onResultJsonObj: the service port as "port.http", and the TXT attribute
     * secure_admin_port, when present, as "port_https.https". Otherwise onFindError(errorCode).
     */
    public void endSearch(final NsdServiceInfo service, final int errorCode, final boolean stopDiscovery) {
        // Posting to the main looper puts the competing ends in order: if the resolve and the
        // timeout both fire, their runnables run one after the other on the same thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The later runnable finds discovering false and returns, so the listener hears at
                // most one outcome.
                if (!discovering) {
                    return;
                }
                discovering = false;
                if (stopDiscovery) {
                    nsdManager.stopServiceDiscovery(discoveryListener);
                }
                // Cancels the timer so a pending DiscoveryTimeoutTask does not fire later; timer
                // and listener must already be set, as neither is checked for null.
                timer.cancel();
                loadingDialog.dialog.dismiss();
                // Timeout, start failure and resolve failure all arrive with a null service and
                // differ only in errorCode, TIMEOUT (-2) for the timer.
                if (service == null) {
                    listener.onFindError(errorCode);
                    return;
                }
                String host = service.getHost().getHostAddress();
                JSONObject json = new JSONObject();
                List<String> dsmUrlList = new ArrayList<>();
                try {
                    json.put("port", new JSONObject().put("http", service.getPort()));
                    dsmUrlList.add("http://" + host + ":" + service.getPort());
                    byte[] securePort = service.getAttributes().get("secure_admin_port");
                    if (securePort != null) {
                        // TXT values are raw bytes; trimming lets " 5001 " parse, while text that
                        // is not a number throws NumberFormatException.
                        int httpsPort = Integer.parseInt(new String(securePort, StandardCharsets.UTF_8).trim());
                        json.put("port_https", new JSONObject().put("https", httpsPort));
                        dsmUrlList.add("https://" + host + ":" + httpsPort);
                    }
                } catch (JSONException | NumberFormatException e) {
                    // an unreadable https port is left out
                }
                // Reached even after a parse failure, with the http entry already added;
                // onNasFound always comes before onResultJsonObj.
                listener.onNasFound(host);
                listener.onResultJsonObj(json, dsmUrlList);
            }
        });
    }
}
