package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;

import java.util.Date;
import java.util.List;

/**
 * Wrapper class that encapsulates a recent outgoing phone call. This form is used
 * to determine who is contacted from Cogi alone (since it may not necessarily be able to be ascertained
 * from the fromNumber and toNumber attributes of a Call), and provide information from the user's
 * own contacts without polling them all for every RecentCall object.
 */
public class RecentCall {
    public static final String LOG_TAG = "RecentCall";

    private String contactName;
    private String phoneNumber;
    private int callType;
    private String number_type;
    private long date;
    private Bitmap contactImage;
    private boolean isCorrected = false, contactImageIsUpdated = false;


    private UpdaterTask updaterTask;

    public void setContactName(String name) {
        this.contactName = name;
    }

    public void setPhoneNumber(String phone_number) {
        this.phoneNumber = phone_number;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setNumberType(String number_type) {
        this.number_type = number_type;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Convenience method to return a formatted, relative date/time string.
     */
    public CharSequence getDate(){
        // The text is relative to the current time, so it is recomputed on every call.
        return DateUtils.getRelativeTimeSpanString(this.date);
    }

    /**
     * Returns the full phone number stored for this instance.
     * @return A string representing the fully resolved phone number.
     */
    public String getPhoneNumber(){
        return this.phoneNumber;
    }

    /**
     * Updates the results view.
     */
    public synchronized void updateView(RecentCallsAdapter.ViewInfo viewInfo,
                                        RecentCallsAdapter adapter,
                                        Context context) {
        // Any earlier task is not cancelled here. RecentCallsAdapter.getView calls cancelUpdate
        // before it rebinds a reused row.
        this.updaterTask = new UpdaterTask(viewInfo, adapter);
        this.updaterTask.execute(context);
    }

    /**
     * Cancel any asynchronous updates that rely on the ViewInfo structure that
     * this RecentCall object holds internally. Typically called when RecentCall is being
     * discarded.
     */
    public synchronized void cancelUpdate() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "cancelUpdate() for " + this.contactName);
        if (this.updaterTask != null)
        {
            // cancel(true) may interrupt a running doInBackground, and a cancelled task never
            // reaches onPostExecute.
            this.updaterTask.cancel(true);
            this.updaterTask = null;
        }
    }


    /**
     * Fill in fields that could not be determined from a call log alone,
     * using the Call recorded at this date and the user's contacts.
     * @param context
     * @return true if a matching Call with a phone number was found.
     */
    public synchronized boolean correct(Context context) {
        // The type is set to outgoing before the lookup, so it stays outgoing even when no
        // matching Call is found.
        this.callType = CallLog.Calls.OUTGOING_TYPE; //If we can correct this object, we'll know it's an outgoing call.

        List<Call> callQueryResults = Call.getCallsByTimeframe(context, this.date);
        boolean foundCall = callQueryResults.size() > 0;
        boolean corrected = false;
        if (foundCall) {
            // Only the first Call in the timeframe is used.
            Call correspondingCall = callQueryResults.get(0);

            //Correct this instance with the data from the call we found!
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Correcting call with toNumber: " + this.phoneNumber);
            // The to-number is preferred, with the from-number as a fallback when the to-number is
            // empty.
            if (!TextUtils.isEmpty(correspondingCall.getToNumber())) {
                this.phoneNumber = correspondingCall.getToNumber();
            } else if (!TextUtils.isEmpty(correspondingCall.getFromNumber())) {
                this.phoneNumber = correspondingCall.getFromNumber();
            } else {
                Log.w(LOG_TAG, "Both from- and to-numbers for call, " + correspondingCall.getId() +  ", are empty.");
            }

            if (!TextUtils.isEmpty(this.phoneNumber)) {
                List<Contact> phoneNumberContacts = Contact.findFromPhoneNumber(context, this.phoneNumber);
                if (phoneNumberContacts.size() > 0) {
                    Contact firstContact = phoneNumberContacts.get(0);
                    this.contactName = firstContact.getFullDisplayName(context);
                    this.number_type = firstContact.getPhoneTypeLabel(context, this.phoneNumber);
                }
                // This counts as corrected whenever a number exists, even if no contact matches.
                // In that case the name and type keep the values from the setters.
                corrected = true;
            } else {
                Log.w(LOG_TAG, "Phone number is empty.");
            }
        } else { //Otherwise, this is a cogi call, or deleted contact
            // With no matching Call, the name and type are blanked and false is returned, which
            // makes onPostExecute remove this entry from the adapter.
            this.contactName = "";
            this.number_type = "";
        }

        // The object is marked corrected whatever the outcome, so the lookup runs at most once per
        // object.
        this.isCorrected = true;
        return corrected;
    }

    /**
     * Asynchronous task that updates the view object these results are displayed in.
     */
    public class UpdaterTask extends AsyncTask<Context, Void, Boolean> {
        private final RecentCallsAdapter.ViewInfo viewInfo;
        private final RecentCallsAdapter adapter;
        private Context context;

        public UpdaterTask(RecentCallsAdapter.ViewInfo viewInfo, RecentCallsAdapter adapter) {
            this.viewInfo = viewInfo;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before the background work, so a reused row at once shows this
            // call's current data instead of the previous item's.
            if (!isCancelled()) {
                this.updateView();
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "onPreExecute(), cancelled for " + RecentCall.this.contactName);
            }
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            this.context = contexts[0];

            // The default is true, so a cancelled or already-corrected entry is never removed by
            // onPostExecute.
            boolean found = true;
            if (!isCancelled()) { //Allow the background task to be cancelled if it's no longer necessary
                if (!isCorrected) {
                    found = correct(this.context);
                }

                // The thumbnail lookup uses the number after correction. The flag is set even when
                // no contact matches, so a missing image is not looked up again.
                if (!RecentCall.this.contactImageIsUpdated) {
                    List<Contact> phoneNumberContacts = Contact.findFromPhoneNumber(this.context, phoneNumber);
                    if (phoneNumberContacts.size() > 0) {
                        Contact firstContact = phoneNumberContacts.get(0);
                        contactImage = firstContact.getContactThumbnail(this.context);
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, "doInBackground for " + RecentCall.this.contactName + ", either no contact or is cancelled.");
                    }
                    RecentCall.this.contactImageIsUpdated = true;
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "doInBackground for " + RecentCall.this.contactName + ", isCancelled");
            }

            return found;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            if (!isCancelled()) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    Log.v(LOG_TAG, "onPostExecute() for " + RecentCall.this.contactName);
                if (found) {
                    this.updateView();
                } else { //this was a cogi call, meaning we aren't interested in displaying it.
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "A recent call at " + new Date(RecentCall.this.date) + " is a cogi number, " +
                            "and wasn't found to be associated with a Call, so it will be removed.");

                    // Removing the item changes the adapter's contents, so the list redraws
                    // without this row.
                    adapter.remove(RecentCall.this);
                }

            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "onPostExecute(), cancelled for " + RecentCall.this.contactName);
            }
        }

        /**
         * Called only from onPreExecute and onPostExecute, so it always runs on the UI thread.
         */
        private void updateView() {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                Log.v(LOG_TAG, "updateView");
            viewInfo.from_name.setText(RecentCall.this.contactName);
            viewInfo.from_number.setText(PhoneNumberUtils.formatNumber(RecentCall.this.phoneNumber));
            switch(RecentCall.this.callType) {
                case CallLog.Calls.OUTGOING_TYPE:
                    viewInfo.called_type.setImageResource(R.drawable.icon_made_call);
                    viewInfo.called_type.setVisibility(View.VISIBLE);
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                    viewInfo.called_type.setImageResource(R.drawable.icon_received_call);
                    viewInfo.called_type.setVisibility(View.VISIBLE);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    viewInfo.called_type.setImageResource(R.drawable.icon_missed_call);
                    viewInfo.called_type.setVisibility(View.VISIBLE);
                    break;
                default:
                    // INVISIBLE keeps the icon's space, so rows line up whatever the call type is.
                    viewInfo.called_type.setVisibility(View.INVISIBLE);
                    break;
            }
            viewInfo.number_type.setText(RecentCall.this.number_type);
            if (contactImage != null) {
                viewInfo.contact_thumbnail.setImageBitmap(contactImage);
            } else {
                // The default image is set explicitly because a reused row may still show another
                // contact's thumbnail.
                viewInfo.contact_thumbnail.setImageResource(R.drawable.default_contact);
            }
            viewInfo.call_date.setText(DateUtils.getRelativeTimeSpanString(RecentCall.this.date));
        }
    }

}
