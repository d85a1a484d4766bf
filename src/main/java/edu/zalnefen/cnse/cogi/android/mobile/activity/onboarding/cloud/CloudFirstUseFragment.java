/*
 * Single page of the cloud opt-in screen. It shows two HTML-formatted messages, a start-sync
 * button, a sync-later button and a wifi-only checkbox, and each control calls a method that
 * writes sync preferences. Start sync allows sync, stores 0 as the request time and clears the
 * not-allowed notification. It then either warns that wifi is off or requests a sync for the
 * current user. Sync later stores the current time as the request time and closes the host
 * activity.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudSynchronizer;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

public class CloudFirstUseFragment extends Fragment {

    /**
     * Tag under which the no-wifi dialog is added to the fragment manager.
     */
    private static final String TAG_NO_WIFI = "no_wifi";

    private TextView startSyncButton;
    private TextView syncLaterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboarding_cloud_first_use, container, false);
        ((TextView)root.findViewById(R.id.now_on_cloud)).setText(Html.fromHtml(getString(R.string.now_on_cloud)));
        ((TextView)root.findViewById(R.id.first_cloud_warn)).setText(Html.fromHtml(getString(R.string.first_cloud_warn)));

        startSyncButton = (TextView)root.findViewById(R.id.start_sync);
        syncLaterButton = (TextView)root.findViewById(R.id.sync_later);
        startSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickStartSync();
            }
        });
        syncLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSyncLater();
            }
        });
        ((CheckBox)root.findViewById(R.id.check_wifi_only)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkView, boolean isChecked) {
                onWifiOnlyCheckedChanged(isChecked);
            }
        });

        return root;
    }

    void onClickStartSync() {
        SyncPreferences.CloudSyncAllowed.setIsAllowed(getActivity(), true);
        // Stores 0 as the in-app request time, unlike onClickSyncLater, which stores the current
        // time.
        SyncPreferences.CloudSyncAllowedRequest.setTimeInAppRequest(getActivity(), 0);
        CloudSynchronizer.clearSyncNotAllowedNotification(getActivity());

        // If they've only allowed the sync with wifi-connectivity, notify them that we're disabling all sync until reconnection
        if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(getActivity())) {
            // The host activity finishes only when OK is pressed, so it stays open under the
            // dialog until then, and no sync is requested on this path.
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setTitle(getString(R.string.wifi_off_no_sync_title));
            dialog.setMessage(getString(R.string.wifi_off_no_sync_message));
            dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            dialog.show(getFragmentManager(), TAG_NO_WIFI);
        } else {
            // Otherwise a sync is requested at once, and the activity closes without a dialog.
            CogiSyncService.requestSyncCurrentUser(getActivity());
            getActivity().finish();
        }
    }

    void onClickSyncLater() {
        // Unlike start sync, this leaves sync not allowed and only stamps the request time with
        // now before clearing the notification and closing.
        SyncPreferences.CloudSyncAllowedRequest.setTimeInAppRequest(getActivity(), System.currentTimeMillis());
        CloudSynchronizer.clearSyncNotAllowedNotification(getActivity());
        getActivity().finish();
    }

    void onWifiOnlyCheckedChanged(boolean checked) {
        // Writes the checkbox state straight into the preference; CloudFirstUseActivity.onCreate
        // has already set this preference to true when the screen opened.
        SyncPreferences.WifiOnly.set(getActivity(), checked);
    }
}
