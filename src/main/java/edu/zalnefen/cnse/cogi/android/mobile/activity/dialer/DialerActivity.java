/*
 * Gates entry to a three-tab dialer (keypad, recently called, frequently called) and places calls
 * through a bound service proxy. The static entry point moves the user through a feature check,
 * call terms, a phone-number disclosure and runtime permissions, and only then launches the
 * activity. Inside the activity, selectedIdx picks the visible tab and is kept across state saves,
 * while fromNumber comes either from the device's own number in onResume or from
 * FromNumberActivity's result. startCall(String) checks the from-number and connectivity, then
 * either calls at once or parks the number in toNumber until onCogiServiceConnected fires. onPause
 * clears that parked number and unbinds.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.HelpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from.FromNumberActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PrivacyPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.TosDialog;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.ActivityPermissionRequester;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant;

import java.util.ArrayList;

/**
 * This activity uses radio buttons to switch between the keypad, recently called and
 * frequently called views.
 */
public class DialerActivity extends CogiFragmentActivity implements
        View.OnClickListener, CogiServiceProxy.Listener {

    /**
     * Passed to startActivityForResult in changeFromNumber and matched in onActivityResult, so it
     * must stay distinct from REQUEST_CODE_PICK_CONTACT.
     */
    private static final int REQUEST_CODE_FROM_NUMBER = 3029;

    /**
     * Used by findAndCallContact and matched in onActivityResult to read the picked phone row.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 2986;

    /**
     * Created in onCreate, bound in every onResume and unbound in every onPause. Its connect
     * callbacks reach this activity because it is registered as the listener.
     */
    private CogiServiceProxy cogiServiceProxy;
    /**
     * Re-read on every onResume. It supplies the default fromNumber and is compared against it in
     * isFromNumberLocalDevice.
     */
    private String localDeviceNumber;

    /**
     * Index into both radioButtons and radioButtonViews: 0 is the keypad, 1 recently called and 2
     * frequently called, following the add order in onCreate.
     */
    private int selectedIdx = 0;
    /**
     * Stays null until onResume defaults it or FromNumberActivity returns one. onPause does not
     * clear it, so a chosen number survives a pause, and startCall refuses to dial while it is
     * empty.
     */
    private String fromNumber;
    
    /**
     * A non-null value means a call is waiting for the service to connect.
     */
    private String toNumber = null;
    
    /**
     * Parallel to radioButtonViews: the same index selects a button and its content view.
     */
    private ArrayList<RadioButton> radioButtons;
    private ArrayList<View> radioButtonViews;
    
    /**
     * Called from another FragmentActivity, whose fragment manager hosts the terms dialog and
     * whose lifecycle is used to start the dialer. A null user is sent to onboarding as well.
     */
    public static void startActivity(FragmentActivity activity, User user) {
        // Users without the PHONE feature go to onboarding. Then come call terms acceptance,
        // permissions and finally the dialer itself.
        if (user != null && user.hasFeature(activity, "PHONE")) {
            // When terms are already accepted but permissions still need asking, askForPermissions
            // runs instead of a direct launch; it starts the dialer itself once everything is
            // granted.
            if (PermissionsHelper.shouldAskForPermission() && user.hasAcceptedCallToS(activity)) {
                askForPermissions(activity, true);
            } else {
                if (user.hasAcceptedCallToS(activity)) {
                    activity.startActivity(new Intent(activity, DialerActivity.class));
                } else {
                    TosDialog dialog = new TosDialog();
                    FirebaseAnalyticsWrapper.sendTrackerWithScreen(activity, "Call Terms of Service");
                    // Runs only when the user accepts the terms dialog. It records acceptance
                    // first, so the next entry skips this dialog.
                    dialog.setListener(()-> {
                        user.setHasAcceptedCallToS(activity, true);
                        if (PermissionsHelper.shouldAskForPermission()) {
                            askForPermissions(activity, true);
                        } else {
                            // The calling activity is finished before the dialer starts, so
                            // backing out of the dialer does not return to it.
                            activity.finish();
                            activity.startActivity(new Intent(activity, DialerActivity.class));
                        }
                    });
                    dialog.setTitleResource(R.string.call_tos_title);
                    dialog.setPositiveButtonResource(R.string.accept);
                    dialog.setTosUrlResource(R.string.call_tos_link);
                    dialog.show(activity.getSupportFragmentManager(), "callTos");
                }
            }
        } else {
            activity.startActivity(new Intent(activity, PhoneFeatureOnboardingActivity.class));
        }
    }

    /**
     *
     * @param showDisclosure Used to show if this was called when user is asking for permissions
     */
    private static void askForPermissions(FragmentActivity activity, boolean showDisclosure) {
        // The disclosure dialog's callback calls back into this method with showDisclosure false,
        // continuing the flow from here.
        if (!PrivacyPreferences.PhoneNumberDisclosure.isAccepted(activity)) {
            showPhoneNumberDisclosure(activity);
            // After they accept this, it will ask for permission.
            return;
        }
        // Ask for permissions
        ArrayList<String> permissionsToGet = new ArrayList<>();
        if (!PermissionsHelper.hasPermission(Manifest.permission.READ_PHONE_STATE, activity)) {
            permissionsToGet.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!PermissionsHelper.hasPermission(Manifest.permission.CALL_PHONE, activity)) {
            permissionsToGet.add(Manifest.permission.CALL_PHONE);
        }
        // READ_PHONE_NUMBERS is only requested on API 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Need permission to see the line number
            if (!PermissionsHelper.hasPermission(Manifest.permission.READ_PHONE_NUMBERS, activity)) {
                permissionsToGet.add(Manifest.permission.READ_PHONE_NUMBERS);
            }

        }
        // On the first pass, any missing phone permission resets the disclosure flag and shows it
        // again, so the user always sees it right before the system prompt. The callback passes
        // false, so this branch cannot loop.
        if (showDisclosure && !permissionsToGet.isEmpty()) {
            PrivacyPreferences.PhoneNumberDisclosure.set(activity, false);
            showPhoneNumberDisclosure(activity);
            return;
        }
        // Contacts is checked after the disclosure step, so a missing contacts permission alone
        // never triggers the disclosure.
        if (!PermissionsHelper.hasPermission(android.Manifest.permission.READ_CONTACTS, activity)) {
            permissionsToGet.add(android.Manifest.permission.READ_CONTACTS);
        }
        if (!permissionsToGet.isEmpty()) {
            // The request goes to the given activity, so its onRequestPermissionsResult receives
            // the result under DIALER_PERMISSION_REQUEST_CODE.
            activity.requestPermissions(permissionsToGet.toArray(
                    new String[permissionsToGet.size()]), PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE);
        } else {
            // Everything is already granted, so the dialer starts with no prompt.
            activity.startActivity(new Intent(activity, DialerActivity.class));
        }
    }

    /**
     * The dialog is shown on the caller's fragment manager, and nothing continues until the user
     * presses its button.
     */
    private static void showPhoneNumberDisclosure(FragmentActivity activity) {
        PrivacyPreferences.PhoneNumberDisclosure.createDisclosureDialog(activity,
                (dialog, which) -> {
                    // Passing false skips the re-disclosure step at the top and goes on to the
                    // permission request.
                    askForPermissions(activity,false);
                }).show(activity.getSupportFragmentManager(), "phone_disclosure");
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The proxy and its listener must exist before onResume binds it, or the connect callback
        // would have nowhere to go.
        cogiServiceProxy = new CogiServiceProxy();
        cogiServiceProxy.setListener(this);
        
        setContentView(R.layout.activity_dialer);
        RadioButton keypadButton = (RadioButton) findViewById(R.id.keypadButton);
        RadioButton recentlyCalledButton = (RadioButton) findViewById(R.id.recentlyCalledButton);
        RadioButton frequentlyCalledButton = (RadioButton) findViewById(R.id.frequentlyCalledButton);
        
        // add all buttons/views to arrayLists to keep track of them easily when switching
        radioButtons = new ArrayList<RadioButton>();
        // The add order fixes the tab indices used by selectedIdx and onClick.
        radioButtons.add(keypadButton);
        radioButtons.add(recentlyCalledButton);
        radioButtons.add(frequentlyCalledButton);
        
        radioButtonViews = new ArrayList<View>();
        // Views are added in the same order as their buttons, so radioButtonViews.get(i) matches
        // radioButtons.get(i).
        View keypadButtonView = findViewById(R.id.keypadFragment);
        radioButtonViews.add(keypadButtonView);
        View recentlyCalledButtonView = findViewById(R.id.recentlyCalledFragment);
        radioButtonViews.add(recentlyCalledButtonView);
        View frequentlyCalledButtonView = findViewById(R.id.frequentlyCalledFragment);
        radioButtonViews.add(frequentlyCalledButtonView);

        // Only these three buttons get this listener, so onClick's indexOf always finds the
        // clicked view.
        for (View radioButton : radioButtons) {
            radioButton.setOnClickListener(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies tab visibility and sends the screen analytics event on every resume, including
        // after a state restore.
        showSelectedTab();
        
        // Paired with the unbind in onPause. Binding may finish later, which is why startCall can
        // park a number.
        cogiServiceProxy.bind(this);

        localDeviceNumber = PhoneNumber.getLocalPhoneNumber(this);
        
        // If no from-number has been chosen yet, default to the device's own number when it is
        // a USA-format number.
        if (localDeviceNumber != null && fromNumber == null) {
            // A device number that is not USA format leaves fromNumber null, so calls are refused
            // until one is picked in FromNumberActivity.
            if (InternationalCallsAssistant.isNumberUsaFormat(localDeviceNumber)) { 
                String corrected = InternationalCallsAssistant.formatPhoneNumber(localDeviceNumber,
                        this);
                if (corrected != null) {
                    fromNumber = corrected;
                } else {
                    Log.w("ActivityStarter", "corrected was null!(Dialer: 145(4/24/14))");
                }
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        // null this out here so we can use non-null toNumber to ID calls that were waiting on Cogi
        // service to bind.
        this.toNumber = null;
        
        // Because toNumber was just cleared, a connect callback arriving after a later rebind will
        // not place a call requested before the pause.
        cogiServiceProxy.unbind(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks if it was checked "don't show again" then ask twice
        if (requestCode == PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE) {
            // Collects only the denied permissions, keeping their request order.
            ArrayList<String> notAllowed = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    notAllowed.add(permissions[i]);
                }
            }
            // All granted: this activity is recreated so it starts with the permissions in place.
            if (notAllowed.isEmpty()) {
                finish();
                startActivity(new Intent(this, DialerActivity.class));
            } else {
                // Only the first denied permission is checked. If no rationale should be shown,
                // the user has usually chosen not to be asked again, so the warning that cannot
                // re-ask is used; otherwise a retry dialog offers the request again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, notAllowed.get(0))) {
                    PermissionsHelper.createdDeniedPermissionNoAsking(this, this, notAllowed.toArray(new String[0]),
                        PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE, new ActivityPermissionRequester(this))
                        .showAllowingStateLoss(getSupportFragmentManager(), "permissionswarning");
                } else {
                    PermissionsHelper.createDeniedPermissionRetry(this, notAllowed.toArray(new String[0]),
                        PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE, new ActivityPermissionRequester(this))
                        .showAllowingStateLoss(getSupportFragmentManager(), "permissionswarning");
                }
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // The clicked button's position in radioButtons becomes the tab index.
        selectedIdx = radioButtons.indexOf(v);
        
        if (Log.isLoggable("ActivityStarter", android.util.Log.VERBOSE)) {
            Log.v("ActivityStarter", "tab clicked: " + selectedIdx);
        }
        
        showSelectedTab();
    }
    
    /**
     * Written in showSelectedTab and read right after it to name the analytics screen.
     */
    private String analyticString;

    /**
     * Example: with selectedIdx 1 all three views are hidden, the recently called view is shown,
     * its button is checked, and "Dialer Recent" is sent as the screen name.
     */
    private void showSelectedTab() {
        // Hiding every view first guarantees that only one tab's content stays visible.
        for (View radioButton : radioButtonViews) {
            radioButton.setVisibility(View.INVISIBLE);
        }
        radioButtonViews.get(selectedIdx).setVisibility(View.VISIBLE);
        radioButtons.get(selectedIdx).setChecked(true);
        
        switch (selectedIdx) {
        case 0:
            analyticString = "Dialer";
            break;

        case 1:
            analyticString = "Dialer Recent";
            break;

        case 2:
            analyticString = "Dialer Frequent";
            break;
        }

        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, analyticString);
    }

    /**
     * Starts a call with Cogi to the specified number.
     *
     * @param number the phone number to call
     */
    public void startCall(final String number) {
        // A pressed call is dropped while no from-number exists; nothing is parked in toNumber.
        if (TextUtils.isEmpty(fromNumber)) {
            Log.w("ActivityStarter", "startCall called, but there is no from-number.");
            return;
        }
        // check if we're connected to the internet - if not, don't let us place a call
        //------------------------------------------------------------------------------------------
        ConnectivityManager connectivityManager = 
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        
        if (!isConnected) {
            Toast toast = Toast.makeText(this, getString(R.string.cant_call_without_data),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        //------------------------------------------------------------------------------------------
        
        // if we haven't established a connection with our service yet, then we set
        // toNumber in such a way that it will indicate the call that we are TRYING to make should be
        // done once we do establish a connection.
        // otherwise, we make the call right away through our service.
        // note here that onCogiServiceConnected NULLS the toNumber, so that it signals
        // to us NOT to make a call (so we don't have to check if toNumber == <whatever user called>)
        if (cogiServiceProxy.isConnected()) {
            // Calls the two-argument overload below, which validates the number and starts the
            // call task.
            this.startCall(fromNumber, number);
            // Clears any number parked earlier, so a later connect callback does not call it
            // again.
            this.toNumber = null;
        } else {
            // Example: tapping call on 5551230000 before binding completes stores it here, and
            // onCogiServiceConnected dials it once and clears it.
            this.toNumber = number;
        }
    }
    
    public void findAndCallContact() {
      Intent intent = new Intent(Intent.ACTION_PICK);
      // Restricting the picker to phone entries returns a URI for a single phone row, which
      // onActivityResult reads under REQUEST_CODE_PICK_CONTACT.
      intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
      startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
    }

    public void changeFromNumber() {
        // Both dialog buttons open FromNumberActivity. The negative button also turns the help
        // off, so later calls take the else branch straight away.
        if (CallPreferences.CallUsingHelp.shouldShow(this)) {
            CogiAlertDialog dialog = new CogiAlertDialog();

            dialog.setNegativeButton(
                    getString(R.string.dont_show_again),
                    (d, which) -> {
                        CallPreferences.CallUsingHelp.setShouldShow(this, false);
                        d.dismiss();
                        startActivityForResult(new Intent(this, FromNumberActivity.class),
                                REQUEST_CODE_FROM_NUMBER);
                    }, DialogInterface.BUTTON_NEGATIVE);

            dialog.setPositiveButton(getString(R.string.cont), (d, which) -> {
                d.dismiss();
                startActivityForResult(new Intent(this, FromNumberActivity.class),
                        REQUEST_CODE_FROM_NUMBER);
            });

            dialog.setTitle(getString(R.string.call_using_help_title));
            dialog.setMessage(getString(R.string.call_using_help_message));
            dialog.setCloseable(true);
            dialog.show(getSupportFragmentManager(), "callusingdialog");
        } else {
            startActivityForResult(new Intent(this, FromNumberActivity.class),
                    REQUEST_CODE_FROM_NUMBER);
        }
    }

    public void onClickHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.setAction("actionShowhelpDialerActivity");
        startActivity(intent);
        // Replaces the default transition with a fade for this launch; it must follow
        // startActivity to apply.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FROM_NUMBER:
                // fromNumber changes only when the picker returns OK with the extra. Cancelling
                // keeps the previous number.
                if (resultCode == Activity.RESULT_OK
                        && data.hasExtra("com.cogi.fromnumberpicker.fromnumber")) {
                    fromNumber = data.getStringExtra(
                            "com.cogi.fromnumberpicker.fromnumber");
                }
                break;
            case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri contactUri = data.getData();

                    // A null projection returns every column of the picked row, and only the first
                    // row is read.
                    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                    if(cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int numberIndex = cursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                                String number = cursor.getString(numberIndex);

                                if (Log.isLoggable("ActivityStarter", android.util.Log.DEBUG)) {
                                    Log.d("ActivityStarter", "User searched for and chose "
                                            + "number: " + number);
                                }
                                // Only USA-format numbers are formatted and dialed. Other numbers
                                // show a toast and are not called.
                                if (InternationalCallsAssistant.isNumberUsaFormat(number)) {
                                    String corrected = InternationalCallsAssistant
                                            .formatPhoneNumber(number, this);
                                    if (corrected != null) {
                                        startCall(corrected);
                                    } else {
                                        Log.w("ActivityStarter", "corrected was null!(Dialer: 251(4/24/14))");
                                    }
                                } else {
                                    Toast toast = Toast.makeText(this,
                                            getString(R.string.nointernationalcallsmessage),
                                            Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } finally {
                            // The cursor is closed in finally even when reading or starting the
                            // call throws.
                            cursor.close();
                        }
                    }
                }
                break;
        }
    }

    public String getFromNumber() {
        return fromNumber;
    }
    
    public boolean isFromNumberLocalDevice() {
        // PhoneNumberUtils.compare loosely matches numbers across formatting, for example "(555)
        // 123-0000" and "5551230000".
        return PhoneNumberUtils.compare(fromNumber, localDeviceNumber);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onCogiServiceConnected() {
        // we check here to see if we pressed 'call' before we could connect to our service.
        // if so, toNumber was set, so we know there's a call to place.
        // note here that we null toNumber to remove the 'flag', so that we can't accidentally call
        // twice!
        String toNumber = this.toNumber;
        // Reads the field once through a local copy, then clears the field after dialing, so each
        // parked number is called at most once.
        if (toNumber != null) {
            // Uses fromNumber as it is at connect time, not when the call was requested.
            this.startCall(fromNumber, toNumber);
            this.toNumber = null;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCogiServiceDisconnected() {
        // Do nothing
    }

    /**
     * Calls the specified phone number from the specified from-number.
     *
     * @param fromNumber the phone number from which you want to make the call
     * @param toNumber the phone number to call
     */
    private void startCall(String fromNumber, String toNumber) {
        if (Log.isLoggable("ActivityStarter", android.util.Log.VERBOSE)) {
            Log.v("ActivityStarter", "startCall(" + fromNumber + ", " + toNumber + ")");
        }
        
        // Check out the user's input. If this is a weird URI or string like
        // android.resource://com.cogi.android/2131165193 we don't want to place the call.
        if ("".equals(toNumber) || PhoneNumberUtils.isGlobalPhoneNumber(toNumber)) {
            try {
                // getCurrentUser may throw RemoteException; that happens before LastDialed is
                // saved, so a failed lookup records nothing.
                User currentUser = cogiServiceProxy.getCurrentUser();

                // The number is saved as last dialed before the call task starts.
                CallPreferences.LastDialed.save(this, toNumber);

                // Hands the user, destination and source to CallStarterTask and starts it with
                // execute.
                new CallStarterTask(this, currentUser, toNumber, fromNumber).execute();
            } catch (RemoteException e) {
                if (Log.isLoggable("ActivityStarter", android.util.Log.ERROR)) {
                    Log.e("ActivityStarter", "Failed to place call with service", e);
                }
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Besides the base state, only the tab index is kept. onRestoreInstanceState reapplies
        // it, and onResume shows it again afterwards.
        outState.putInt("selectedIdx", selectedIdx);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which falls back to the keypad tab.
        selectedIdx = savedInstanceState.getInt("selectedIdx");
        // Applies the restored tab at once; onResume applies it again afterwards.
        showSelectedTab();
    }
}
