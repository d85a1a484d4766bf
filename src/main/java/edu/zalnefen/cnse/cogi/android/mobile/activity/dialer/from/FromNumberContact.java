package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

/**
 * Pairs a contact with one of its phone numbers. isLocal is set only by getLocal, marking the
 * local device entry.
 */
class FromNumberContact {

    private final Contact contact;
    private final PhoneNumber phoneNumber;
    private boolean isLocal = false;

    FromNumberContact(final Contact contact, final PhoneNumber phoneNumber) {
        this.contact = contact;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Creates a FromNumberContact for the local device if we're able to determine its phone
     * number. If the number isn't listed as a contact, the FromNumberContact is constructed
     * with a default contact.
     *
     * @param context A context for obtaining resources (like strings), the local phone
     *                number, and querying for contact information.
     * @return a fully-formed FromNumberContact for the local device if we were able to
     * determine its phone number, null otherwise.
     */
    static FromNumberContact getLocal(final Context context) {
        FromNumberContact fromNumberContact = null;
        final String phoneNumberString = PhoneNumber.getLocalPhoneNumber(context);
        if (phoneNumberString != null) {
            final Uri uri =
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
                            .encode(phoneNumberString));
            Contact contact;
            // Type 0 is kept when no contact row matches the local number.
            PhoneNumber phoneNumber = new PhoneNumber(phoneNumberString, 0);
            Cursor cursor = context.getContentResolver().query(uri, Query
                    .PROJECTION_PHONE_CONTACT, null, null, null);
            try {
                if (null != cursor && cursor.moveToFirst()) {
                    // Column indexes follow PROJECTION_PHONE_CONTACT: 0 is _ID and 1 is TYPE.
                    final long contactId = cursor.getLong(0);
                    contact = Contact.get(context, contactId);
                    final int phoneType = cursor.getInt(1);
                    phoneNumber = new PhoneNumber(phoneNumberString, phoneType);
                } else {
                    // Placeholder contact with id -1 and the local-device string, used when the
                    // number is not in the contacts.
                    contact = new Contact(
                            -1L,
                            null,
                            null,
                            context.getResources().getString(R.string.local_device)
                    );
                }
            } finally {
                // The query may return null; otherwise the cursor is closed even if Contact.get
                // throws.
                if (null != cursor) {
                    cursor.close();
                }
            }
            fromNumberContact = new FromNumberContact(contact, phoneNumber);
            fromNumberContact.isLocal = true;
        }
        return fromNumberContact;
    }

    public Contact getContact() {
        return contact;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return true if this FromNumberContact corresponds to calls from the local device, false
     * otherwise.
     */
    boolean isLocalDevice() {
        return isLocal;
    }

    @Override
    public String toString() {
        return "FromNumberContact [contact=" + contact + ", phoneNumber=" + phoneNumber + "]";
    }

    /**
     * The order of these columns matters: getLocal reads them by index.
     */
    private interface Query {
        final String[] PROJECTION_PHONE_CONTACT = {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.TYPE, };
    }

}
