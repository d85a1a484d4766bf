/*
 * A developer settings screen that lays out headed rows of plain and checkbox preferences through
 * helpers from PreferencesActivity, tagging each row with a Pref ordinal. The click handlers map
 * that int back through Pref.values(), so the tag given at inflation decides which branch runs.
 * onResume reloads every checkbox from the preference stores, and each checkbox click flips the
 * view and saves the new state in the matching store. Plain rows either open a dialog that edits a
 * stored text, number or choice value, or run a one-shot tool on accounts or content, reporting
 * the outcome in a Toast.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PrivacyPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PromotionsPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SocialMediaPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;

import java.util.concurrent.TimeUnit;

/**
 * Checkbox rows keep their views in fields so onResume can re-read stored values into them, while
 * plain rows hold no state and act only when clicked.
 */
public class Preferences1337Activity extends PreferencesActivity {
    /**
     * Each field is assigned once in onCreate and read in onResume, so onCreate must run first or
     * onResume would dereference null.
     */
    private CheckboxPrefView cloudSyncAllowed;
    private CheckboxPrefView facebook;
    private CheckboxPrefView twitter;
    private CheckboxPrefView demoMode;
    private CheckboxPrefView notifyWhenRecording;
    private CheckboxPrefView importPromoSession;
    private CheckboxPrefView agc;
    private CheckboxPrefView sessionStartDialog;
    private CheckboxPrefView callUsing;
    private CheckboxPrefView joinCallDialog;
    private CheckboxPrefView resetSync;
    private CheckboxPrefView regenerateWaveforms;
    private CheckboxPrefView phoneNumberDisclosure;
    private CheckboxPrefView asrAll;
    private CheckboxPrefView realtimeAsr;
    private CheckboxPrefView asrOnlyOnWifi;
    private CheckboxPrefView permissionsFirstCheck;

    /**
     * The ordinal of each constant is the int tag stored on its row and later used to index
     * values(), so an int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
     * Tags are computed at runtime, so reordering constants is consistent as long as every use
     * goes through ordinal().
     */
    private enum Pref {
        INVALIDATE_TOKEN,
        CLOUD_SERVER,
        CLOUD_SYNC_ALLOWED,
        RESET_SYNC,
        REGENERATE_WAVEFORMS,
        LIKE_FB,
        FOLLOW_TWITTER,
        SOCIAL_NOTIFICATION_DISMISSED,
        DEMO_MODE,
        NOTIFY_WHEN_RECORDING,
        IMPORT_PROMO_SESSION,
        LAST_VERSION,
        AGC,
        SESSION_START_DIALOG,
        CALL_USING_DIALOG,
        JOIN_CALL_DIALOG,
        COGI_CALL_DIALOG,
        INCOMING_CALL_DIALOG,
        OUTGOING_CALL_DIALOG,
        DELETE_TRANSCRIPTS,
        RESET_CALL_TOS,
        ASR_ALL,
        ASR_REALTIME,
        ASR_ONLY_ON_WIFI,
        PHONE_NUMBER_DISCLOSURE,
        PERMISSIONS_FIRST_CHECK
    }

    /**
     * Builds the whole list in display order: each inflateHeading call starts a section and the
     * rows that follow appear beneath it. Only checkbox rows are kept in fields; plain rows are
     * reached only through their tag in onClickPref.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar can return null when the theme has no action bar, so the title is
        // set only when one exists.
        final ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle(R.string.dev_title);
        }

        // The same inflater and parent are handed to every helper call, so all rows land in one
        // container in call order.
        final LayoutInflater li = getLayoutInflater();
        final ViewGroup parentView = getParentView();

        inflateHeading(li, parentView, R.string.account_info);
        inflatePref(li, parentView, R.string.pref_state_account_invalidate_token, -1, Pref.INVALIDATE_TOKEN.ordinal());

        inflateHeading(li, parentView, R.string.pref_privacy);
        phoneNumberDisclosure = inflateCheckboxPref(
                li, parentView,
                R.string.pref_phone_number_disclosure, -1,
                Pref.PHONE_NUMBER_DISCLOSURE.ordinal()
        );

        inflateHeading(li, parentView, R.string.pref_sync);
        inflatePref(li, parentView,
                R.string.pref_sync_cloud_server, R.string.pref_sync_cloud_server_summary,
                Pref.CLOUD_SERVER.ordinal()
        );
        cloudSyncAllowed = inflateCheckboxPref(li, parentView, R.string.pref_sync_cloud_allowed, -1, Pref.CLOUD_SYNC_ALLOWED.ordinal());
        resetSync = inflateCheckboxPref(
                li, parentView, R.string.reset_sync_title,
                R.string.reset_sync_descript, Pref.RESET_SYNC.ordinal()
        );
        regenerateWaveforms = inflateCheckboxPref(
                li, parentView, R.string.pref_sync_cloud_regenerate_waveforms,
                R.string.pref_sync_cloud_regenerate_waveforms_descript, Pref.REGENERATE_WAVEFORMS.ordinal()
        );

        inflateHeading(li, parentView, R.string.pref_social_title);
        facebook = inflateCheckboxPref(li, parentView, R.string.pref_facebook_isliked, -1, Pref.LIKE_FB.ordinal
                ());
        twitter = inflateCheckboxPref(li, parentView, R.string.pref_twitter_isfollowed, -1, Pref.FOLLOW_TWITTER
                .ordinal());
        inflatePref(li, parentView, R.string.pref_social_notification_dismissed_version_code,
                R.string.pref_social_notification_dismissed_version_code_summary, Pref.SOCIAL_NOTIFICATION_DISMISSED
                .ordinal());

        inflateHeading(li, parentView, R.string.prefs_demo_title);
        demoMode = inflateCheckboxPref(li, parentView, R.string.pref_demo_mode, -1, Pref.DEMO_MODE.ordinal());
        notifyWhenRecording = inflateCheckboxPref(li, parentView, R.string.pref_demo_audio_buf_notification_title, -1,
                Pref.NOTIFY_WHEN_RECORDING.ordinal());
        importPromoSession =
                inflateCheckboxPref(li, parentView, R.string.pref_import_explorecogi_promotional_session, -1, Pref
                        .IMPORT_PROMO_SESSION
                        .ordinal());
        inflatePref(li, parentView, R.string.pref_state_last_version, R.string.pref_state_last_version_summary, Pref
                .LAST_VERSION.ordinal());
        
        // Placed after the last-version row with no heading of its own, so it is shown at the end
        // of the demo section.
        permissionsFirstCheck =
            inflateCheckboxPref(
        	    li, parentView,
        	    R.string.pref_permissions_first_check, -1, Pref.PERMISSIONS_FIRST_CHECK.ordinal());

        inflateHeading(li, parentView, R.string.prefs_snapshot_settings_title);

        agc = inflateCheckboxPref(li, parentView, R.string.pref_demo_agc, R.string.pref_demo_agc_summary, Pref.AGC
                .ordinal());
        asrAll = inflateCheckboxPref(li, parentView, R.string.asr_all_pref_title, -1, Pref.ASR_ALL.ordinal());
        realtimeAsr = inflateCheckboxPref(li, parentView, R.string.asr_realtime_pref_title, -1, Pref.ASR_REALTIME
                .ordinal());
        asrOnlyOnWifi = inflateCheckboxPref(li, parentView, R.string.asr_only_on_wifi, -1, Pref.ASR_ONLY_ON_WIFI
                .ordinal());

        inflateHeading(li, parentView, R.string.prefs_personalization_title);
        sessionStartDialog = inflateCheckboxPref(li, parentView, R.string.pref_personalization_session_start, -1, Pref
                .SESSION_START_DIALOG.ordinal());
        callUsing = inflateCheckboxPref(li, parentView,
                R.string.call_using_help_pref_title, -1, Pref.CALL_USING_DIALOG.ordinal());

        inflateHeading(li, parentView, R.string.prefs_call_settings_title);
        joinCallDialog = inflateCheckboxPref(li, parentView,
                R.string.unmanaged_call_dialog_pref_title, -1, Pref.JOIN_CALL_DIALOG.ordinal());
        inflatePref(li, parentView, R.string.pref_call_cogi_title,
                R.string.pref_call_cogi_summary, Pref.COGI_CALL_DIALOG.ordinal());
        inflatePref(li, parentView, R.string.pref_call_incoming_title,
                R.string.pref_call_incoming_summary, Pref.INCOMING_CALL_DIALOG.ordinal());
        inflatePref(li, parentView, R.string.pref_call_outgoing_title,
                R.string.pref_call_outgoing_summary, Pref.OUTGOING_CALL_DIALOG.ordinal());

        inflateHeading(li, parentView, R.string.tools);
        inflatePref(li, parentView, R.string.delete_transcriptions, -1, Pref.DELETE_TRANSCRIPTS.ordinal());
        inflatePref(li, parentView, R.string.call_tos_reset, -1, Pref.RESET_CALL_TOS.ordinal());
    }

    /**
     * Runs on every return to the screen, not only after onCreate, so values changed elsewhere
     * while this activity was paused appear on its checkboxes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each line reads one store and pushes the value into the matching view; the stores read
        // here are the same ones onClickCheckboxPref writes, which keeps the view and the stored
        // value in step.
        cloudSyncAllowed.set(SyncPreferences.CloudSyncAllowed.isAllowed(this));
        resetSync.set(SyncPreferences.ResetSync.shouldReset(this));
        regenerateWaveforms.set(SyncPreferences.RegenerateWaveformVectors.shouldRegenerate(this));
        facebook.set(SocialMediaPreferences.Facebook.isFBLiked(this));
        twitter.set(SocialMediaPreferences.Twitter.isTwitterFollowed(this));
        demoMode.set(DemoPreferences.DemoMode.get(this));
        notifyWhenRecording.set(DemoPreferences.BufAudioNotification.get(this));
        importPromoSession.set(PromotionsPreferences.ImportExploreCogiPromotionalSession.get(this));
        agc.set(DemoPreferences.Agc.get(this));
        sessionStartDialog.set(PersonalizationPreferences.Help.StartOfSessionHelp.shouldShow(this));
        callUsing.set(CallPreferences.CallUsingHelp.shouldShow(this));
        joinCallDialog.set(CallPreferences.ShouldShowUnmanagedCallHelpDialog.get(this));
        asrAll.set(HighlightPreferences.AsrAll.get(this));
        realtimeAsr.set(HighlightPreferences.RealTimeASR.get(this));
        asrOnlyOnWifi.set(HighlightPreferences.AsrOnlyOnWifi.get(this));
        phoneNumberDisclosure.set(PrivacyPreferences.PhoneNumberDisclosure.isAccepted(this));
        permissionsFirstCheck.set(ApplicationState.PermissionsFirstCheck.wasChecked(this));
    }

    /**
     * Overrides back without calling super: the result is set to RESULT_OK before finish(), so the
     * caller receives OK whenever the user leaves with back.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Handles plain rows by mapping index back to its Pref; constants with no case here, such as
     * the checkbox ones, fall through and do nothing.
     */
    @Override
    void onClickPref(int index) {
        final Pref p = Pref.values()[index];
        // Shared by the three choice dialogs as the preselected item; it stays 0 when the stored
        // value matches no entry, so the first choice is then checked.
        int setterIndex = 0;
        switch (p) {
            // Starts one background task per account of this type; with no accounts the loop does
            // not run and no Toast is shown.
            case INVALIDATE_TOKEN: {
                final AccountManager am = AccountManager.get(this);
                final Account[] accounts = am.getAccountsByType("com.cogi");
                for (final Account acc : accounts) {
                    new InvalidatorTask(am, acc).execute();
                }
                break;
            }
            // Opens a URI-keyboard text box prefilled with the stored server value; OK saves the
            // text exactly as typed, including an empty string, and Cancel leaves the store
            // untouched.
            case CLOUD_SERVER: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.pref_sync_cloud_server);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                input.setText(SyncPreferences.CloudServer.get(this));
                alert.setView(input);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // AlertDialog dismisses itself after a button click, so this listener only
                        // needs to save.
                        SyncPreferences.CloudServer.set(Preferences1337Activity.this, input.getText().toString());
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
                break;
            }
            // Edits a stored int through a numeric text box, converting it to text to prefill and
            // parsing it back on OK.
            case SOCIAL_NOTIFICATION_DISMISSED: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.pref_social_notification_dismissed_version_code);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(Integer.toString(SocialMediaPreferences.Notification.get(this)));
                alert.setView(input);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Empty input or a number too large for an int (for example 3000000000)
                        // makes Integer.valueOf throw NumberFormatException, which is swallowed,
                        // so the stored value stays as it was.
                        try {
                            SocialMediaPreferences.Notification.set(Preferences1337Activity.this,
                                    Integer.valueOf(input.getText().toString()));
                        } catch (NumberFormatException ignored) {}
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
                break;
            }
            // Same text dialog pattern as the server row, but with a plain text keyboard, and the
            // result goes to ApplicationState.LastAppVersion.save.
            case LAST_VERSION: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.pref_state_last_version);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(ApplicationState.LastAppVersion.get(this));
                alert.setView(input);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saved as typed, without trimming or format checks.
                        ApplicationState.LastAppVersion.save(Preferences1337Activity.this, input.getText
                                ().toString());
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
                break;
            }
            // Single-choice dialog for a stored enum: the entries array supplies the labels and
            // the values array, at the same positions, supplies the enum constant names.
            case COGI_CALL_DIALOG: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.pref_call_cogi_dialog_title);
                // The current value's toString() is compared against the values array to find
                // which item to preselect.
                final CallPreferences.CogiManaged.Value currentValue = CallPreferences.CogiManaged.get(this);
                final String[] values = getResources().getStringArray(R.array.pref_call_return_values);
                // Linear search for the first matching name. For example, with values
                // {"X","Y","Z"} and a current value printing as "Y", setterIndex becomes 1 and the
                // second label starts checked.
                for (int i = 0; i < values.length; i++) {
                    if (currentValue.toString().equals(values[i])) {
                        setterIndex = i;
                        break;
                    }
                }
                // Entries and values arrays must have the same length and order, because the
                // position picked in the label list is used directly as an index into the values
                // array.
                alert.setSingleChoiceItems(R.array.pref_call_return_entries, setterIndex,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-reads the array inside the listener, since the outer local is
                                // not referenced here; Value.valueOf throws
                                // IllegalArgumentException if the string is not an exact constant
                                // name.
                                String[] values = getResources().getStringArray(R.array.pref_call_return_values);
                                CallPreferences.CogiManaged.save(Preferences1337Activity.this,
                                        CallPreferences.CogiManaged.Value.valueOf(values[which]));
                                dialog.dismiss();
                            }
                        });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                break;
            }
            // Same choice-dialog pattern as above, but for the incoming setting, reading and
            // saving CallPreferences.Incoming with the in/out arrays.
            case INCOMING_CALL_DIALOG: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.pref_call_incoming_dialog_title);
                final CallPreferences.Incoming.Value currentValue = CallPreferences.Incoming.get(this);
                final String[] values = getResources().getStringArray(R.array.pref_call_in_out_values);
                for (int i = 0; i < values.length; i++) {
                    if (currentValue.toString().equals(values[i])) {
                        setterIndex = i;
                        break;
                    }
                }
                alert.setSingleChoiceItems(R.array.pref_call_in_out_entries, setterIndex,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] values = getResources().getStringArray(R.array.pref_call_in_out_values);
                                CallPreferences.Incoming.save(Preferences1337Activity.this,
                                        CallPreferences.Incoming.Value.valueOf(values[which]));
                                dialog.dismiss();
                            }
                        });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                break;
            }
            // Mirrors the incoming case with the same in/out arrays, but reads and saves
            // CallPreferences.Outgoing instead.
            case OUTGOING_CALL_DIALOG: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.pref_call_outgoing_dialog_title);
                final CallPreferences.Outgoing.Value currentValue = CallPreferences.Outgoing.get(this);
                final String[] values = getResources().getStringArray(R.array.pref_call_in_out_values);
                for (int i = 0; i < values.length; i++) {
                    if (currentValue.toString().equals(values[i])) {
                        setterIndex = i;
                        break;
                    }
                }
                alert.setSingleChoiceItems(R.array.pref_call_in_out_entries, setterIndex,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] values = getResources().getStringArray(R.array.pref_call_in_out_values);
                                CallPreferences.Outgoing.save(Preferences1337Activity.this,
                                        CallPreferences.Outgoing.Value.valueOf(values[which]));
                                dialog.dismiss();
                            }
                        });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                break;
            }
            // Runs the delete synchronously on the UI thread through the content resolver, then
            // reports the row count the provider returns.
            case DELETE_TRANSCRIPTS:
                // The selection "purpose=?" with the argument "transcription" limits the delete to
                // attachment rows whose purpose column equals that string; other attachments are
                // kept.
                Toast.makeText(this, "Deleted "+getContentResolver().delete(CogiContract.ATTACHMENT.uri, "purpose=?", new String[]{"transcription"})+" transcriptions.", Toast.LENGTH_LONG).show();
                break;
            // Clears the calls terms-acceptance flag on every account of this type, synchronously,
            // through CogiAuthenticator.
            case RESET_CALL_TOS:
                AccountManager am = AccountManager.get(this);
                Account[] accounts = am.getAccountsByType("com.cogi");
                for (Account account : accounts) {
                    CogiAuthenticator.setHasAcceptedCallsToS(account, am, false);
                }
                // The count comes from the array length, so it reads 0 when no accounts exist.
                Toast.makeText(this, "Reset Call ToS for " + accounts.length + " accounts", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Handles checkbox rows: the value returned by toggle() is what gets stored, so the view flips
     * and the store is written in a single step.
     */
    @Override
    void onClickCheckboxPref(CheckboxPrefView pref) {
        // getPref() returns the ordinal tag given to inflateCheckboxPref in onCreate, which
        // selects the store to write.
        final Pref p = Pref.values()[pref.getPref()];
        switch (p) {
            case CLOUD_SYNC_ALLOWED:
                // Each case pairs one Pref with the same store that onResume reads for that view;
                // a new checkbox needs a field, an inflate call, a line in onResume and a case
                // here.
                SyncPreferences.CloudSyncAllowed.setIsAllowed(this, pref.toggle());
                break;
            case RESET_SYNC:
                SyncPreferences.ResetSync.setShouldReset(this, pref.toggle());
                break;
            case REGENERATE_WAVEFORMS:
                SyncPreferences.RegenerateWaveformVectors.setShouldRegenerate(this, pref.toggle());
                break;
            case LIKE_FB:
                SocialMediaPreferences.Facebook.saveFBLiked(this, pref.toggle());
                break;
            case FOLLOW_TWITTER:
                SocialMediaPreferences.Twitter.saveTwitterIsFollowed(this, pref.toggle());
                break;
            case DEMO_MODE:
                DemoPreferences.DemoMode.set(this, pref.toggle());
                break;
            case NOTIFY_WHEN_RECORDING:
                DemoPreferences.BufAudioNotification.set(this, pref.toggle());
                break;
            case IMPORT_PROMO_SESSION:
                PromotionsPreferences.ImportExploreCogiPromotionalSession.save(this, pref.toggle());
                break;
            case AGC:
                DemoPreferences.Agc.set(this, pref.toggle());
                break;
            case SESSION_START_DIALOG:
                PersonalizationPreferences.Help.StartOfSessionHelp.setShouldShow(this, pref.toggle());
                break;
            case CALL_USING_DIALOG:
                CallPreferences.CallUsingHelp.setShouldShow(this, pref.toggle());
                break;
            case JOIN_CALL_DIALOG:
                CallPreferences.ShouldShowUnmanagedCallHelpDialog.set(this, pref.toggle());
                break;
            case ASR_ALL:
                HighlightPreferences.AsrAll.set(this, pref.toggle());
                break;
            case ASR_REALTIME:
                HighlightPreferences.RealTimeASR.set(this, pref.toggle());
                break;
            case ASR_ONLY_ON_WIFI:
                HighlightPreferences.AsrOnlyOnWifi.set(this, pref.toggle());
                break;
            case PHONE_NUMBER_DISCLOSURE:
                PrivacyPreferences.PhoneNumberDisclosure.set(this, pref.toggle());
                break;
            case PERMISSIONS_FIRST_CHECK:
                ApplicationState.PermissionsFirstCheck.set(this, pref.toggle());
                break;
        }
    }

    /**
     * Background job that fetches one account's current auth token and invalidates it, so the
     * blocking getResult call stays off the UI thread.
     */
    private class InvalidatorTask extends AsyncTask<Void, Void, Void> {
        private final Account account;
        private final AccountManager am;

        InvalidatorTask(final AccountManager am, final Account account) {
            this.account = account;
            this.am = am;
        }

        /**
         * Does all the account work off the main thread and returns nothing; failures are not
         * reported back to onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Requests the token through CogiAuthenticatorService, passing null as the third
                // argument.
                final AccountManagerFuture<Bundle> foo = CogiAuthenticatorService.getAuthToken(
                        Preferences1337Activity.this, account, null);

                // Waits at most one second; a timeout or any other failure throws, lands in the
                // empty catch and skips invalidation.
                final Bundle result = foo.getResult(1, TimeUnit.SECONDS);
                // The token is invalidated only when the result bundle actually carries one under
                // KEY_AUTHTOKEN; otherwise the task ends quietly.
                if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    final String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    am.invalidateAuthToken("com.cogi", token);
                }
            } catch (Exception ignored) {}
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and always shows the invalidated message,
         * whether or not a token was found or invalidated.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(Preferences1337Activity.this, "token for " + account.name + " invalidated.",
                    Toast.LENGTH_SHORT).show();
        }
    }

}
