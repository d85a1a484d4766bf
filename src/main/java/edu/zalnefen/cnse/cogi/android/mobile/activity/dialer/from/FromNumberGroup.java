/*
 * Keeps, for one Android account, a contacts group in the contacts provider that records which
 * contacts and which of their numbers are from-numbers. get looks the group up by title, account
 * type and account name, and calls create when none is found. The instance keeps only the group's
 * row id, and every later query and insert uses it. addContact writes two kinds of Data rows for a
 * raw contact: a group-membership row, and a row of a custom mimetype that holds the number and
 * its type. getContacts reads these back by walking the membership rows and then each member's
 * custom rows, so removeContact only has to delete membership rows. The nested Query interface
 * holds the projections and selections these calls share.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from;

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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.telephony.PhoneNumberUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The from-numbers for a particular Android account.
 */
class FromNumberGroup {
    	/**
    	 * Tag for every log call in this class; debug messages are built only when isLoggable
    	 * allows DEBUG for it.
    	 */
    	public static final String LOG_TAG = "FromNumberGroup";

    /**
     * Mimetype that marks the Data rows holding a from-number, so queries can tell them apart from
     * the other Data rows of the same raw contact.
     */
    private static final String MIMETYPE_FROM_PHONE =
            "Cogi/fromphone";
    private static final String GROUP_TITLE = "Cogi From-Numbers";
	/**
	 * Generic data columns reused inside the custom mimetype rows: the number text goes in one and
	 * the integer Phone type in the other, read back in that order through PROJECTION_FROM_PHONE.
	 */
	private static final String COL_FROM_PHONE = "data6";
    private static final String COL_FROM_PHONE_TYPE = "data7";

    /**
     * Row id of the group in the Groups table, set by get or create and passed as GROUP_ROW_ID in
     * every membership query and insert.
     */
    private long id;

    /**
     * The title, account type and account name together identify the group, so each account gets
     * its own. Returns null only when create's insert yields id -1.
     */
    public static FromNumberGroup get(Context ctx, Account account) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor query = cr.query(Groups.CONTENT_URI, Query.PROJECTION,
                Query.SELECTION_BY_TITLE,
                new String[] { GROUP_TITLE, account.type, account.name }, null);

        try {
            // A null cursor is handled like an empty one and falls through to create; if several
            // groups match, only the first row is used.
            if ((query != null) && query.moveToFirst()) {
                FromNumberGroup group = new FromNumberGroup();
                group.id = query.getLong(query.getColumnIndex(Groups._ID));

                return group;
            }
            else {
                // The cursor stays open until create returns, because the finally block runs after
                // the return value is computed.
                return create(cr, account);
            }
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Inserts a Groups row owned by the account and takes the id from the returned URI, e.g. a URI
     * ending in /42 gives 42.
     */
    private static FromNumberGroup create(ContentResolver cr, Account account) {
        ContentValues values = new ContentValues();
        values.put(Groups.ACCOUNT_NAME, account.name);
        values.put(Groups.ACCOUNT_TYPE, account.type);
        values.put(Groups.TITLE, GROUP_TITLE);

        Uri uri = cr.insert(Groups.CONTENT_URI, values);

        FromNumberGroup group = new FromNumberGroup();
        group.id = ContentUris.parseId(uri);

        // parseId returns -1 when the URI's last segment is not a number, and that case is
        // reported as null.
        return group.id == -1L ? null : group;
    }

    /**
     * Gets a list of all the numbers in the from-number group.
     *
     * @param ctx
     *            The activity.
     */
    List<FromNumberContact> getContacts(Context ctx) {
        // Order follows the membership cursor, then each contact's phone rows; a contact with
        // three from-number rows adds three entries.
        List<FromNumberContact> result = new LinkedList<FromNumberContact>();
        // Linked raw contacts give one membership row each for the same aggregate; each
        // aggregate is read once.
        Set<Long> seenContactIds = new HashSet<Long>();

        ContentResolver cr = ctx.getContentResolver();
        Cursor memberCursor = cr.query(Data.CONTENT_URI,
                Query.PROJECTION_CONTACT_ID, Query.SELECTION_BY_GROUP,
                new String[] { GroupMembership.CONTENT_ITEM_TYPE,
                        Long.toString(id) }, null);

        try {
            while ((memberCursor != null) && memberCursor.moveToNext()) {
                // Set.add returns false for an id already seen, e.g. raw contacts 7 and 9 joined
                // into contact 12 give two rows with id 12, and the second is skipped so its
                // numbers are not listed twice.
                if (!seenContactIds.add(memberCursor.getLong(0))) {
                    continue;
                }
                Contact contact = Contact.get(ctx, memberCursor.getLong(0));
                // Members whose Contact cannot be loaded are skipped, with only a debug log.
                if (contact == null) {
                	if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                		Log.d(LOG_TAG, "No contact found for ID, " + memberCursor.getLong(0) + ", in " + this.getClass().getSimpleName() + ".getContacts()");
                	}
                }
                else {
                    // The custom rows are selected by aggregate contact id, so numbers stored
                    // under any raw contact of the aggregate are returned.
                    Cursor phoneCursor = cr.query(Data.CONTENT_URI,
                            Query.PROJECTION_FROM_PHONE, Query.SELECTION_FROM_PHONE,
                            new String[] {
                                    MIMETYPE_FROM_PHONE,
                                    memberCursor.getString(0) }, null);
                    try {
                    	// getCount is used only to log members that have no stored numbers.
                    	if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) && phoneCursor != null && phoneCursor.getCount() <= 0) {
                    		Log.d(LOG_TAG, "No from-phone numbers found for contact, " + contact + ", in " + this.getClass().getSimpleName() + ".getContacts()");
                    	}
                        while ((phoneCursor != null) && phoneCursor.moveToNext()) {
                            // Column 0 is the number and column 1 its type, matching
                            // PROJECTION_FROM_PHONE.
                            result.add(new FromNumberContact(contact,
                                    new PhoneNumber(phoneCursor.getString(0), 
            			               phoneCursor.getInt(1))));
                        }
                    }
                    finally {
                        if (phoneCursor != null) {
                            phoneCursor.close();
                        }
                    }
                }
            }
        }
        finally {
            if (memberCursor != null) {
                memberCursor.close();
            }
        }

        return result;
    }

    /**
     * Adds a phone number from a contact to the group, unless the contact or
     * the number is already registered there.
     *
     * @param ctx
     *            The activity.
     * @param uri
     *            The phone URI of the contact.
     */
    void addContact(Context ctx, Uri uri) {
        ContentResolver cr = ctx.getContentResolver();
        // The URI is expected to point at a phone Data row; the projection gives raw contact id,
        // number and type at indexes 0, 1 and 2.
        Cursor query = cr.query(uri, Query.PROJECTION_PHONE_CONTACT, null,
                null, null);
        try {
            if ((query != null) && query.moveToFirst()) {
            	if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            		Log.d(LOG_TAG, "Adding raw contact: " + query.getString(0) +
                    ", phone number: " + query.getString(1) + 
                    ", type: " + query.getString(2) +
                    " to the from-number group.");
            	}
                String rawContactId = query.getString(0);
                // Keeps only the dialable network portion, e.g. "(555) 123-4567" becomes
                // "5551234567"; the same form is stored and later compared by
                // isContactPhoneInGroup.
                String cogiPhone = PhoneNumberUtils.extractNetworkPortion(query.getString(1));
                // Numbers that Call.isCogiNumber accepts are never added.
                if (!Call.isCogiNumber(cogiPhone)) {
                    ArrayList<ContentProviderOperation> operations =
                        new ArrayList<ContentProviderOperation>();

                    // The two checks are independent: a contact already in the group can still get
                    // a new number row, and the reverse also holds; whatever is missing is sent in
                    // one applyBatch call.
                    if (!isContactInGroup(ctx, rawContactId)) {
                        operations.add(ContentProviderOperation.newInsert(
                                Data.CONTENT_URI)
                                .withValue(GroupMembership.RAW_CONTACT_ID,
                                        rawContactId)
                                .withValue(GroupMembership.GROUP_ROW_ID, id)
                                .withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                                .build());
                    } else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    	Log.d(LOG_TAG, "Contact, " + rawContactId +
                    			       ", is already in the from-number group " + id);
                    }

                    if (!isContactPhoneInGroup(ctx, rawContactId, cogiPhone)) {
                        operations.add(ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI)
                             .withValue(GroupMembership.RAW_CONTACT_ID,
                                        rawContactId)
                             .withValue(COL_FROM_PHONE, cogiPhone)
                             .withValue(COL_FROM_PHONE_TYPE, query.getInt(2))
                             .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_FROM_PHONE)
                             .build());
                    } else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    	Log.d(LOG_TAG, "Contact, " + rawContactId + 
                    			       " already has phone number, " + cogiPhone +
                    			       ", registered as a from-number.");
                    }

                    // When both rows already exist the list is empty and the provider is not
                    // called.
                    if (operations.size() > 0) {
	                    try {
	                        cr.applyBatch(
	                                ContactsContract.AUTHORITY, operations);
	                    }
	                    catch (Exception e) {
	                    	Log.w(LOG_TAG, "Failed to insert contact: " +
	                    				   rawContactId +
	                    			       ", phone number: " + query.getString(1) +
	                    			       " into from-number group", e);
	                    }
                    }
                } 
                else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                	Log.d(LOG_TAG, "Won't let a cogi number be added as a from-number." );
                }
            }
            else {
            	Log.w(LOG_TAG, "Couldn't find contact at " + uri + " to add to from-number group.");
            }
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Removes a contact (and thus all its from-numbers) from the from-number group.
     *
     * @param ctx
     *            The activity.
     * @param contact
     *            The contact to remove.
     */
    boolean removeContact(Context ctx, FromNumberContact contact) {
        // Returns false without touching the provider when there is nothing to identify.
        if ((contact == null) || (contact.getContact() == null)) {
            return false;
        }

        // Entries for the local device are never removed.
        if (contact.isLocalDevice()) {
            return false;
        }

        // Deletes the membership rows for this group and the aggregate contact id, and returns
        // true when at least one row went. The custom number rows stay, but getContacts no longer
        // reaches them because it starts from membership.
        return ctx.getContentResolver().delete(Data.CONTENT_URI,
                        Query.SELECTION_GROUP_MEMBER,
                        new String[] {
                                GroupMembership.CONTENT_ITEM_TYPE,
                                Long.toString(id),
                                Long.toString(
                                        contact.getContact().getId()) }) > 0;
    }

    /**
     * True when at least one membership row links this raw contact to this group; a null cursor
     * counts as not a member.
     */
    private boolean isContactInGroup(Context ctx, String rawContactId) {
        ContentResolver cr = ctx.getContentResolver();

        boolean result = false;
        Cursor query = cr.query(Data.CONTENT_URI,
                Query.PROJECTION_RAW_ID, Query.SELECTION_IN_GROUP,
                new String[] { GroupMembership.CONTENT_ITEM_TYPE,
                        Long.toString(id), rawContactId }, null);
        if (query != null) {
            try {
                result = query.getCount() > 0;
            }
            finally {
                if (query != null) {
                    query.close();
                }
            }
        }

        return result;
    }

    /**
     * Matches the stored number string exactly, so the number must be in the network-portion form
     * that addContact writes.
     */
    private boolean isContactPhoneInGroup(Context ctx, String rawContactId,
                                          String contactPhone) {
        ContentResolver cr = ctx.getContentResolver();

        boolean result = false;

        Cursor query = cr.query(Data.CONTENT_URI,
                Query.PROJECTION_RAW_ID, Query.SELECTION_CONTACT_PHONE,
                new String[] { MIMETYPE_FROM_PHONE, rawContactId, contactPhone },
                null);
        if (query != null) {
            try {
                result = query.getCount() > 0;
            }
            finally {
                if (query != null) {
                    query.close();
                }
            }
        }

        return result;
    }

    /**
     * The placeholder order in each selection must match the argument arrays that callers build,
     * e.g. SELECTION_BY_TITLE takes title, then account type, then account name.
     */
    private interface Query {
        public static final String[] PROJECTION = {
            Groups._ID
        };

        public static final String SELECTION_BY_TITLE =
            Groups.TITLE + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " +
            Groups.ACCOUNT_NAME + "=?";

        public static final String[] PROJECTION_RAW_ID = {
            GroupMembership.RAW_CONTACT_ID
        };

        public static final String SELECTION_IN_GROUP =
            ContactsContract.Data.MIMETYPE + "=? AND " +
            GroupMembership.GROUP_ROW_ID + "=? AND " + GroupMembership.RAW_CONTACT_ID +
            "=?";

        /**
         * Aggregate contact id of membership rows, read at index 0 in getContacts.
         */
        public static final String[] PROJECTION_CONTACT_ID = {
            GroupMembership.CONTACT_ID
        };

        public static final String SELECTION_GROUP_MEMBER =
            ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID +
            "=? AND " + GroupMembership.CONTACT_ID + "=?";

        public static final String SELECTION_BY_GROUP =
            ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID +
            "=?";

        public static final String SELECTION_FROM_PHONE =
            ContactsContract.Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?";

        /**
         * Matches on the raw contact id, not the aggregate, because duplicates are checked per raw
         * contact before inserting.
         */
        public static final String SELECTION_CONTACT_PHONE =
            ContactsContract.Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?" +
            " AND " + COL_FROM_PHONE + "=?";

        public static final String[] PROJECTION_PHONE_CONTACT = {
            Phone.RAW_CONTACT_ID, Phone.NUMBER, Phone.TYPE
        };

        public static final String[] PROJECTION_FROM_PHONE = {
            COL_FROM_PHONE, COL_FROM_PHONE_TYPE
        };
    }

    @Override
    public String toString() {
        return "FromNumberGroup [id=" + id + "]";
    }
}
