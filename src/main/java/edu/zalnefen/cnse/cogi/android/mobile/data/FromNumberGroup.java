/*
 * Manages a contacts group titled "Cogi From-Numbers" for one account, along with custom
 * "Cogi/fromphone" data rows that record which phone number of a contact is registered as a
 * from-number. get finds or creates the group and keeps its row id, which the membership queries
 * and writes use. addContact writes a membership row and a from-phone row for a raw contact in one
 * batch, skipping any that already exist. getContacts reads the members and expands each into one
 * entry per from-phone row. removeContact and removeAll delete rows again.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.telephony.PhoneNumberUtils;

import edu.zalnefen.cnse.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FromNumberGroup {
    public static final String LOG_TAG = "FromNumberGroup";

    public static final String GROUP_TITLE = "Cogi From-Numbers";
    public static final String MIMETYPE_FROM_PHONE = "Cogi/fromphone";
    /**
     * From-phone rows store the number and its type in the generic DATA6 and DATA7 data columns,
     * named here through GroupMembership.
     */
    public static final String COL_FROM_PHONE = ContactsContract.CommonDataKinds.GroupMembership.DATA6;
    public static final String COL_FROM_PHONE_TYPE = ContactsContract.CommonDataKinds.GroupMembership.DATA7;

    /**
     * Row id of the group in the contacts provider. It is set only by get or create and is bound
     * as GROUP_ROW_ID in the membership selections.
     */
    private long id;

    private interface Query {

        String[] PROJECTION = {

                ContactsContract.Groups._ID,

        };


        /**
         * Group lookup by title, account type and account name. get binds its arguments in exactly
         * that order.
         */
        String SELECTION_BY_TITLE =

                ContactsContract.Groups.TITLE

                        + "=? AND " +

                        ContactsContract.Groups.ACCOUNT_TYPE

                        + "=? AND " +

                        ContactsContract.Groups.ACCOUNT_NAME

                        + "=?";

        String SELECTION_BY_MIMETYPE =

                ContactsContract.Data.MIMETYPE

                        + "=?";

        String SELECTION_BY_GROUP =

                ContactsContract.Data.MIMETYPE

                        + "=? AND " +

                        GroupMembership.GROUP_ROW_ID

                        + "=?";

        /**
         * Matches one from-phone row by raw contact and normalized number. isContactPhoneInGroup
         * uses it to avoid inserting duplicates.
         */
        String SELECTION_CONTACT_PHONE =

                ContactsContract.Data.MIMETYPE

                        + "=? AND " +

                        GroupMembership.RAW_CONTACT_ID

                        + "=? AND " +

                        COL_FROM_PHONE

                        + "=?";

        String SELECTION_IN_GROUP =

                ContactsContract.Data.MIMETYPE

                        + "=? AND " +

                        GroupMembership.GROUP_ROW_ID

                        + "=? AND " +

                        GroupMembership.RAW_CONTACT_ID

                        + "=?";


        /**
         * Filters on the aggregate CONTACT_ID rather than the raw id, so removeContact deletes the
         * membership rows of every raw contact in the aggregate.
         */
        String SELECTION_GROUP_MEMBER =

                ContactsContract.Data.MIMETYPE

                        + "=? AND " +

                        GroupMembership.GROUP_ROW_ID

                        + "=? AND " +

                        GroupMembership.CONTACT_ID

                        + "=?";

        /**
         * All from-phone rows of an aggregate contact, whatever raw contact they were written
         * under.
         */
        String SELECTION_FROM_PHONE =

                ContactsContract.Data.MIMETYPE

                        + "=? AND " +

                        GroupMembership.CONTACT_ID

                        + "=?";



        String[] PROJECTION_RAW_ID =

                {GroupMembership.RAW_CONTACT_ID};

        String[] PROJECTION_CONTACT_ID =

                {GroupMembership.CONTACT_ID};

        /**
         * addContact reads these by index: raw contact id at 0, then DATA1 and DATA2, which for
         * phone rows hold the number and its type.
         */
        String[] PROJECTION_PHONE_CONTACT = {ContactsContract.Data.RAW_CONTACT_ID,
                                             ContactsContract.Data.DATA1,
                                             ContactsContract.Data.DATA2};

        /**
         * Used by removeAll to delete every from-phone row, with no filter on group or contact.
         */
        String[] SELECTION_ARGS_CALL_FROM_MIMETYPE = {
                MIMETYPE_FROM_PHONE,

        };


        String[] PROJECTION_FROM_PHONE = {

                COL_FROM_PHONE,
                COL_FROM_PHONE_TYPE
        };
    }

    /**
     * Returns the account's group, creating it when the title lookup finds no row. If several rows
     * match, the first one is used. The result is null only when create fails.
     */
    public static FromNumberGroup get(Context context, Account account) {

        FromNumberGroup group = null;

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI, Query.PROJECTION, Query.SELECTION_BY_TITLE,

                new String[]{GROUP_TITLE, account.type, account.name},

                null);

        try {

            if (c.moveToFirst()) {

                group = new FromNumberGroup();
                group.id = c.getLong(c.getColumnIndex(ContactsContract.Groups._ID));

            } else {
                group = create(cr, account);
            }

        } finally {

            if (c != null) {

                c.close();
            }

        }

        return group;
    }

    /**
     * Inserts a group row with the account and title, then takes the id from the returned URI. A
     * parsed id of -1 is treated as a failed insert and yields null.
     */
    private static FromNumberGroup create(ContentResolver resolver, Account account) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
        values.put(ContactsContract.Groups.TITLE, GROUP_TITLE);

        Uri uri = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);

        FromNumberGroup group = new FromNumberGroup();
        group.id = ContentUris.parseId(uri);

        if (group.id == -1) {
            group = null;
        }

        return group;
    }

    /**
     * Reads the contact ids of the group's membership rows, loads each contact once, and then
     * queries its from-phone rows. Each from-phone row becomes one entry. For example, a member
     * with two registered numbers gives two entries, while a member with none gives no entry and
     * only a debug log line. Results keep the order of the membership cursor.
     */
    public List<FromNumberContact> getContacts(Context context) {

        List<FromNumberContact> contacts = new LinkedList<FromNumberContact>();
        // Linked raw contacts give one membership row each for the same aggregate; each
        // aggregate is read once.
        Set<Long> seenContactIds = new HashSet<Long>();

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, Query.PROJECTION_CONTACT_ID,

                Query.SELECTION_BY_GROUP,

                new String[] {

                GroupMembership.CONTENT_ITEM_TYPE,

                        Long.toString(id)

                }, null

        );

        try {
            while (c.moveToNext()) {
                // Set.add returns false for an id already seen, so a second membership row for the
                // same aggregate is skipped.
                if (!seenContactIds.add(c.getLong(0))) {
                    continue;
                }
                Contact contact = Contact.get(context, c.getLong(0));
                if (contact != null) {
                    Cursor pnc = cr.query(ContactsContract.Data.CONTENT_URI,
                                          Query.PROJECTION_FROM_PHONE,
                                          Query.SELECTION_FROM_PHONE,
                                          new String[] {
                                              MIMETYPE_FROM_PHONE,
                                              c.getString(0) // contact_id
                                          },
                                          null);
                    try {

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG) && pnc.getCount() <= 0) {
                            Log.d(LOG_TAG, "No from-phone numbers found for contact, " + contact + ", in " +
                                           this.getClass().getSimpleName() + ".getContacts()");
                        }

                        while (pnc.moveToNext()) {
                            // Index 0 is the number (DATA6) and index 1 is its type (DATA7), as
                            // ordered in PROJECTION_FROM_PHONE.
                            FromNumberContact fnc = new FromNumberContact(contact, new PhoneNumber(pnc.getString(0), pnc.getInt(1)));
                            contacts.add(fnc);
                        }

                    }
                    finally {
                        if (pnc != null) {
                            pnc.close();
                        }
                    }
                }
                else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "No contact found for ID, " + c.getLong(0) + ", in " +
                              this.getClass().getSimpleName() + ".getContacts()");
                    }
                }
            }
        }finally {

            if (c != null) {

                c.close();

            }

        }

        return contacts;
    }

    /**
     * Expects phoneContactUri to point at a phone data row holding raw contact id, number and
     * type. It normalizes the number, rejects Cogi numbers, queues up to two inserts, and applies
     * them only if at least one is needed. A failed batch is logged and not rethrown.
     */
    public void addContact(Context context, Uri phoneContactUri) {

        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(phoneContactUri, Query.PROJECTION_PHONE_CONTACT, null, null, null);
        try {
            if (c.moveToFirst()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Adding raw contact: " + c.getString(0) + ", phone number: " + c.getString(1) + ", type: " + c.getString(2) + " to the from-number group.");
                }

                String rawContactId = c.getString(0);
                // Keeps only the dialable part, so "(555) 123-4567" is stored as "5551234567". The
                // duplicate check below compares against this same form.
                String phoneNumber = PhoneNumberUtils.extractNetworkPortion(c.getString(1));

                // Don't let them register a Cogi number as a from-phone!
                if (!Call.isCogiNumber(phoneNumber)) {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                    // Membership is per raw contact. Registering a second number of an existing
                    // member therefore adds only the from-phone row.
                    if (! isContactInGroup(context, rawContactId)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                                                            .withValue(GroupMembership.RAW_CONTACT_ID, rawContactId)
                                                                                            .withValue(GroupMembership.GROUP_ROW_ID, id)
                                                                                            .withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

                        ops.add(builder.build());
                    }
                    else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Contact, " + rawContactId + ", is already in the from-number group " + id);
                        }
                    }

                    // Keyed by raw contact and normalized number, so re-adding the same number
                    // does nothing.
                    if (! isContactPhoneInGroup(context, rawContactId, phoneNumber)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                                                           .withValue(GroupMembership.RAW_CONTACT_ID, rawContactId)  // For joining to the Android contact
                                                                                           .withValue(COL_FROM_PHONE, phoneNumber)                   // Our phone number field
                                                                                           .withValue(COL_FROM_PHONE_TYPE, c.getInt(2))              // The phone number type
                                                                                           .withValue(GroupMembership.MIMETYPE, MIMETYPE_FROM_PHONE);

                        ops.add(builder.build());
                    }
                    else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Contact, " + rawContactId + " already has phone number, " + phoneNumber + ", registered as a from-number.");
                        }
                    }

                    // Both rows already exist, so there is nothing to write.
                    if (ops.size() > 0) {
                        try {
                            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to insert contact: " + rawContactId + ", phone number: " + c.getString(1) + " into from-number group", e);
                        }
                    }
                }
                else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Won't let a cogi number be added as a from-number.");
                    }
                }
            }
            else {
                Log.w(LOG_TAG, "Couldn't find contact at " + phoneContactUri + " to add to from-number group.");
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Refuses null entries, entries without a contact, and the local-device entry, whose
     * placeholder contact is not a group member. Only membership rows are deleted. The from-phone
     * rows stay in place, but getContacts no longer returns them, because it starts from
     * membership rows. Returns true if at least one row was deleted.
     */
    public boolean removeContact(Context context, FromNumberContact contact) {
        if (contact != null && contact.getContact() != null && (! contact.isLocalDevice())) {
            ContentResolver resolver = context.getContentResolver();

            int rowsRemoved = resolver.delete(ContactsContract.Data.CONTENT_URI,
                                              Query.SELECTION_GROUP_MEMBER,
                                              new String[] {GroupMembership.CONTENT_ITEM_TYPE, Long.toString(id), Long.toString(contact.getContact().getId())});

            return rowsRemoved > 0;
        }

        return false;
    }

    /**
     * True when at least one membership row links this raw contact to the group.
     */
    public boolean isContactInGroup(Context context, String rawContactId) {

        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, Query.PROJECTION_RAW_ID, Query.SELECTION_IN_GROUP,

                new String[] {

                GroupMembership.CONTENT_ITEM_TYPE,

                        Long.toString(id),

                        rawContactId

                }, null);

        try {

            return (c.getCount() > 0);
        } finally {

            if (c != null) {
                c.close();
            }

        }

    }

    /**
     * True when this raw contact already has a from-phone row with exactly this normalized number.
     * The number is not checked against the group id.
     */
    public boolean isContactPhoneInGroup(Context context, String rawContactId, String phoneNumber) {

        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, Query.PROJECTION_RAW_ID, Query.SELECTION_CONTACT_PHONE,

                new String[] {MIMETYPE_FROM_PHONE,

                rawContactId,

                phoneNumber

                }, null);

        try {
            return (c.getCount() > 0);

        } finally {

            if (c != null) {

                c.close();

            }

        }

    }

    /**
     * Queues two deletes in one batch: the group's membership rows, then every from-phone row in
     * the provider. The group row itself stays, so id remains valid for later adds.
     */
    public void removeAll(Context context) {

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                                                           .withSelection(Query.SELECTION_BY_GROUP,
                                                                                          new String[] {GroupMembership.CONTENT_ITEM_TYPE, Long.toString(id)});

        ops.add(builder.build());

        builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                          .withSelection(Query.SELECTION_BY_MIMETYPE, Query.SELECTION_ARGS_CALL_FROM_MIMETYPE);

        ops.add(builder.build());

        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to remove all from-number contacts from group " + id, e);
        }

    }

    @Override
    public String toString() {
        return "FromNumberGroup [id=" + id + "]";
    }


}
