/*
 * Wraps one address-book entry: a system contact id plus given, family and display names. It also
 * holds static helpers that read and write the Android contacts provider. The lookups (find,
 * findFromPhoneNumber, getRecentTag, getCogiContact and the field-based get) first collect contact
 * ids from some query. Each id then goes to get(Context, long), which reads the contact's
 * structured-name row and hands it to parse to build the object. The add methods insert a raw
 * contact and its data rows in one applyBatch call, while instance methods derive display strings
 * and read phone numbers, phone labels and thumbnails for the stored id. Objects are immutable and
 * travel between components as Parcelables.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * A contact in the users address book.<br> 
 * A contact consists of a numeric id given to it by the Android system, 
 * a given name, a family name and a display name.
 */
public class Contact implements Parcelable {
    /**
     * Tag used for every log call in this class, including the isLoggable checks that guard the
     * debug and warning messages.
     */
    public static final String LOG_TAG = "CogiContact";
    
    public final static int serialVersionUID = 1;

    /**
     * Rebuilds a Contact by reading the id and then the given, family and display names, the exact
     * order writeToParcel writes them. Changing one order without the other swaps fields silently,
     * since all three names are plain strings.
     */
    public static final Parcelable.Creator<Contact> CREATOR =
        new Parcelable.Creator<Contact>() {
            public Contact createFromParcel(Parcel in) {
                long id = in.readLong();
                String givenName = in.readString();
                String familyName = in.readString();
                String displayName = in.readString();
                return new Contact(id, givenName, familyName, displayName);
            }
            public Contact[] newArray(int size) {
                return new Contact[size];
            }
        };
    
        /**
        * Wrapper for the fields we will query for from a contact
        */
    private interface Query {
        /**
         * Selection shared by get(Context, long) and getContactThumbnail. The first argument is
         * the contact id as a decimal string and the second a data MIME type, so only that
         * contact's rows of one kind come back.
         */
        String CONTACT_BY_ID_WITH_MIME = 
            ContactsContract.Data.CONTACT_ID + "=?" +
            " AND " +
            ContactsContract.Data.MIMETYPE + "=?";
    }
    
    /**
     * The max number of Contacts to return for a call to find.
     */
    private static final int MAX_FIND_CONTACTS = 20; 
    
    /**
     * Aggregate contact id. It alone decides equals and hashCode, so two objects with different
     * names but the same id are equal.
     */
    private final long id;
    /**
     * The three names may be null when built through the constructor or a parcel; parse fills
     * displayName from the other names when it is absent.
     */
    private final String givenName;
    private final String familyName;
    private final String displayName;
    /**
     * Creates a contact with the given parameters.
     * @param id The system ID of the contact
     * @param familyName The family name of the contact
     * @param givenName The give name of the contact
     * @param displayName The display name of the contact
     */
    public Contact(long id, String givenName, String familyName, String displayName) {
        this.id = id;
        this.givenName = givenName;
        this.familyName = familyName;
        this.displayName = displayName;
    }

    /**
     * Gets the Android System ID of this contact.
     * @return
     */
    public long getId() {
        return this.id;
    }

    /**
     * Gets the display name of this contact.  This may be the given name, family name, full name
     * depending on how the user has configured their contacts.
     * @return
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only a long and strings are written, with no file descriptors in the
        // parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must mirror createFromParcel: id, given, family, display.
        dest.writeLong(this.id);
        dest.writeString(this.givenName);
        dest.writeString(this.familyName);
        dest.writeString(this.displayName);
    }

    /**
     * Finds contacts matching the given name.
     * @param context
     * @param userId
     * @param name The contact name to match.
     * @return A list of contacts that match the given name.
     */
    public static List<Contact> find(Context context, String userId, String name) {
        // A null or empty name returns this empty list without touching the provider.
        List<Contact> results = new LinkedList<Contact>();
        if(name != null && name.length() > 0) {
            // The name is URI-encoded and appended to the contacts filter URI, so the provider
            // does the name matching, and spaces or slashes in the name cannot break the path.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try{
                // The limit clause rides on the sort-order argument, so rows come back ordered by
                // id and at most MAX_FIND_CONTACTS (20) of them.
                cursor = resolver.query(uri, null, null, null, ContactsContract.Contacts._ID + " LIMIT " + MAX_FIND_CONTACTS);
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                while(cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    // Each hit is re-read through get(Context, long) to load its names. Ids whose
                    // structured-name row is missing or nameless yield null and are dropped, so
                    // fewer than 20 may be returned.
                    Contact contact = get(context, id);
                    if(contact != null) {
                        results.add(contact);
                    }
                }
            }
            catch(SQLiteException ex) {
                // Contacts added before the exception stay in the returned list, so a failure can
                // give a partial result rather than an empty one.
                Log.w(LOG_TAG, "SQLite Exception occured: ", ex);
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    /**
     * Looks up the contact by family name, given name, display name  and phone number.
     *
     * @param context
     * @param userId
     * @param givenName The given name of the contact
     * @param familyName The family name of the contact
     * @param displayName The display name of the contact
     * @param phoneNumber The phone number associated with the contact
     * @return The contact if found or null otherwise.
     */
    public static Contact get(Context context, String userId, String givenName, String familyName, String displayName,
            String phoneNumber) {
        // Only the contact id column is fetched; the names come from get(Context, long) once a row
        // matches.
        final String[] projection = { ContactsContract.Data.CONTACT_ID };
        Cursor cursor = null;
        String where = "";
        // Each non-null argument appends one "LIKE ?" clause and its value in the same order, so
        // the clause count always equals selectionArgs.size(). For example, displayName null,
        // familyName "Lee" and givenName "Ann" give "<family column> LIKE ? AND <given column>
        // LIKE ?" with args ["Lee", "Ann"]. No wildcards are added, so a value must match the
        // whole column unless the caller includes % or _.
        Vector<String> selectionArgs = new Vector<String>();
        if(displayName != null) {
            where =  ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " LIKE ?";
            selectionArgs.add(displayName);
        }
        if(familyName != null) {
            // The separator is added only when a clause already exists, so the selection never
            // starts with AND.
            if(!where.isEmpty()) {
                where += " AND ";
            }
            where += ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " LIKE ?";
            selectionArgs.add(familyName);
        }
        if(givenName != null) {
            if(!where.isEmpty()) {
                where += " AND ";
            }
            
            where += ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " LIKE ?";
            selectionArgs.add(givenName);
        }
        if(phoneNumber != null) {
            if(!where.isEmpty()) {
                where += " AND ";
            }
            
            where += ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " LIKE ?";
            selectionArgs.add(phoneNumber);
        }
        
        // With every argument null nothing is queried; the method logs a warning and returns null.
        if(selectionArgs.size() > 0) {
            ContentResolver resolver = context.getContentResolver();  
           
            try{
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                        projection, 
                        where,
                        selectionArgs.toArray(new String[0]),
                        null);

                if(cursor.moveToFirst()) {
                    // Only the first matching data row is used, even when several contacts match.
                    // Its id goes through get(Context, long), so a matched contact without a
                    // usable name still yields null.
                    return get(context, cursor.getLong(0));
                }
                else {
                  if(Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.d(LOG_TAG, "Did not find contact for " 
                                                                     + givenName + ", " 
                                                                     + familyName + ", "
                                                                     + displayName + ", "
                                                                     + phoneNumber);
                  }
                }
            }
            catch(SQLiteException ex) {
               Log.w(LOG_TAG, "SQLite Exception occured.  This happens on some devices.", ex);
               //Nothing can be done about it here; this contact is ignored.
            }
            finally{
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        else {
            Log.w(LOG_TAG, "get called with no display, family, given name, nor phone number.");
        }
        return null;
    }
    
    /**
     * Tries to look-up the contact on the device using the provided phoneNumber.  If the contact's phone number is
     * found in the user's contacts a Contact object will be returned containing the information if the contact.  This
     * is an approximation approach to detecting matches.  We may not detect all matches.
     * 
     * @param context
     * @param phoneNumber
     *            The phone number to try to match against the contacts in the users contact list.
     * @return A list of contacts found matching the given phone number, empty if none.
     */
    public static List<Contact> findFromPhoneNumber(Context context, String phoneNumber){
        // A null context returns this empty list without querying.
        List<Contact> contacts = new LinkedList<Contact>();
            
        // The number is URI-encoded and appended to the phone-lookup filter URI, leaving number
        // matching to the provider.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        if(context != null) {
            // Same id ordering and 20-row cap as find, applied through the sort-order argument.
            Cursor cursor = context.getContentResolver().query(uri,
                    null, 
                    null,
                    null,
                    ContactsContract.Contacts._ID + " LIMIT " + MAX_FIND_CONTACTS);
            try {
                int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                while (cursor.moveToNext()) {
                   // Each row's id is read from the _ID column and resolved through get(Context,
                   // long); contacts without any name are skipped.
                   Contact contact = get(context, cursor.getLong(contactIdIndex)); 
                   if(contact != null) {
                       contacts.add(contact);
                   }
                }
            }
            finally {
                cursor.close();
            }
    
        }
    
        return contacts;
    }
    
    /**
     * Returns up to 20 contacts most recently used in tags of type CONTACT, newest first. The
     * selection string carries a complete SELECT sent to CogiContract.RAW_URI. It groups tag rows
     * by objectId, orders the groups by their latest time, and the code then treats each objectId
     * as a contact id. Ids that no longer resolve through get are dropped, and the LinkedList
     * keeps the query's order.
     */
    public static List<Contact> getRecentTag(Context context, String userId) {
        List<Contact> contacts = new LinkedList<Contact>();
            
        final Cursor cursor = context.getContentResolver().query(CogiContract.RAW_URI,
                null, 
                "SELECT DISTINCT objectId FROM tag WHERE type=? GROUP BY objectId ORDER BY MAX(time) DESC LIMIT " + MAX_FIND_CONTACTS,
                new String[]{Tag.Type.CONTACT.toString()},
                null);
        try {
            final int objectIdIndex = cursor.getColumnIndex("objectId");
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(objectIdIndex);
                final Contact contact = get(context, contactId);
                if(contact != null) {
                    contacts.add(contact);
                }
            }
        }
        finally {
            cursor.close();
        }
        return contacts;
    }
    
    /**
     * Loads one contact by aggregate id from its structured-name data row, requesting all columns
     * (null projection) so parse finds every name column. Returns null when context is null, when
     * no such row exists, or when the row has no name at all. If a contact has several
     * structured-name rows, only the first is read.
     */
    public static Contact get(Context context, long id) {
        Contact contact = null;
        if(context != null) {
            final ContentResolver resolver = context.getContentResolver();
    
            String[] args = {Long.toString(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            final Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    null, 
                    Query.CONTACT_BY_ID_WITH_MIME,
                    args,
                    null);
    
            try {
                if(cursor.moveToFirst()) {
                    contact = parse(cursor);
                }
                else {
                    // Reached when the id has no structured-name row, for example after the
                    // contact was deleted or when it holds no name data.
                    Log.w(LOG_TAG, "couldn't find contact with id: " + id);
                }
            }
            finally {
                cursor.close();
            }
        }
        else {
            Log.w(LOG_TAG, "Context is null in Contact.get");
        }
        return contact;
    }
    
    /**
     * Builds a Contact from the row the cursor already points at; it neither moves nor closes the
     * cursor. The cursor must contain CONTACT_ID and the three structured-name columns. The
     * display name falls back to the given name, then to the family name, and the row is rejected
     * with null when all three are null. Example: display null, given "Ann" and family "Lee" give
     * a Contact whose display name is "Ann".
     */
    static Contact parse(Cursor cursor) {
       Contact result = null;
        final int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        final int giveNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        final int familyNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
       
        final int displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        final long id = cursor.getLong(contactIdIndex);
        final String displayName = cursor.getString(displayNameIndex);
        final String givenName = cursor.getString(giveNameIndex);
        final String familyName = cursor.getString(familyNameIndex);
        
        // Only null counts as missing here. An empty string is accepted as a display name, unlike
        // in hasKnownName and the display-name builders, which treat empty as missing.
        if(displayName != null) {
            result = new Contact(id, givenName, familyName, displayName);
        }
        else if(givenName != null) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Couldn't find display name for contact " + id + ".  familyName: "+ familyName);
            }
            
            result = new Contact(id, givenName, familyName, givenName);
        }
        else if(familyName != null) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Couldn't find given or display name for contact " + id);
            }
            result = new Contact(id, givenName, familyName, familyName);
        }
        else {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Couldn't find given, family or display name for contact " + id);
            }
            result = null;
        }
        return result;
    }
    
    /**
     * Walks every remaining row with moveToNext, so a fresh cursor, positioned before the first
     * row, yields all rows; rows that parse rejects are skipped. The caller keeps ownership of the
     * cursor and must close it.
     */
    static List<Contact> parseMultiple(Cursor cursor) {
        List<Contact> contacts = new LinkedList<Contact>();
        
        while (cursor.moveToNext()) {
            Contact contact = parse(cursor);
            if(contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }
    
    /**
     * Tries to find the Cogi contact that gets added to contacts upon log in.
     * @return The contact associated with cogi, null if the contact doesn't exist.
     */
    public static Contact getCogiContact(Context context) {
        // Finds the contact whose display name equals the cogi_contact_name string resource
        // exactly. If several match, only the first is used, and a query that throws
        // SQLiteException returns null.
        Contact contact = null;
        ContentResolver resolver = context.getContentResolver();        
        Cursor nameCur = null;
        try{
            nameCur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, 
                    ContactsContract.Contacts.DISPLAY_NAME + "=?", 
                    new String[]{context.getResources().getString(R.string.cogi_contact_name)},
                    null);
            
            if(nameCur.moveToFirst()) {
                int contactIdIndex = nameCur.getColumnIndex(ContactsContract.Contacts._ID);
               
                // The id is re-read through get(Context, long), so the result carries names from
                // the structured-name row rather than the contacts table.
                contact = get(context, nameCur.getLong(contactIdIndex));
            }
        }
        catch(SQLiteException ex) {
            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "SQLite Exception getting CogiContact.  Will just return null.", ex);
            }
        }
        finally {
            if(nameCur != null) {
                nameCur.close();
            }
        }
        return contact;
    }
    
    /**
     * Inserts the contact that getCogiContact looks for, under the given account, as one batch: a
     * raw contact, its name row, three phone rows and a photo row. The stored display name is the
     * same cogi_contact_name resource that getCogiContact matches on, so changing one without the
     * other breaks the lookup. Nothing checks whether the contact already exists, and every
     * failure is only logged, so callers get no signal either way.
     */
    public static void addCogiContact(Context context, Account account) {
     
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();
     
        // This insert must stay at index 0. Every later operation takes its RAW_CONTACT_ID through
        // withValueBackReference(..., 0), which reads the id produced by the first operation's
        // result, so reordering the list would attach the data rows to the wrong id or fail the
        // batch.
        ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .build());
     
        //Add the name for this contact.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
                            context.getResources().getString(R.string.cogi_contact_name))
                    .build());

        // Each of the three phone rows is stored with TYPE_CUSTOM and no label column.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER, "5555550100")
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE, 
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .build());
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER, "5555550101")
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE, 
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .build());
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER, "5555550102")
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE, 
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .build());
        // The logo drawable is decoded to a bitmap and encoded as PNG bytes for the Photo row. PNG
        // is lossless, so the quality argument 75 does not change the output.
        final Bitmap contactPhoto = BitmapFactory.decodeResource(
                context.getResources(), 
                R.drawable.cogi_logo_bug_orange);
        ByteArrayOutputStream contactPhotoStream = new ByteArrayOutputStream();
        contactPhoto.compress(Bitmap.CompressFormat.PNG, 75, contactPhotoStream);
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Photo.PHOTO, 
                            contactPhotoStream.toByteArray())
                    .build());
        try {
            contactPhotoStream.flush();
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Couldn't flush Cogi contact image stream.", e);
        }
    
        try{
            // The operations run in list order within one call; any exception is caught here and
            // only logged.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch(Exception ex) {
            Log.w(LOG_TAG, "Error occurred inserting Cogi contact.", ex); 
        } 
    }
    
    /**
     * Creates a contact that holds only a phone number. The display and given name both take
     * phoneNumber.getNewContactDisplayName(context), the family name is stored as an empty string,
     * and the phone row keeps the number's own type. Uses the same index-0 back-reference layout
     * as addCogiContact, and failures are only logged.
     */
    public static void addPhoneNumberOnlyContact(Context context, Account account, PhoneNumber phoneNumber) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();
     
        ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .build());
     
        //Add the name for this contact.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
                            phoneNumber.getNewContactDisplayName(context))
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            phoneNumber.getNewContactDisplayName(context))
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            "")
                    .build());

        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber.getPhoneNumber())
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE, 
                            phoneNumber.getType())
                    .build());
    
        try{
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch(Exception ex) {
            Log.w(LOG_TAG, "Error occurred inserting phone number contact.", ex); 
        } 
    }
    
    /**
     * Inserts a raw contact with a name row and, when phoneNumber is non-null, a TYPE_CUSTOM phone
     * row, then returns a Contact for it. Null names are passed to the provider as given. Returns
     * null when the batch throws or the new row cannot be read back.
     */
    public static Contact addContact(Context context, Account account, String givenName, String familyName, String displayName,
            String phoneNumber) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();
     
        ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .build());
     
        //Add the name for this contact.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE, 
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            displayName)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            givenName)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            familyName)
                    .build());

        if(phoneNumber != null) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
                                0)
                        .withValue(ContactsContract.Data.MIMETYPE, 
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE, 
                                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                        .build());

        }
        
    
        try{
            //We need to return the contact id.  To retrieve this we query it using the contact uri
            //we get in the result.
            final ContentResolver cr = context.getContentResolver();
            final ContentProviderResult[] result = cr.applyBatch(ContactsContract.AUTHORITY, ops);
            // result[0] belongs to the raw-contact insert at index 0, so its URI points at the new
            // raw contact. Reading that row's CONTACT_ID gives the aggregate contact id, which get
            // and getPhoneNumbers query by, rather than the raw contact id.
            final Cursor cursor = cr.query(result[0].uri, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
            try {
                if(cursor.moveToFirst()) {
                    long conatctId = cursor.getLong(0);
                    // The returned object reuses the caller's names instead of re-reading them.
                    // Its display name may therefore be null here, where parse would have filled
                    // it from the other names.
                    return new Contact(conatctId, givenName, familyName, displayName);
                }
                else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Couldn't find created contact.");
                }
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        catch(Exception ex) {
            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error occurred inserting contact.", ex);
            }
        }
        return null;
    }
    
    public String getTagDisplayText() {
        return "@" + getDisplayName().replaceAll("\\s", "");
    }
   
    
    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Looks up the number through the phone-lookup filter URI, restricted to rows whose _ID equals
     * this contact's id. The TYPE integer of the first row becomes the platform's localized type
     * label, with an empty custom label. Returns an empty string when the cursor is null or the
     * number is not found for this contact.
     */
    public String getPhoneTypeLabel(Context context, String phoneNumber) {
        String label = "";
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
                Uri.encode(phoneNumber)), new String[]{ContactsContract.PhoneLookup.TYPE},
                ContactsContract.Contacts._ID + "=?",
                new String[] {Long.toString(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                        cursor.getInt(0), 
                        "").toString();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return label;
    }
    
    /**
     * True when at least one of the three names is non-null and non-empty; for example, a contact
     * with only the family name "Lee" counts as named.
     */
    public boolean hasKnownName() {
       return (givenName != null &&  !givenName.isEmpty()) 
                || (familyName != null && !familyName.isEmpty())
               || (displayName != null && !displayName.isEmpty());
    }
    
    /**
     * Prefers the given name plus the family initial, uppercased with a trailing dot, then the
     * family name alone, then the display name, then the unknown_contact string. Example: given
     * "Ann" and family "lee" give "Ann L."; given "" and family "Lee" give "Lee". Null and empty
     * strings are treated alike at each step.
     */
    public String getShortDisplayName(Context context) {
        StringBuilder form = new StringBuilder();
        if(givenName != null && !givenName.isEmpty()) {
            form.append(givenName);
            if(familyName != null && !familyName.isEmpty()) {
                form.append(" ");
                // The family name is non-empty here, so substring(0, 1) always has exactly one
                // character.
                form.append(familyName.substring(0, 1).toUpperCase());
                form.append(".");
            }
        }
        else if(familyName != null && !familyName.isEmpty()) {
            form.append(familyName);
        }
        else if(displayName != null && !displayName.isEmpty()) {
            form.append(displayName);
        }
        else {
            form.append(context.getString(R.string.unknown_contact));
        }
        
        return form.toString();
    }
    
    /**
     * Unlike getShortDisplayName, the display name wins first. Without it, the given and family
     * names are joined with a space ("Ann" and "Lee" give "Ann Lee"), then the family name stands
     * alone, then the unknown_contact string is used.
     */
    public String getFullDisplayName(Context context) {
        StringBuilder form = new StringBuilder();
        if(!TextUtils.isEmpty(displayName)) {
            form.append(displayName);
        }
        else if(!TextUtils.isEmpty(givenName)) {
            form.append(givenName);
            if(!TextUtils.isEmpty(familyName)) {
                form.append(" ");
                form.append(familyName);
            }
        }
        else if(!TextUtils.isEmpty(familyName)) {
            form.append(familyName);
        }
        else {
            form.append(context.getString(R.string.unknown_contact));
        }
        
        return form.toString();
    }
    
    /**
     * Reads every phone data row whose CONTACT_ID equals this contact's id and wraps each number
     * and its TYPE integer in a PhoneNumber, in provider order. A null context returns an empty
     * list.
     */
    public List<PhoneNumber> getPhoneNumbers(Context context) {
        List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
        if (context != null) {
            Cursor phoneCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { Long.toString(getId()) }, null);
            try {
                while (phoneCursor.moveToNext()) {
                    // Column indexes are looked up again on each row; they stay the same across
                    // the rows of one cursor.
                    phoneNumbers.add(new PhoneNumber(
                            phoneCursor.getString(phoneCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
                            phoneCursor.getInt(phoneCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
                }
            } finally {
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
            }

        }
        return phoneNumbers;
    }
    
    /**
     * Column list used by getContactThumbnail: a thumbnail URI column on API 11 and later, a photo
     * id column before that. The static block sets it once at class load, matching the same
     * version check inside getContactThumbnail, so each branch reads column 0 as the type it
     * expects.
     */
    @SuppressLint("InlinedApi")
    private static String[] CONTACT_PHOTO_PROJECTION = null;
    static {
         if(android.os.Build.VERSION.SDK_INT >= 11) { 
             CONTACT_PHOTO_PROJECTION = new String[]
               {ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI};
         }
         else {
             CONTACT_PHOTO_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO_ID};
         }
     }
    
    /**
     * Returns the contact's thumbnail bitmap or null. Both branches read column 0 of this
     * contact's structured-name data row through the shared selection. On API 11 and later that
     * value is a content URI loaded through MediaStore; earlier it is a photo data-row id whose
     * PHOTO blob is decoded. A missing row, missing value or failed load leaves the result null.
     */
    public Bitmap getContactThumbnail(final Context context) {
        Bitmap photo = null;
        ContentResolver contentResolver = context.getContentResolver();  

        if(android.os.Build.VERSION.SDK_INT >= 11) {
            String[] args = {Long.toString(id), 
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            Cursor contactCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                CONTACT_PHOTO_PROJECTION, 
                Query.CONTACT_BY_ID_WITH_MIME, 
                args,
                null);
            try {
                if (contactCursor.moveToFirst()) {
                   // Get the photo URI value
                   if (contactCursor.getString(0) != null) {
                      try {
                          photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), 
                               Uri.parse(contactCursor.getString(0)));
                      }
                      catch(Exception ex) { 
                          if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                              Log.d(LOG_TAG, "Couldn't find contact image, " + contactCursor.getString(0) + ", for contact " + id + ", " + getDisplayName());
                          }
                      }
                   }
                   else {
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                       Log.d(LOG_TAG, "Contact, " + id + ", doesn't have a thumbnail.");
                    }
                   }
                }
            } finally {
                contactCursor.close();
            }
        }
        else {            
            String[] args = {Long.toString(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            Cursor contactCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, 
                CONTACT_PHOTO_PROJECTION, 
                Query.CONTACT_BY_ID_WITH_MIME, 
                args,
                null);

            try{
                if(contactCursor.moveToFirst()) {
                    //Without a thumbnail URI the photo has to be read from its data row.
                    long photoId = contactCursor.getInt(0);

                    // The photo id names a row of the data table, so it is appended to the data
                    // content URI to read that row's PHOTO blob.
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                    Cursor photoCursor = context.getContentResolver().query(photoUri, 
                            new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, 
                            null, null, null);

                    try {
                        if (photoCursor.moveToFirst()) {
                            byte[] data = photoCursor.getBlob(0);
                            if (data != null) {
                                // A null blob leaves photo null, and decodeByteArray also returns
                                // null when the bytes cannot be decoded.
                                photo = BitmapFactory.decodeByteArray(data, 0, data.length);

                            }
                        }
                    } finally {
                        if (photoCursor != null) {
                            photoCursor.close();
                        }
                    }
                }
            }
            finally {
                contactCursor.close();
            }

                
        }
        return photo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, keeping hashCode
        // consistent with equals, which also compares only the id. Example: id 5 gives 31 * 1 + 5
        // = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class comparison means a subclass instance never equals a Contact with the
        // same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Contact other = (Contact) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return "Contact [id=" + id + ", givenName=" + givenName + ", familyName=" + familyName
                + ", displayName=" + displayName + "]";
    }
}
