/*
 * Shows a dialog-style screen asking whether to use Cogi for a call, worded by the type extra
 * (incoming, outgoing, or otherwise managed). OK and Cancel each save a per-type choice through
 * CallPreferences when the remember box is ticked, then act and finish. OK for the managed type
 * opens SnapshotActivity, and Cancel for every type opens the phone's call-button screen. While
 * the screen is resumed, a call-state listener finishes it as soon as the phone reports idle.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;

public class CallActionDialog extends CogiActivity {

    /**
     * Values of EXTRA_TYPE; any value not matching the first two is treated like TYPE_MANAGED_CALL
     * by both the text and the buttons.
     */
    public static final int TYPE_INCOMING_CALL = 0;
    public static final int TYPE_OUTGOING_CALL = 1;
    public static final int TYPE_MANAGED_CALL = 2;
    public static final String EXTRA_TYPE = "com.cogi.CallActionDialog.type";

    /**
     * A single listener instance, so onPause unregisters the same object that onResume registered.
     */
    private final PhoneListener phoneListener = new PhoneListener();

    private CheckBox rememberCheckBox;
    private int type;

    @Override
    protected void onResume() {
        super.onResume();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Because it listens only between onResume and onPause, a call that ends while this screen
        // is in the background does not close it.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_action_dialog);

        rememberCheckBox = (CheckBox) findViewById(R.id.rememberCheckBox);
        Button ok = (Button) findViewById(R.id.okButton);
        Button cancel = (Button) findViewById(R.id.cancelButton);
        TextView dialogText = (TextView) findViewById(R.id.dialogText);

        Intent intent = getIntent();
        // Without the extra, or with an unknown value such as 7, the default branches below pick
        // the front-query text and the managed-call choices.
        type = TYPE_MANAGED_CALL;
        if (intent.hasExtra(EXTRA_TYPE)) {
            type = intent.getIntExtra(EXTRA_TYPE, TYPE_MANAGED_CALL);
        }

        switch (type) {
            case TYPE_INCOMING_CALL:
                dialogText.setText(R.string.call_snapshot_incoming_query);
                break;
            case TYPE_OUTGOING_CALL:
                dialogText.setText(R.string.call_snapshot_outgoing_query);
                break;
            default:
                dialogText.setText(R.string.call_snapshot_front_query);
                break;
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case TYPE_INCOMING_CALL:
                        rememberPreferenceIfChecked(CallPreferences.Incoming.Value.COGI);
                        finish();
                        break;
                    case TYPE_OUTGOING_CALL:
                        rememberPreferenceIfChecked(CallPreferences.Outgoing.Value.COGI);
                        finish();
                        break;
                    default:
                        // Managed type: SnapshotActivity is started before this screen finishes,
                        // and RETURN is stored as the remembered choice.
                        Intent cogiIntent = new Intent(CallActionDialog.this, SnapshotActivity.class);
                        startActivity(cogiIntent);
                        rememberPreferenceIfChecked(CallPreferences.CogiManaged.Value.RETURN);
                        finish();
                        break;
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case TYPE_INCOMING_CALL:
                        rememberPreferenceIfChecked(CallPreferences.Incoming.Value.NONE);
                        break;
                    case TYPE_OUTGOING_CALL:
                        rememberPreferenceIfChecked(CallPreferences.Outgoing.Value.NONE);
                        break;
                    default:
                        rememberPreferenceIfChecked(CallPreferences.CogiManaged.Value.PHONE);
                        break;
                }

                // All three types end on the phone's call-button screen after the choice is saved.
                Intent intent = new Intent(Intent.ACTION_CALL_BUTTON);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Three overloads, one per preference type; the argument's enum type picks which
     * CallPreferences entry is written, and nothing is written when the box is unticked.
     */
    private void rememberPreferenceIfChecked(CallPreferences.CogiManaged.Value value) {
        if (rememberCheckBox.isChecked()) {
            CallPreferences.CogiManaged.save(this, value);
        }
    }

    private void rememberPreferenceIfChecked(CallPreferences.Incoming.Value value) {
        if (rememberCheckBox.isChecked()) {
            CallPreferences.Incoming.save(this, value);
        }
    }

    private void rememberPreferenceIfChecked(CallPreferences.Outgoing.Value value) {
        if (rememberCheckBox.isChecked()) {
            CallPreferences.Outgoing.save(this, value);
        }
    }

    /**
     * Returning false stops CogiActivity.onResume from broadcasting a buffer request when this
     * screen comes up.
     */
    @Override
    protected boolean shouldBufferOnResume() {
        return false;
    }

    private class PhoneListener extends PhoneStateListener {

        @Override
        public synchronized void onCallStateChanged(int state, String incomingNumber) {
            // Only CALL_STATE_IDLE acts; ringing and off-hook states leave the screen open.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    finish();
                    break;
            }
        }

    }

}
