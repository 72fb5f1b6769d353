/*
 * Starts a network search for a NAS when the find icon is tapped, and feeds what it finds back
 * into LoginActivity's shared fields. A click disables the icon, clears baseAddress and both
 * ports, and replaces the activity's NasFinder with a new one. The new finder's callbacks write
 * baseAddress, then the ports, and re-enable the icon on either a result or an error. Setting the
 * ports is followed by toggling the HTTPS checkbox, whose listener in LoginActivity turns
 * baseAddress and the chosen port into the text of the address field.
 */
package com.brisazo.dsfile;

import android.net.nsd.NsdManager;
import android.view.View;

import app.ui.dialog2.LoadingDialog;
import app.storage.DiscoveryTimeoutTask;
import app.storage.NasFinder;
import app.storage.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class FindNasClickListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public FindNasClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View v) {
        // The icon stays unclickable until onResultJsonObj or onFindError runs, so taps in the
        // meantime do nothing.
        loginActivity.findNasView.setClickable(false);
        // Cleared so a previous search's host and ports are not mixed into this one; a port
        // missing from the reply stays at 0.
        loginActivity.baseAddress = "";
        loginActivity.httpPort = 0;
        loginActivity.httpsPort = 0;
        loginActivity.nasFinder = new NasFinder(loginActivity.activity);
        NasFinder nasFinder = loginActivity.nasFinder;
        nasFinder.listener = new NasFinder.DiscoveryListener() {
            @Override
            public void onNasFound(String address) {
                // A null or empty address leaves baseAddress empty, and the checkbox listener then
                // leaves the address field unchanged.
                if (address != null && !address.equals("") && address.length() > 0) {
                    loginActivity.baseAddress = address;
                } else {
                    loginActivity.baseAddress = "";
                }
            }

            @Override
            public void onResultJsonObj(JSONObject json, List<String> dsmUrlList) {
                try {
                    if (json.has("port")) {
                        // Reads a nested object, so {"port":{"http":5000}} gives httpPort 5000; a
                        // missing or non-integer inner field throws JSONException and skips the
                        // rest of the block.
                        loginActivity.httpPort = json.getJSONObject("port").getInt("http");
                    }
                    if (json.has("port_https")) {
                        loginActivity.httpsPort = json.getJSONObject("port_https").getInt("https");
                    }
                    // The checkbox listener fires only if the state changes, so the box is unticked
                    // first: the address field is rewritten even if it was already checked.
                    loginActivity.httpsCheckBox.setChecked(false);
                    loginActivity.httpsCheckBox.setChecked(true);
                    // Shows every DSM URL the finder reported, one per line, in a centered toast.
                    StringBuilder sb = new StringBuilder();
                    Iterator<String> iterator = dsmUrlList.iterator();
                    sb.append("nas url list : \n");
                    while (iterator.hasNext()) {
                        sb.append(iterator.next()).append("\n");
                    }
                    String nasInfo = sb.toString();
                    ToastUtils.showCenteredToast(loginActivity.activity, nasInfo);
                } catch (JSONException e) {
                    // malformed port information is ignored
                }
                // Outside the try, so the icon is re-enabled even when the port data failed to
                // parse.
                loginActivity.findNasView.setClickable(true);
            }

            @Override
            public void onFindError(int errorCode) {
                ToastUtils.showCenteredToast(loginActivity.activity, "Find error : " + errorCode);
                loginActivity.findNasView.setClickable(true);
            }
        };
        // The search, its timer and the loading dialog are set up only when this finder is not
        // marked as discovering; the flag is set before the search begins.
        if (!nasFinder.discovering) {
            nasFinder.discovering = true;
            // Searches for DNS-SD services of type _http._tcp. and passes the finder's own
            // discoveryListener field, not the listener assigned above.
            nasFinder.nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD,
                    nasFinder.discoveryListener);
            nasFinder.timer = new Timer();
            // stops the discovery after ten seconds
            DiscoveryTimeoutTask timeoutTask = new DiscoveryTimeoutTask(nasFinder);
            nasFinder.timeoutTask = timeoutTask;
            nasFinder.timer.schedule(timeoutTask, 10000L);
            LoadingDialog loadingDialog = nasFinder.loadingDialog;
            // While the search runs, the finder's loading dialog shows the task_find_nas text.
            String message = nasFinder.context.getString(R.string.task_find_nas);
            loadingDialog.messageView.setText(message);
            nasFinder.loadingDialog.dialog.show();
        }
    }
}
