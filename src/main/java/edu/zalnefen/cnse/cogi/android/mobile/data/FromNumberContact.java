/*
 * Pairs a contact with one of its phone numbers. getLocal builds the entry for this device's own
 * number by looking that number up in the contacts. On a match, it uses that contact and the
 * stored phone type. With no match, it uses a placeholder contact with id -1 and the local-device
 * label, and the custom type. It returns null when the device number is unknown. The isLocal flag
 * is set only by getLocal.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cogi.mobile.R;

/**
 * Data structure for an Android contact with a registered Cogi from-number
 */
public class FromNumberContact {

    private interface Query {
        /**
         * Column order matters: getLocal reads the contact id at index 0 and the phone type at
         * index 1.
         */
        String[] PROJECTION_PHONE_CONTACT = { ContactsContract.PhoneLookup._ID,
                                              ContactsContract.PhoneLookup.TYPE };
    }

    private final Contact contact;
    private final PhoneNumber phoneNumber;
    private boolean isLocal = false;

    public FromNumberContact(Contact contact, PhoneNumber phoneNumber) {
        this.contact = contact;
        this.phoneNumber = phoneNumber;
    }

    public static FromNumberContact getLocal(Context context) {
        FromNumberContact fnc = null;

        String number = PhoneNumber.getLocalPhoneNumber(context);
        if (number != null) {
            Uri filterUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            Contact contact = null;
            // Defaults to the custom type. A matching contact row replaces it with the stored
            // type.
            PhoneNumber phoneNumber = new PhoneNumber(number, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);


            final ContentResolver contentResolver = context.getContentResolver();
            final Cursor c = contentResolver.query(filterUri, Query.PROJECTION_PHONE_CONTACT, null, null, null);

            try {
                if (c.moveToFirst()) {
                    long id = c.getLong(0);
                    contact = Contact.get(context, id);
                    phoneNumber = new PhoneNumber(number, c.getInt(1));
                }
                else {
                    // Placeholder for a device number that is not in the contacts: id -1 and the
                    // localized local-device string, so it matches no contact row.
                    contact = new Contact(-1, null, null, context.getResources().getString(R.string.local_device));
                }
            }
            finally {
                c.close();
            }

            fnc = new FromNumberContact(contact, phoneNumber);
            // FromNumberGroup.removeContact refuses entries with this flag.
            fnc.isLocal = true;
        }

        return fnc;
    }



    public Contact getContact() {
        return contact;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * True only for objects returned by getLocal.
     */
    public boolean isLocalDevice() {
        return isLocal;
    }

    @Override
    public String toString() {
        return "FromNumberContact [contact=" + contact + ", phoneNumber=" + phoneNumber + "]";
    }

}
