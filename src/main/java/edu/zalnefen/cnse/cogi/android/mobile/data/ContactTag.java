/*
 * Wraps a Contact as a session Tag of type CONTACT and builds such tags from a phone number or a
 * name, creating a contact under the user's account when no match exists. insertBatch persists
 * tags one by one and then marks each affected session as changed. A tag is rebuilt from a
 * database row by parse, which resolves the objectId column to a Contact, or from a Parcel by
 * CREATOR. Both pass an already-built AbstractTag to the private constructor.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import edu.zalnefen.cnse.android.util.Log;

import java.util.HashSet;
import java.util.List;

/**
 * A tag that references a {@link Contact}.
 */
public class ContactTag extends Tag{
    public static final int serialVersionUID = 1;

    private final Contact contact;

    /**
     * Builds a new tag for the session; the contact is held for the tag's lifetime and supplies
     * its object id and display text.
     */
    public ContactTag(final int sessionId, final Contact contact){
        super(Type.CONTACT, sessionId);
        this.contact = contact;
    }

    /**
     * Used by parse and CREATOR to reuse the base tag data already read, forcing the type to
     * CONTACT.
     */
    private ContactTag(final AbstractTag tag, final Contact contact){
        super(tag, Type.CONTACT);
        this.contact = contact;
    }

    @Override
    protected long getObjectId(){ return contact.getId(); }

    /**
     * Inserts a List of ContactTags and then calls markSessionDataChanged on each Session found in
     * ContactTags.
     * @param contactTags The list of ContactTags to insert
     * @return {@code true} if all inserts succeed.
     */
    public static boolean insertBatch(Context context, List<ContactTag> contactTags){
        return insertBatch(context, contactTags, true);
    }

    /**
     * Inserts a List of ContactTags and optionally calls markSessionDataChanged on each Session
     * found in ContactTags.
     * @param contactTags The list of ContactTags to insert
     * @param notifyForSync if {@code true} markSessionDataChanged will be called after all tags are
     *                      inserted.
     * @return {@code true} if all inserts succeed.
     * @see Session#markSessionDataChanged(Context, int)
     */
    public static boolean insertBatch(Context context, List<ContactTag> contactTags,
                                      boolean notifyForSync){
        // A set, so that a session with several tags is marked changed only once.
        final HashSet<Integer> sessionIds = new HashSet<>();
        boolean success = true;
        for(ContactTag tag : contactTags){
            // An insert counts as successful when it returns zero or more.
            boolean tagInsertSuccess = tag.insert(context, false) >= 0;
            if(tagInsertSuccess){
                sessionIds.add(tag.getSessionId());
            }
            // Failures are ANDed in but the loop keeps going, so every tag is attempted; e.g.
            // three tags for sessions 3, 3 and 5 where the third fails insert two tags, mark only
            // session 3 and return false.
            success &= tagInsertSuccess;
        }
        if(notifyForSync){
            for(int sessionId : sessionIds){
                Session.markSessionDataChanged(context, sessionId);
            }
        }
        return success;
    }

    /**
     * Uses the first contact matching the number; otherwise, when the user has an account, adds a
     * phone-only contact and looks it up again. Returns null when there is no user or no account,
     * or when the lookup after adding still finds nothing.
     */
    public static ContactTag fromPhoneNumber(Context context, int sessionId, String number, User user){
        List<Contact> contacts = Contact.findFromPhoneNumber(context, number);
        Contact contact = contacts.size() > 0 ? contacts.get(0) : null;
        final ContactTag tag;
        if(contact != null){
            tag = new ContactTag(sessionId, contact);
        }
        else if (user != null && user.hasAccount()) {
            Contact.addPhoneNumberOnlyContact(context, user.getAccount(), new PhoneNumber (number, 0));
            // The add call's result is not used, so the new contact is found by repeating the
            // number lookup.
            List<Contact> contactsBis = Contact.findFromPhoneNumber(context, number);
            if(contactsBis.size() > 0){
                Contact contactBis = contactsBis.get(0);
                tag = new ContactTag(sessionId, contactBis);
            }
            else{
                tag = null;
            }
        }
        else {
            tag = null;
        }
        return tag;
    }

    public static ContactTag fromName(Context context, int sessionId, final String firstName, final String middleName, final String lastName, final String suffix, User user) {
        // Looks the contact up by the user's name, or by null when there is no user, together with
        // the given name parts.
        final Contact contact = Contact.get(context, user != null ? user.getName() : null, firstName, middleName, lastName, suffix);
        final ContactTag tag;
        if (contact != null) {
            tag = new ContactTag(sessionId, contact);
        } else {
            if (user != null && user.hasAccount()) {
                if (Log.isLoggable("CogiTag", Log.DEBUG)) {
                    Log.d("CogiTag", "Creating contact for tag to " + firstName + " " + middleName + " : " + lastName + ", " + suffix);
                }
                Contact created = Contact.addContact(context, user.getAccount(), firstName, middleName, lastName, suffix);
                if (created == null) {
                    if (Log.isLoggable("CogiTag", Log.WARN)) {
                        Log.w("CogiTag", "Unable to create new contact for tag fromName");
                    }
                    tag = null;
                } else {
                    return new ContactTag(sessionId, created);
                }
            } else {
                tag = null;
            }
        }
        return tag;
    }

    @Override
    public String getDisplayText(){
        return contact.getTagDisplayText();
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    protected void writeTagToParcel(Parcel out, int flags){
        // Only the contact is written here; CREATOR reads the AbstractTag part first and then this
        // contact, so the two must stay in the same order.
        out.writeParcelable(contact, flags);
    }

    protected static ContactTag parse(Context context, AbstractTag tag, Cursor cursor){
        // getColumnIndex returns -1 when the cursor has no objectId column.
        int objIdIndex = cursor.getColumnIndex("objectId");
        final Contact contact = Contact.get(context, cursor.getInt(objIdIndex));
        return new ContactTag(tag, contact);
    }

    @Override
    public int describeContents(){ return 0; }

    public static final Parcelable.Creator<ContactTag> CREATOR =
            new Parcelable.Creator<ContactTag>(){
                @Override
                public ContactTag createFromParcel(Parcel in){
                    final AbstractTag tag = AbstractTag.CREATOR.createFromParcel(in);
                    final Contact c = in.readParcelable(Contact.class.getClassLoader());
                    return new ContactTag(tag, c);
                }

                @Override
                public ContactTag[] newArray(int size){ return new ContactTag[size]; }
            };
}
