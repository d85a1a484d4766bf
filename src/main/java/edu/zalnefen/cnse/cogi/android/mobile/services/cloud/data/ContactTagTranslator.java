/*
 * Converts contact tags between the local ContactTag model and JSON objects keyed by time, names
 * and phone number. A translator built from a ContactTag produces JSON lazily through getJson. One
 * built from JSON can test an existing tag with matchesTag or build a new one with createTag, and
 * both of those throw IllegalStateException when no JSON is held. The JSON is cached in a field,
 * so the first getJson call fixes its contents.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactTagTranslator {

    
    /**
     * Set only by the tag constructor; getJson reads it only while no JSON is cached.
     */
    private ContactTag contactTag;
    
    
    private JSONObject json;
    
    
    public ContactTagTranslator(ContactTag contactTag) {
        this.contactTag = contactTag;
    }
    
    
    public ContactTagTranslator(JSONObject json) {
        this.json = json;
    }
    
    
    public JSONObject getJson(Context context) throws JSONException {
        // Building happens once; later calls, and any translator created from JSON, return the
        // cached object unchanged.
        if (this.json == null) {
            JSONObject json = new JSONObject();
            this.json = json;
            json.put(ContactTagTranslator.JsonKey.TIME, this.contactTag.getTime());
            final Contact contact = this.contactTag.getContact();
            // Without a contact only the time is written. Null names drop their key, since
            // org.json's put removes a mapping for a null value, and nameMatches later reads an
            // absent key back as null.
            if (contact != null) {
                json.put(ContactTagTranslator.JsonKey.GIVEN_NAME, contact.getGivenName());
                json.put(ContactTagTranslator.JsonKey.FAMILY_NAME, contact.getFamilyName());
                json.put(ContactTagTranslator.JsonKey.DISPLAY_NAME, contact.getDisplayName());
                List<PhoneNumber> numbers = this.contactTag.getContact().getPhoneNumbers(context);
                // Only the first phone number is sent; an empty list leaves the key out.
                if (numbers.size() > 0) {
                    json.put(ContactTagTranslator.JsonKey.PHONE_NUMBER, 
                            numbers.get(0).getPhoneNumber());
                }
            }
        }
        return this.json;
    }
    
    
    public boolean matchesTag(ContactTag contactTag) throws JSONException {
        if (this.json == null) {
            throw new IllegalStateException("no json");
        }
        boolean matches = false;
        final long contactTagTime = contactTag.getTime();
        final long jsonTime = this.json.getLong(ContactTagTranslator.JsonKey.TIME);
        // Times must match exactly. The phone number is never compared, and a tag with no contact
        // never matches.
        if (contactTagTime == jsonTime) {
            final Contact contact = contactTag.getContact();
            if (contact != null) {
                matches = this.nameMatches(ContactTagTranslator.JsonKey.GIVEN_NAME, 
                    contact.getGivenName()) &&
                    this.nameMatches(ContactTagTranslator.JsonKey.FAMILY_NAME, 
                    contact.getFamilyName()) &&
                    this.nameMatches(ContactTagTranslator.JsonKey.DISPLAY_NAME, 
                    contact.getDisplayName());
            }
        }
        return matches;
    }
    
    
    private boolean nameMatches(String key, String name) {
        // isNull is true both for an absent key and for JSON null, so either counts as a null
        // name. For example, a missing family_name key against a contact whose family name is null
        // matches, while "" against null does not.
        final String value = this.json.isNull(key) ? null : this.json.optString(key);
        return value == null ? name == null : value.equals(name);
    }
    
    
    public ContactTag createTag(Session session, Context context, User user) 
            throws JSONException {
        if (this.json == null) {
            throw new IllegalStateException("no json");
        }
        // Each absent or null field is passed as null rather than read with getString, which would
        // throw on a missing key.
        final ContactTag contactTag = ContactTag.fromName(context, session.getId(), 
                this.json.isNull(ContactTagTranslator.JsonKey.GIVEN_NAME)
                ? null : this.json.getString(ContactTagTranslator.JsonKey.GIVEN_NAME), 
                this.json.isNull(ContactTagTranslator.JsonKey.FAMILY_NAME)
                ? null : this.json.getString(ContactTagTranslator.JsonKey.FAMILY_NAME), 
                this.json.isNull(ContactTagTranslator.JsonKey.DISPLAY_NAME)
                ? null : this.json.getString(ContactTagTranslator.JsonKey.DISPLAY_NAME), 
                this.json.isNull(ContactTagTranslator.JsonKey.PHONE_NUMBER)
                ? null : this.json.getString(ContactTagTranslator.JsonKey.PHONE_NUMBER),
                user);
        // The JSON time overrides whatever fromName set, but only when a tag was returned.
        if (contactTag != null) {
            contactTag.setTime(this.json.getLong(ContactTagTranslator.JsonKey.TIME));
        }
        return contactTag;
    }
    
    
    /**
     * Field names used both when writing tag JSON and when reading it back.
     */
    interface JsonKey {
        
        public static final String TIME = "time";
        
        public static final String GIVEN_NAME = "given_name";
        
        public static final String FAMILY_NAME = "family_name";
        
        public static final String DISPLAY_NAME = "display_name";
        
        public static final String PHONE_NUMBER = "phone_number";
    }
}
