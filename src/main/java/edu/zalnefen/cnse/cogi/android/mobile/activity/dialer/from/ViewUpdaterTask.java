/*
 * Fills one list row's views from a FromNumberContact. Name, number and type text are set on the
 * UI thread in onPreExecute, the contact thumbnail is loaded in doInBackground, and onPostExecute
 * shows it, or a default image when there is none. Each step checks isCancelled, so a cancelled
 * task leaves the row alone.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

class ViewUpdaterTask extends AsyncTask<Void, Void, Void> {
    private final FromNumberContact contact;
    private final Context context;
    private final ViewInfo info;

    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs these in that
     * order.
     */
    private Bitmap thumbnail;

    ViewUpdaterTask(Context ctx, ViewInfo info, FromNumberContact contact) {
        this.context = ctx;
        this.info = info;
        this.contact = contact;
    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            if (contact.getContact() != null) {
                // Local-device entries show a fixed label instead of a contact name.
                if (contact.isLocalDevice()) {
                    info.nameView.setText(R.string.local_device);
                }
                else {
                    info.nameView.setText(contact.getContact().getFullDisplayName(context));
                }
            }
            else {
                info.nameView.setText(context.getResources().getString(R.string.unknown_contact));
            }
            info.numberView.setText(PhoneNumber.formatPhoneNumber(contact.getPhoneNumber().getPhoneNumber()));
            info.numberTypeView.setText(contact.getPhoneNumber().getTypeLabel(context));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Unknown contacts skip the lookup, so thumbnail stays null and the default drawable is
        // shown.
        if (!isCancelled() && (contact.getContact() != null)) {
            thumbnail = contact.getContact().getContactThumbnail(context);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!isCancelled()) {
            if (thumbnail != null) {
                info.thumbnailView.setImageBitmap(thumbnail);
            }
            else {
                info.thumbnailView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact));
            }
        }
    }
}
