/*
 * Logs the user out when the fragment's view is requested, then hands off to the login screen. If
 * ApiClient.session still holds a cookie, a LogoutTask runs with a callback. On request code 902,
 * that callback clears the cookie and calls MainActivity.startLoginActivity(false). With no
 * session or no cookie, the login screen starts at once.
 */
package com.brisazo.dsfile.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model.SynologyData;
import app.storage.ApiClient;
import app.storage.ResultCallback;
import dsfile.adapter.FileListAdapter;

import com.brisazo.dsfile.MainActivity;

public class LogoutFragment extends Fragment implements FileListAdapter.ItemClickListener, FileListAdapter.BackPressListener {
    public static final String TAG = LogoutFragment.class.getSimpleName();
    public ApiClient client;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        client = new ApiClient(activity);
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onTaskResult(int requestCode, int status, Bundle data) {
                // Results with any other request code are ignored, so the cookie stays set and
                // nothing navigates.
                if (requestCode == 902) {
                    ApiClient.session.cookie = null;
                    ((MainActivity) requireActivity()).startLoginActivity(false);
                }
            }
        };
        client.listener = callback;

        SynologyData session = ApiClient.session;
        if (session != null && session.cookie != null) {
            new ApiClient.LogoutTask(activity, callback).execute();
        } else {
            ((MainActivity) requireActivity()).startLoginActivity(false);
            Log.e(TAG, "Already logged out.");
        }

        // A null view means the fragment shows nothing of its own; it only drives the logout.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {

    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onBackPressed() {

    }
}
