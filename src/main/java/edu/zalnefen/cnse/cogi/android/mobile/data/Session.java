/*
 * Keeps one session as a row in the app's content provider and as a Parcelable value that can be
 * passed between components. The static get, parse and parseMultiple methods turn Session rows
 * into objects. The setters named AndSave, along with update, insert and delete, write them back;
 * most of these writes stamp a fresh versionCode, mark the row UNSYNCHRONIZED and ask
 * CogiSyncService for a sync. SyncState and the markSync methods move the row between sync states
 * with updates that only apply if the stored state still matches the one last read, so only one
 * sync path wins each transition. Calls, notes, notebooks and tags are reached through sub-paths
 * of the session's own content URI, and an inner ContentObserver passes row changes on to
 * registered Observer callbacks.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({ "UnusedDeclaration" })
public class Session implements Parcelable {
    private static final int SERIALIZATION_VERSION = 3;
    public static final String LOG_TAG = "CogiSession";

    private int id;
    private String title;
    private String defaultTitle;
    private String creator;
    private long startTime;
    private long lastActivityTime;
    private int sessionFlags;
    private String link;
    private SyncState syncState;
    private String uuid;
    private String versionCode;
    private String lastVersionCode;
    private long versionTime;
    private boolean isDeleted = false;

    //---------- static fields --------------------------------------------------

    public static final long MAX_INACTIVE_TIME = 60 * 60 * 1000L; //60 minutes
    // 60 * 1000 gives 60,000 milliseconds. Like MAX_INACTIVE_TIME (3,600,000 milliseconds), it is
    // a span and not a timestamp.
    public static final long INCALL_SESSION_EXTEND = 60 * 1000L; //1 minute
    public static final long MIN_TIME_BETWEEN_SNAPSHOTS = 0;

    // Returns zero because writeToParcel writes only ints, longs and strings, and no file
    // descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    // Reads fields in exactly the order writeToParcel writes them. Changing the order or count on
    // one side without the other would shift every later read onto the wrong field.
    public static final Parcelable.Creator<Session> CREATOR
            = new Parcelable.Creator<Session>() {
            public Session createFromParcel(Parcel in) {
                int id = in.readInt();
                long startTime = in.readLong();
                String title = in.readString();
                String defaultTitle = in.readString();
                long lastActivityTime = in.readLong();
                int flags = in.readInt();
                String creator = in.readString();
                String link = in.readString();
                // The state travels as its enum name, and valueOf turns it back. An unknown name
                // throws IllegalArgumentException rather than producing a default state.
                SyncState syncState = SyncState.valueOf(in.readString());
                String uuid = in.readString();
                String versionCode = in.readString();
                String lastVersionCode = in.readString();
                long versionTime = in.readLong();
                // isDeleted travels as an int, with 1 meaning true, matching the 1 or 0 that
                // writeToParcel writes.
                boolean isDeleted = in.readInt() == 1;
                // The constructor takes creator first, so the arguments are reordered here
                // relative to the parcel order; the values still land in the matching fields.
                return new Session(creator, id, title, defaultTitle, startTime, lastActivityTime,
                        flags, link, syncState, uuid, versionCode, lastVersionCode, versionTime, isDeleted);
            }
            // Standard Parcelable array factory; the slots start null until the framework fills
            // them.
            public Session[] newArray(int size) {
                return new Session[size];
            }
        };

    // Sorts by startTime in descending order because the arguments to Long.compare are swapped.
    // For example, sessions starting at 200 and at 100 sort as 200 then 100. Long.compare also
    // avoids the overflow that subtracting two longs could cause.
    static Comparator<Session> TIME_COMPARATOR =
            new Comparator<Session>(){
                @Override
                public int compare(Session lhs, Session rhs) {
                    // newest first
                    return Long.compare(rhs.getStartTime(), lhs.getStartTime());
                }
    };

    // Bit masks tested against sessionFlags. DEMO is bit value 1 and PROMO is 2, so a session with
    // both set stores 3.
    private interface Flag {
        int DEMO = 1;
        int PROMO = 2;
    }

    // The combined state that getTotalSyncState derives from the session's own SyncState and, when
    // the session is PUSHED, from its notes.
    public enum TotalSyncState {
        IN_PROGRESS,
        DONE,
        PAUSED,
        NOT_DOWNLOADED,
        ERROR
    }

    /**
     * The SyncState of a Session does not include information on the SyncState of its notes.
     *
     * It is crucial that syncs of the same Session can not occur at the same time.
     * To ensure this, a transitionState(..) has been implemented.
     * This method allows state transitions to occur only if the state of the resource (table record) is still the state programmer assumes the record is currently in.
     * @see #transitionState(android.content.Context, SyncState)
     * @see  Session.SyncState#getStateTransitionFailed()
     */
    public enum SyncState {
        UNSYNCHRONIZED(false),      // Changes have been made locally but have not yet been pushed
        SYNCING(true),              // Undergoing a push (either creating or updating)
        PUSHED(false),              // Synchronized with cloud version
        UPDATES_IN_CLOUD(false),    // Synchronized locally, but there are updates in the cloud to be pulled
        NEW_IN_CLOUD(false),        // Session has not been pulled locally
        PULLING(true),              // Undergoing pull
        CREATING(true);             // Undergoing a push of new data

        /**
         * True only for SYNCING, PULLING and CREATING, the three states a sync enters from a
         * resting state through getTransientState.
         */
        final boolean isTransient;

        private SyncState(boolean isTransient){
            this.isTransient = isTransient;
        }

        public boolean isTransient() {
            return isTransient;
        }

        /**
         * Maps a resting state to the in-flight state that markSyncTransitionStarted writes:
         * UNSYNCHRONIZED becomes SYNCING, UPDATES_IN_CLOUD becomes PULLING and NEW_IN_CLOUD
         * becomes CREATING. PUSHED and the transient states map to themselves, and the caller then
         * writes nothing.
         */
        public SyncState getTransientState(){
            SyncState newState;
            switch(this){
                case PUSHED:
                    newState = this;
                    break;
                case SYNCING:
                    newState = this;
                    break;
                case UPDATES_IN_CLOUD:
                    newState = PULLING;
                    break;
                case UNSYNCHRONIZED:
                    newState = SYNCING;
                    break;
                case PULLING:
                    newState = this;
                    break;
                case CREATING:
                    newState = this;
                    break;
                case NEW_IN_CLOUD:
                    newState = CREATING;
                    break;
                // Every current constant has its own case, so this branch runs only for a constant
                // added without one. It keeps the state unchanged and logs a warning.
                default:
                    newState = this;
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Unhandled state, " + this + ", has unknown transient state.");
                    }
            }
            return newState;
        }

        /**
         * Each transient state resolves to PUSHED on success. Resting states map to themselves, so
         * a success reported while resting leaves the row alone.
         */
        public SyncState getStateTransitionSucceeded(){
            SyncState newState;
            switch(this){
                case PUSHED:
                    // already succeeded
                    newState = this;
                    break;
                case SYNCING:
                    newState = PUSHED;
                    break;
                case UPDATES_IN_CLOUD:
                    newState = this;
                    break;
                case UNSYNCHRONIZED:
                    // the default
                    newState = this;
                    break;
                case PULLING:
                    newState = PUSHED;
                    break;
                case CREATING:
                    newState = PUSHED;
                    break;
                case NEW_IN_CLOUD:
                    newState = this;
                    break;
                default:
                    newState = this;
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Unhandled state, " + this + ", has unknown succeeded state.");
                    }
            }
            return newState;
        }

        /**
         * Each transient state falls back to the resting state it came from in getTransientState:
         * SYNCING to UNSYNCHRONIZED, PULLING to UPDATES_IN_CLOUD and CREATING to NEW_IN_CLOUD. The
         * same sync can therefore be started again from where it began.
         */
        public SyncState getStateTransitionFailed() {
            SyncState newState;
            switch(this){
                case PUSHED:
                    // already succeeded
                    newState = this;
                    break;
                case SYNCING:
                    newState = UNSYNCHRONIZED;
                    break;
                case UPDATES_IN_CLOUD:
                    // they're synchronized locally
                    newState = this;
                    break;
                case UNSYNCHRONIZED:
                    // the default
                    newState = this;
                    break;
                case PULLING:
                    newState = UPDATES_IN_CLOUD;
                    break;
                case CREATING:
                    newState = NEW_IN_CLOUD;
                    break;
                case NEW_IN_CLOUD:
                    newState = this;
                    break;
                default:
                    newState = this;
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Unhandled state, " + this + ", has unknown succeeded state.");
                    }
            }
            return newState;
        }
    }

    //---------------------------------------------------------------------------------------------------
    //
    //                          constructors & setup
    //
    //---------------------------------------------------------------------------------------------------
    private Session(String creator,
                    int id,
                    String title,
                    String defaultTitle,
                    long startTime,
                    long lastActivityTime,
                    int sessionFlags,
                    String link,
                    SyncState syncState,
                    String uuid,
                    String versionCode,
                    String lastVersionCode,
                    long versionTime,
                    boolean isDeleted) {
        // The only constructor, and it is private. createInstance, createPlaceholder, parse,
        // parseMultiple and CREATOR are the paths in this class that build a Session, and each
        // passes every persisted field explicitly.
        this.creator = creator;
        this.id = id;
        this.title = title;
        this.defaultTitle = defaultTitle;
        this.startTime = startTime;
        this.lastActivityTime = lastActivityTime;
        this.sessionFlags = sessionFlags;
        this.link = link;
        this.syncState = syncState;
        this.uuid = uuid;
        this.versionCode = versionCode;
        this.lastVersionCode = lastVersionCode;
        this.versionTime = versionTime;
        this.isDeleted = isDeleted;
    }

    static Session createInstance(User user, long startTime) {
        // One random UUID serves as both the session's uuid and its first versionCode. The id
        // stays 0 until insert assigns the row id. Title and defaultTitle start null, so getTitle
        // returns null until setTitle or setTitleToDefault runs.
        String uuid = UUID.randomUUID().toString();
        return new Session(user.getName(), 0, null, null, startTime, startTime, 0, null,
                SyncState.UNSYNCHRONIZED, uuid, uuid, null,
                System.currentTimeMillis(), false);
    }

    static Session createPlaceholder(User creator, String uuid) {
        // Builds a NEW_IN_CLOUD session with only the creator's name and the given uuid; id, times
        // and flags are zero. Once inserted, getUnpulled lists it for a matching account.
        return new Session(creator.getName(), 0, null, null, 0, 0, 0, null,
                SyncState.NEW_IN_CLOUD, uuid, "", null, 0, false);
    }

    //---------------------------------------------------------------------------------------------------
    //
    //                    create/read/update/delete an instance
    //
    //---------------------------------------------------------------------------------------------------

    public static Session get(Context context, int id) {
        // Returns the first row with this _id parsed into a Session. It returns null when the
        // resolver gives no cursor or no row matches. The finally block closes the cursor even if
        // parse throws.
        final Uri uri = CogiContract.Session.URI;
        Cursor cursor = context.getContentResolver().query(uri, null, "_id = ?", new String[]{Integer.toString(id)}, null);
        Session session = null;
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    session = parse(cursor);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.w(LOG_TAG, "Session not found with ID, " + id);
                    }
                }
            } finally {
                cursor.close();
             }
        }
        return session;
    }

    public static Session get(Context context, String uuid) {
        final Uri uri = CogiContract.Session.URI;
        // Same lookup as get by id, but matched on the uuid column; it returns null when nothing
        // matches.
        Cursor cursor = context.getContentResolver().query(uri, null, "uuid = ?", new String[]{uuid}, null);
        Session session = null;
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    session = parse(cursor);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.w(LOG_TAG, "Session not found with UUID, " + uuid);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return session;
    }

    public static Session getToSynchronize(Context context, int id) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // Claims the row in one conditional update: only a row with this id that is still
        // UNSYNCHRONIZED becomes SYNCING. When two callers race, only one update changes a row,
        // and the other gets null. Null also comes back when the row is missing or in any other
        // state. The row is read again after the claim, so the returned object already holds
        // SYNCING.
        contentValues.put("syncState", SyncState.SYNCING.toString());
        int numChanged = resolver.update(CogiContract.Session.URI, contentValues,
                "_id=? AND syncState=?",
                new String[]{Integer.toString(id), SyncState.UNSYNCHRONIZED.toString()});
        Session session = null;
        if (numChanged > 0) {
            session = get(context, id);
        }
        return session;
    }

    public static List<Integer> getUnpushed(Context context, Account account) {
        List<Integer> ids = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Lists IDs of this account's UNSYNCHRONIZED sessions, newest startTime first. Both sides
        // are lowercased, so an account named AnnB matches a creator stored as annb. A null cursor
        // yields an empty list.
        Cursor cursor = resolver.query(CogiContract.Session.URI,
                new String[]{"_id"},
                "lower(creator)=? AND syncState = ?",
                new String[]{account.name.toLowerCase(), SyncState.UNSYNCHRONIZED.toString()},
                "startTime DESC");
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    public static List<Integer> getUnpulled(Context context, Account account) {
        List<Integer> ids = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Like getUnpushed, but selects sessions waiting to be pulled, meaning those in
        // UPDATES_IN_CLOUD or NEW_IN_CLOUD, again newest first and matched case-insensitively on
        // creator.
        Cursor cursor = resolver.query(CogiContract.Session.URI,
                new String[]{"_id"},
                "lower(creator) =? AND (syncState =? OR syncState =? )",
                new String[]{
                        account.name.toLowerCase(),
                        SyncState.UPDATES_IN_CLOUD.toString(),
                        SyncState.NEW_IN_CLOUD.toString()},
                "startTime DESC");
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * This links a call to this session.
     * This will save the join in the database and add a contact tag for the
     * number on the other end of the call.
     * @param context The application context.
     * @param call The call to link.
     */
    public void linkCall(Context context, Call call) {

        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Linking call: " + call.toString());
        }

        // The session id is set before insertOrUpdate, so the stored call row already carries the
        // link to this session.
        call.setSessionId(getId());
        call.insertOrUpdate(context);

        // CoGi call to call tag
        User user = null;
        // With an empty or null creator, user stays null and ContactTag.fromPhoneNumber receives
        // null for it.
        if (!TextUtils.isEmpty(creator)) {
            user = User.get(context, creator);
        }

        // The guard tests the to-number in both branches. For a joined unmanaged call, the tag is
        // built from the from-number instead.
        if (!TextUtils.isEmpty(call.getToNumber())) {
            String phoneNumber;
            if (call.isJoinedUnmanagedCall(context)) {
                phoneNumber = call.getFromNumber();
            } else {
                phoneNumber = call.getToNumber();
            }
            ContactTag tag = ContactTag.fromPhoneNumber(context, getId(), phoneNumber, user);
            // fromPhoneNumber may return null, in which case no tag is stored. The tag's time is
            // taken from the call's device time rather than the moment of linking.
            if (tag != null) {
                tag.setTime(call.getDeviceTime());

                // Store the tag
                tag.insert(context);
            }
        }
    }

    // Overwrites every persisted field, including id, with the other session's values. The
    // observer field is left alone, so observers registered on this object survive a refresh,
    // which calls this method.
    public void copyFrom(Session session) {
        this.id = session.id;
        this.title = session.title;
        this.defaultTitle = session.defaultTitle;
        this.startTime = session.startTime;
        this.lastActivityTime = session.lastActivityTime;
        this.sessionFlags = session.sessionFlags;
        this.creator = session.creator;
        this.link = session.link;
        this.syncState = session.syncState;
        this.uuid = session.uuid;
        this.versionCode = session.versionCode;
        this.lastVersionCode = session.lastVersionCode;
        this.versionTime = session.versionTime;
        this.isDeleted = session.isDeleted;
    }

    // Builds this session's content URI by hand from the content scheme, the provider authority,
    // the session path and the current id. getCalls, getNotes, the tag queries, newNote and
    // deleteTags append their own sub-paths to it. Before insert the id is 0.
    private Uri.Builder getUriBuilder() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("edu.zalnefen.cnse.android.cogi");
        builder.appendPath("session");
        builder.appendPath(Integer.toString(this.id));
        return builder;
    }

    //---------------------------------------------------------------------------------------------------
    //
    //                               instance getters and setters
    //
    //---------------------------------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    /**
     * Gets the title of the session.
     * If a user defined title is set, it will always get priority, then goes from most specific to the most vague.
     *
     * @param context The application context.
     * @return The title of the session.
     */
    public String getTitle(Context context) {
        // Chooses a title in three cases. A null title yields defaultTitle. A title equal to
        // defaultTitle is replaced by a name built from contact tags, or failing that from calls.
        // Any other title is user-defined and returned as is. For example, title Work with default
        // Mon 9 am returns Work.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "getTitle, title: " + title + ", defaultTitle: " + defaultTitle);
        }
        String result;
        if (title == null) {
            result = defaultTitle;
        } else if (title.equals(defaultTitle)) {
            // getTitleFromSessionContactTags returns title when no contacts qualify, and title
            // equals defaultTitle in this branch, so the equality check sends that case on to the
            // call-based name.
            result = getTitleFromSessionContactTags(context);
            if(result.equals(defaultTitle)){
                result = getTitleFromCalls(context);
            }
        } else {
            // user defined name!
            result = title;
        }
        return result;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getCreator() {
        return creator;
    }

    private String getTitleFromCalls(Context context) {
        // Starts from title as the fallback, so a session with no calls, or none with a number,
        // keeps its current title.
        String name = title;
        List<Call> calls = getCalls(context);
        for(Call call : calls) {
            String number;
            if(call.isJoinedUnmanagedCall(context)){
                number = call.getFromNumber();
            }
            else{
                number = call.getToNumber();
            }
            // Calls without a number are skipped. The loop ends at the first call that has one, so
            // later calls never affect the name.
            if(TextUtils.isEmpty(number)) continue;

            List<Contact> foundContacts = Contact.findFromPhoneNumber(context, number);
            // The first matching contact is used only if its name is known; otherwise the
            // formatted number fills the call-number resource pattern.
            if(foundContacts.size() > 0 && foundContacts.get(0).hasKnownName()){
                Contact c = foundContacts.get(0);
                name = MessageFormat.format(
                        context.getResources().getString(R.string.session_name_from_call_user),
                        c.getShortDisplayName(context));
            }
            else{
                name = MessageFormat.format(
                        context.getResources().getString(R.string.session_name_from_call_number),
                        PhoneNumberUtils.formatNumber(number));
            }
            // only need first call
            break;

        }
        return name;
    }



    /**
     * Builds a title from the first names and last initials of the contacts in the session.
     * @param context The application context.
     * @return A formatted names string.
     */
    private String getTitleFromSessionContactTags(Context context) {
        if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "getTitleFromSessionContactTags");
        }

        // Uses contacts tagged in the session, excluding any that share the device's own number.
        // Zero contacts returns title. One contact gets a full name. Two contacts get two short
        // names. Three or more put only the first contact's short name into the third pattern.
        List<Contact> contacts = new ArrayList<>(getContactSetAsList(context, true));

        String name;
        switch (contacts.size()) {
            case 0:
                return title;
            case 1:
                Object[] args1 = new Object[1];
                args1[0] = appendFullContactName(contacts.get(0));
                name = MessageFormat.format(context.getString(R.string.sessionNameFromContactTag1), args1);
                break;
            case 2:
                Object[] args2 = new Object[2];
                args2[0] = appendShortenedContactName(contacts.get(0));
                args2[1] = appendShortenedContactName(contacts.get(1));
                name = MessageFormat.format(context.getString(R.string.sessionNameFromContactTag2), args2[0], args2[1]);
                break;
            default:
                Object[] args3 = new Object[1];
                args3[0] = appendShortenedContactName(contacts.get(0));
                name = MessageFormat.format(context.getString(R.string.sessionNameFromContactTag3), args3);
        }
        return name;
    }

    private String appendShortenedContactName(Contact contact) {
        // Null name parts become empty strings first, so the helpers below can call length and
        // charAt without null checks.
        return appendShortenedContactName(emptyIfNull(contact.getGivenName()),
                emptyIfNull(contact.getFamilyName()));
    }

    private String appendShortenedContactName(String firstName, String lastName) {
        // Keeps only the last name's first letter, uppercased, with a period. For example, Ann and
        // smith become Ann S. An empty last name leaves the first name alone.
        String lastInitial = lastName;

        // Shortens last name as necessary to single character followed by a period.
        if (lastInitial.length() > 0) {
            lastInitial = lastInitial.charAt(0) + ".";
            lastInitial = lastInitial.toUpperCase(Locale.getDefault());
        }

        return appendFullContactName(firstName, lastInitial);
    }

    private String appendFullContactName(Contact contact) {
        // Null-safe wrapper: null given or family names become empty before formatting.
        return appendFullContactName(emptyIfNull(contact.getGivenName()),
                emptyIfNull(contact.getFamilyName()));
    }

    private String appendFullContactName(String firstName, String lastName) {
        StringBuilder nameBuilder = new StringBuilder();

        // This form also reduces the last name to its uppercased initial with a period, so Ann and
        // smith again give Ann S. With an empty last name, only the first name is returned.
        if (lastName.length() > 0) {
            nameBuilder.append(firstName);
            nameBuilder.append(" ");
            nameBuilder.append((lastName.charAt(0) + ".").toUpperCase(Locale.getDefault()));
        } else {
            nameBuilder.append(firstName);
        }

        return nameBuilder.toString();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean setAndSaveTitle(String title, Context context) {
        // The field changes even when the update matches no row, and false is then returned.
        // saveValues adds the version and sync columns to the title column.
        this.title = title;
        ContentValues values = new ContentValues();
        values.put("title", title);
        int numChanged = saveValues(values, context);
        return numChanged > 0;
    }

    void setTitleToDefault(Context context) {
        // Formats startTime through the timestamp resource pattern and cleans the result with
        // titleFormatter. Setting title and defaultTitle to the same string is what makes getTitle
        // treat it as not user-defined. Nothing is saved here.
        String defaultTitle = titleFormatter(MessageFormat.format(
                context.getResources().getString(R.string.session_timestamp_format),
                startTime));
        setTitle(defaultTitle);
        this.defaultTitle = defaultTitle;
    }

    /**
     * Capitalizes the first letter of each word and lowercases "AM" and "PM".
     * Collapses repeated spaces and trims the result.
     * @param string The string to be formatted.
     * @return The formatted string.
     */
    public String titleFormatter(String string) {
        // Splits on single spaces, so runs of spaces produce empty pieces, which are dropped. Only
        // each word's first character is changed, and AM or PM in any case becomes lowercase. For
        // example, monday  10:15 PM becomes Monday 10:15 pm.
        String[] splitString = string.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : splitString) {
            if (s.length() > 0) {
                if(s.equalsIgnoreCase("AM") || s.equalsIgnoreCase("PM")){
                    stringBuilder.append(s.toLowerCase());
                    stringBuilder.append(" ");
                }
                else {
                    stringBuilder.append(Character.toUpperCase(s.charAt(0)));
                    stringBuilder.append(s.substring(1));
                    stringBuilder.append(" ");
                }
            }
        }
        return stringBuilder.toString().trim();
    }

    public boolean isDemo() {
        if(Log.isLoggable(LOG_TAG,Log.VERBOSE)){
            Log.v(LOG_TAG,"sessionFlags on isDemo: " + sessionFlags);
        }
        // Masks out one bit. For example, flags 3 gives true and flags 2 gives false.
        return (Flag.DEMO & sessionFlags) == Flag.DEMO;
    }

    public boolean isPromo() {
        if(Log.isLoggable(LOG_TAG,Log.VERBOSE)){
            Log.v(LOG_TAG,"sessionFlags on isPromo: " + sessionFlags);
        }
        return (Flag.PROMO & sessionFlags) == Flag.PROMO;
    }

    public void setDemo(boolean b) {
        if(Log.isLoggable(LOG_TAG,Log.VERBOSE)){
            Log.v(LOG_TAG,"setDemo set before: " + sessionFlags);
        }
        // OR sets the DEMO bit, and AND with its complement clears only that bit. For example,
        // flags 3 with false becomes 2, keeping PROMO. This changes memory only; update saves it.
        sessionFlags = b ? sessionFlags | Flag.DEMO : sessionFlags & ~Flag.DEMO;
        if(Log.isLoggable(LOG_TAG,Log.VERBOSE)){
            Log.v(LOG_TAG,"setDemo set after: " + sessionFlags);
        }
    }

    public void setPromo(boolean b) {
        if(Log.isLoggable(LOG_TAG,Log.VERBOSE)){
            Log.v(LOG_TAG,"setPromo set before: " + sessionFlags);
        }
        // Same bit logic for PROMO. For example, flags 1 with true becomes 3.
        sessionFlags = b ? sessionFlags | Flag.PROMO : sessionFlags & ~Flag.PROMO;
        if(Log.isLoggable(LOG_TAG,Log.VERBOSE)){
            Log.v(LOG_TAG,"setPromo set after: " + sessionFlags);
        }
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the start time relative to now (e.g. yesterday, 2 days ago)
     * if the title has not changed from the default.
     *
     * @param context The application context.
     * @return The relative start time of the session, or the formatted start timestamp otherwise.
     */
    public String getFriendlyStartTime(Context context) {
        String resultString;
        // Uses the relative form only when the resolved title still equals defaultTitle, meaning
        // no user title and no contact or call name replaced it. Otherwise it formats the
        // timestamp the same way setTitleToDefault does.
        if (defaultTitle != null && defaultTitle.equals(getTitle(context))) {
            CharSequence stringInCharSeq = DateUtils.getRelativeTimeSpanString(startTime);
            resultString = stringInCharSeq.toString();
            // Capitalizes only the first character of the relative span, so yesterday becomes
            // Yesterday and 2 days ago is unchanged.
            resultString = resultString.substring(0, 1).toUpperCase(Locale.getDefault())
                    + resultString.substring(1);
        } else {
            String pattern = context.getResources().getString(R.string.session_timestamp_format);
            resultString = titleFormatter(MessageFormat.format(pattern, startTime));
        }
        return resultString;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean setAndSaveStartTime(long startTime, Context context) {
        // Sets the field, then saves only startTime plus the version and sync columns that
        // saveValues adds. It returns true when the row was updated.
        setStartTime(startTime);
        ContentValues values = new ContentValues();
        values.put("startTime", startTime);
        int numChanged = saveValues(values, context);
        return numChanged > 0;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public boolean setAndSaveLastActivityTime(long lastActivityTime, Context context) {
        this.lastActivityTime = lastActivityTime;
        ContentValues values = new ContentValues();
        // The column is named lastActivity, not lastActivityTime. parse, update and insert use the
        // same column name.
        values.put("lastActivity", lastActivityTime);
        int numChanged = saveValues(values, context);
        return numChanged > 0;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String code) {
        this.versionCode = code;
    }

    public String getLastVersionCode() {
        return lastVersionCode;
    }

    public long getVersionTime() {
        return versionTime;
    }

    public void setVersionTime(long time) {
        this.versionTime = time;
    }

    public SyncState getSyncState() {
        return this.syncState;
    }

    /**
     * What is the sync state of EVERYTHING related to this session.
     * This includes the session data itself (title, timestamp, etc),
     * and any notes in that session. If any part of a session needs to be uploaded,
     * the session as a whole needs to be uploaded.
     *
     * @param context The application context.
     * @return The total sync state of everything related to this session.
     */
    public TotalSyncState getTotalSyncState( Context context ) {
        TotalSyncState totalState;
        // Only PUSHED looks at notes. Every other known state reports IN_PROGRESS, because either
        // a local change waits to be pushed, a cloud change waits to be pulled, or a transfer is
        // running.
        switch ( syncState ) {
            case PUSHED: // Total synchronization will depend on the note synchronization
                totalState = TotalSyncState.DONE;
                // Starts from DONE and takes the first note state that is not DONE, in query
                // order. A PUSHED session with no notes is DONE.
                List<? extends Note> notes = getNotes(context);
                for ( Note currentNote : notes )   {
                    // The first one that is not done will set the sync state.
                    TotalSyncState noteSyncState = currentNote.getTotalSyncState(context);
                    if(noteSyncState != TotalSyncState.DONE){
                        totalState = noteSyncState;
                        break;
                    }
                }
                break;
            case UNSYNCHRONIZED:  // Local changes are waiting to be pushed
                totalState = TotalSyncState.IN_PROGRESS;
                break;
            case SYNCING:         // transient state
                totalState = TotalSyncState.IN_PROGRESS;
                break;
            case UPDATES_IN_CLOUD:  // Updates in cloud are pending
                totalState = TotalSyncState.IN_PROGRESS;
                break;
            case PULLING:         // transient state
                totalState = TotalSyncState.IN_PROGRESS;
                break;
            case NEW_IN_CLOUD:    // Newly created in cloud requires pulling
                totalState = TotalSyncState.IN_PROGRESS;
                break;
            case CREATING:        // transient state
                totalState = TotalSyncState.IN_PROGRESS;
                break;
            // Each current constant has its own case, so ERROR comes only from a constant added
            // without a case here.
            default:
                // If it is none of the above then the sync state is unkown and therefore
                // never completed.
                totalState = TotalSyncState.ERROR;
        }
        return totalState;
    }

    /**
     * Tries to transition the database record into the new specified state.
     * If this is not possible, then it will update the local state to match the database.
     *
     * Transitioning is only possible if the state has not been changed in the database
     * since it was last read, so concurrent sync threads cannot both perform the same transition.
     *
     * @param context The application context.
     * @param state The state to transition into.
     * @return the state stored locally, which may or may not be equivalent to the state specified.
     */
    private SyncState transitionState(Context context, SyncState state){
        // A compare-and-set on the syncState column. The update applies only while the row still
        // holds the state this object last read. For example, with local SYNCING and target
        // PUSHED, the row changes only if it is still SYNCING, so two threads cannot both make the
        // same move.
        ContentValues cv = new ContentValues();
        String stateStr = state.toString();
        cv.put("syncState", stateStr);

        // Database access, and if possible, transition to the new state.
        ContentResolver resolver = context.getContentResolver();
        int numUpdated = resolver.update(
                CogiContract.Session.URI,
                cv,
                "_id=? AND syncState=?",
                new String[]{Integer.toString(this.id), this.syncState.toString()});

        // On success only the local syncState is set. On failure, refresh reloads the whole row,
        // so title, times or version fields may change along with the state.
        if ( numUpdated > 0 ) {
            // The transition successfully occurred, our local state should match.
            syncState = state;
        } else {
            // Something has changed in the database and we should reflect that
            refresh(context);
        }
        return syncState;
    }

    /**
     * Mark that a full synchronization process has started on this session.
     * @param context The application context.
     * @return The current SyncState for this session.
     */
    public SyncState markSyncTransitionStarted(Context context) {
        // For example, UNSYNCHRONIZED tries to become SYNCING. When the state maps to itself, as
        // PUSHED does, nothing is written. The returned state is whatever the row holds
        // afterwards, which may differ from the one requested.
        SyncState nextState = syncState.getTransientState();
        if(syncState != nextState) {
            transitionState(context, nextState);
        }
        return syncState;
    }

    /**
     * Mark that a basic synchronization process has succeeded.
     * This does not necessarily imply total synchronization (i.e. full synchronization of all contents).
     * @param context The application context.
     * @return The current SyncState for this session.
     */
    public SyncState markSyncTransitionSucceeded(Context context) {
        // The starting state is saved first because transitionState overwrites syncState, and the
        // check below needs to know the run began in CREATING.
        SyncState currentState = syncState;
        SyncState nextState = syncState.getStateTransitionSucceeded();
        if(syncState != nextState) {
            transitionState(context, nextState);
        }

        // The notification fires only when a CREATING run actually landed on PUSHED. Observers of
        // each notebook holding this session are notified of the change.
        if (nextState == syncState && currentState == SyncState.CREATING ) {
            // Creation has been successfully performed notify everyone that an item has been added.
            ContentResolver resolver = context.getContentResolver();
            for(Integer notebookId: getNotebookIds(context)){
                resolver.notifyChange(
                        ContentUris.withAppendedId(CogiContract.Notebook.URI, notebookId),
                        null);
            }
        }
        return syncState;
    }

    /**
     * Mark that a full synchronization process has failed on this session.
     * @param context The application context.
     * @return The current SyncState for this session.
     */
    public SyncState markSyncTransitionFailed(Context context) {
        // Moves a transient state back to its resting origin through the same conditional write.
        // When the failure mapping gives the current state, nothing is written.
        SyncState nextState = syncState.getStateTransitionFailed();
        if(syncState != nextState) {
            transitionState(context, nextState);
        }
        return syncState;
    }

    public void resetSync(Context context) {
        // Forces the row to UNSYNCHRONIZED with no state condition, even over a transient state.
        // Only the row changes; this object's syncState keeps its old value.
        ContentValues cv = new ContentValues();
        cv.put("syncState", SyncState.UNSYNCHRONIZED.toString());
        ContentResolver resolver = context.getContentResolver();
        resolver.update(
                CogiContract.Session.URI,
                cv,
                "_id=?",
                new String[]{Integer.toString(this.id)});
        List<? extends Note> notes = getNotes(context);
        for ( Note currentNote : notes )   {
            // Each note of the session is reset as well.
            currentNote.resetSync(context);
        }
    }

    public SyncState markHasUpdatesInCloud(Context context) {
        // Applies only to a row that is still PUSHED. In any other state, for example
        // UNSYNCHRONIZED with local edits, the row is left alone and refresh loads its actual
        // state.
        ContentValues cv = new ContentValues();
        cv.put("syncState", SyncState.UPDATES_IN_CLOUD.toString());
        ContentResolver resolver = context.getContentResolver();
        int numChanged = resolver.update(
            CogiContract.Session.URI,
            cv,
            "_id=? AND syncState=?",
            new String[]{Integer.toString(this.id),
                    SyncState.PUSHED.toString()
            }
        );
        if( numChanged > 0 ) {
            syncState = SyncState.UPDATES_IN_CLOUD;
        } else {
            refresh(context);
        }
        return syncState;
    }

    public void reset(Context context, long start, String creator) {
        // Gives the session a new start: start and last activity both become start, the deleted
        // flag clears and the creator is replaced. Nothing here is saved.
        long oldTime = getStartTime();

        setStartTime(start);
        lastActivityTime = start;
        isDeleted = false;
        this.creator = creator;

        // Local midnight today, in the default time zone, as the cutoff for keeping the old title.
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE,      0);
        todayCal.set(Calendar.SECOND,      0);
        todayCal.set(Calendar.MILLISECOND, 0);

        long startOfDay = todayCal.getTimeInMillis();
        // A session that last started before today gets a fresh default title for its new start
        // time. For example, an old start yesterday at 23:00 is reset, while an old start today at
        // 08:00 keeps its title.
        if (oldTime < startOfDay) {
            setTitleToDefault(context);
        }
    }

    private int saveValues(ContentValues values, Context context) {
        // Every save gets a new random versionCode and a versionTime of now, and is marked
        // UNSYNCHRONIZED in memory and in the row. updateAsPushedToCloud relies on this: a save
        // during a push leaves versionCode different from the pushed code.
        versionCode = UUID.randomUUID().toString();
        versionTime = System.currentTimeMillis();
        syncState = SyncState.UNSYNCHRONIZED;

        values.put("versionCode", versionCode);
        values.put("versionTime", versionTime);
        values.put("syncState", syncState.toString());
        ContentResolver resolver = context.getContentResolver();
        // The update targets the row by id with no state condition, so it overrides even a
        // transient state such as SYNCING. It returns the count of updated rows, normally 0 or 1.
        int n = resolver.update(
                ContentUris.withAppendedId(CogiContract.Session.URI, this.getId()),
                values,
                null,
                null);

        // A sync is requested after every save, whether or not a row was updated.
        CogiSyncService.requestSyncCurrentUser(context);
        return n;
    }

    public int update(Context context) {
        ContentValues cv = new ContentValues();

        // Writes every field except id, syncState, the version fields that saveValues adds and
        // lastVersionCode, which only the cloud paths set.
        cv.put("title",                 this.title);
        cv.put("defaultTitle",          this.defaultTitle);
        cv.put("startTime",             this.startTime);
        cv.put("lastActivity",          this.lastActivityTime);
        cv.put("flags",                 this.sessionFlags);
        cv.put("creator",               this.creator);
        cv.put("link",                  this.link);
        cv.put("uuid",                  this.uuid);
        cv.put("isDeleted",             isDeleted ? 1 : 0);

        int numChanged = saveValues(cv, context);
        return numChanged;
    }

    public boolean updateAsFromCloud(Context context) {
        ContentValues cv = new ContentValues();

        // Writes this object's fields as they stand, including its versionCode and versionTime,
        // without generating a new version, changing the sync state or requesting a sync.
        cv.put("title",           	this.title);
        cv.put("defaultTitle",   	this.defaultTitle);
        cv.put("startTime",        	this.startTime);
        cv.put("lastActivity",      this.lastActivityTime);
        cv.put("flags",             	this.sessionFlags);
        cv.put("creator",            this.creator);
        cv.put("link",              	this.link);
        cv.put("uuid",               this.uuid);
        // lastVersionCode is set equal to versionCode, both in memory and in the row.
        lastVersionCode = this.versionCode;
        cv.put("lastVersionCode",  lastVersionCode);
        cv.put("versionCode",       this.versionCode);
        cv.put("versionTime",       this.versionTime);
        cv.put("isDeleted",         isDeleted ? 1 : 0);

        // The row is matched by id plus this object's current syncState, so a row whose state
        // changed since it was read is not overwritten. The method returns true only when exactly
        // one row changed.
        int numChanged = context.getContentResolver().update(
                ContentUris.withAppendedId(CogiContract.Session.URI, this.getId()),
                cv,
                "syncState=?",
                new String[]{
                        this.syncState.toString()
                });

        return numChanged == 1;
    }

    public boolean updateAsPushedToCloud(Context context, String versionCode){
        // The argument is the version that was pushed. If this object's versionCode differs, it
        // has been saved since, so the row becomes UPDATES_IN_CLOUD with lastVersionCode set to
        // the newer code; otherwise it becomes PUSHED. For example, pushed A and local A gives
        // PUSHED, while local B gives UPDATES_IN_CLOUD. A null local code takes the PUSHED branch.
        if(this.versionCode != null && !this.versionCode.equals(versionCode)){
            // There are more changes in the record. The state becomes UPDATES_IN_CLOUD
            // to indicate that we need to synchronize again
            ContentValues cv = new ContentValues();
            cv.put("syncState", SyncState.UPDATES_IN_CLOUD.toString());
            cv.put("lastVersionCode", this.versionCode);
            ContentResolver resolver = context.getContentResolver();
            int numChanged = resolver.update(
                    CogiContract.Session.URI,
                    cv,
                    "_id=? AND syncState=?",
                    new String[]{Integer.toString(this.id),
                            this.syncState.toString()
                    });
            // Local fields change only when the conditional update matched. A changed state
            // returns false and leaves this object untouched.
            if ( numChanged > 0 ) {
                lastVersionCode = this.versionCode;
                this.syncState = SyncState.UPDATES_IN_CLOUD;
                return true;
            } else {
                return false;
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("syncState", SyncState.PUSHED.toString());
            cv.put("lastVersionCode", versionCode);
            ContentResolver resolver = context.getContentResolver();
            int numChanged = resolver.update(
                    CogiContract.Session.URI,
                    cv,
                    "_id=? AND syncState=?",
                    new String[]{Integer.toString(this.id),
                            this.syncState.toString()
                    });
            // Same conditional write for the matched case, recording the pushed code as
            // lastVersionCode.
            if ( numChanged > 0 ) {
                lastVersionCode = versionCode;
                this.syncState = SyncState.PUSHED;
                return true;
            } else {
                return false;
            }
        }
    }

    public void refresh(Context context) {
        // Reloads by id and copies every field in. If the row is gone, the object keeps its
        // current values and a warning is logged.
        Session session = get(context, this.id);
        if (session != null) {
            this.copyFrom(session);
        } else {
            Log.w(LOG_TAG, "Session with id, " + id + ", has requested a refresh, but it wasn't found in the database.");
        }
    }

    int insert(Context context){
        ContentValues cv = new ContentValues();
        // Unlike update, this writes syncState and all version fields as they are, so a session
        // built by createInstance enters as UNSYNCHRONIZED with its first versionCode.
        cv.put("title",                 this.title);
        cv.put("defaultTitle",          this.defaultTitle);
        cv.put("startTime",             this.startTime);
        cv.put("lastActivity",          this.lastActivityTime);
        cv.put("flags",                 this.sessionFlags);
        cv.put("creator",               this.creator);
        cv.put("link",                  this.link);
        cv.put("syncState",             this.syncState.toString());
        cv.put("uuid",                  this.uuid);
        cv.put("versionCode",           this.versionCode);
        cv.put("lastVersionCode",       this.lastVersionCode);
        cv.put("versionTime",           this.versionTime);
        cv.put("isDeleted",             isDeleted ? 1 : 0);

        Uri uri = context.getContentResolver().insert(
                CogiContract.Session.URI,
                cv);

        // The new id is read from the last path segment of the returned URI. If insert returns
        // null, id keeps its old value, 0 for a new session, and that value is returned.
        if (uri != null) {
            id = Integer.parseInt(uri.getLastPathSegment());
        }
        return id;
    }

    public int delete(Context context){
        // A local delete, which stamps a new version and requests a sync.
        return delete(context, false);
    }

    public int delete(Context context, boolean serverOnly) {
        ContentValues cv = new ContentValues();
        // The row is only flagged as deleted, not removed. When serverOnly is false, a new version
        // and UNSYNCHRONIZED state are also written so a sync picks up the deletion. When it is
        // true, only the flag is written.
        if (!serverOnly) {
            versionCode = UUID.randomUUID().toString();
            versionTime = System.currentTimeMillis();
            syncState = SyncState.UNSYNCHRONIZED;
            cv.put("versionCode", versionCode);
            cv.put("versionTime", versionTime);
            cv.put("syncState", syncState.toString());
        }
        cv.put("isDeleted", 1);
        int n = context.getContentResolver().update(
                ContentUris.withAppendedId(CogiContract.Session.URI, this.getId()),
                cv,
                null,
                null);

        // Cleanup runs only if the row was updated. Notes belonging solely to this session are
        // deleted, then calls, then the notebook and note link rows are removed.
        if (n > 0) {
            isDeleted = true;
            // The local flag is true exactly when serverOnly is false. It is passed to note
            // deletion and to unlinkNotes, which then marks the session changed only for local
            // deletes.
            deleteNotesIfNecessaryBeforeDeletingSession(context, serverOnly == false);
            deleteCallsBeforeDeletingSession(context);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Session deleted");
            }
            unlinkNotebooks(context);
            unlinkNotes(context, serverOnly == false);
        }

        // This sits outside the row check, so a local delete requests a sync even when no row was
        // updated.
        if (!serverOnly) {
            CogiSyncService.requestSyncCurrentUser(context);
        }

        return n;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean state) {
        isDeleted = state;
    }


    private int unlinkNotebooks(Context context) {
        int numRowsDeleted = 0;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "deleting Notebook-Session relations in DB: " + id);
        }

        ContentResolver resolver = context.getContentResolver();
        // Notebook IDs are gathered before the delete and used afterwards to notify each notebook
        // that held this session.
        List<Integer> notebookIds = getNotebookIds(context);

        // Removes every SESSION_IN_NOTEBOOK row for this session id. Zero removed rows logs a
        // warning and returns 0.
        numRowsDeleted = resolver.delete(
                CogiContract.SESSION_IN_NOTEBOOK.uri,
                "sessionId = ?",
                new String[]{Integer.toString(this.id)}
        );

        if (numRowsDeleted > 0) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Notebook-Session relation deleted: " + numRowsDeleted);
            }

            // We have notebooks that our changing, notify them:
            for(Integer notebookId: notebookIds){
                resolver.notifyChange(
                        ContentUris.withAppendedId(CogiContract.Notebook.URI, notebookId),
                        null);
            }
        } else {
            Log.w(LOG_TAG, "No Notebook-Session relation deleted");
        }
        return numRowsDeleted;
    }


    public boolean isEmpty(Context context) {
        // True when getNotes finds no notes, which includes the case of a null cursor.
        int numNotes = getNotes(context).size();
        return (numNotes < 1);
    }

    public List<Call> getCalls(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // Reads the calls sub-path of this session's URI. A null cursor gives an empty list
        // instead of null.
        Uri.Builder uriBuilder = getUriBuilder();
        uriBuilder.appendPath("calls");
        Cursor cursor = contentResolver.query(uriBuilder.build(), null, null, null, null);
        if (null != cursor) {
            try {
                return Call.parseMultiple(cursor);
            } finally {
                cursor.close();
            }
        }
        Log.w(LOG_TAG, "No cursor returned in getCalls");
        return new LinkedList<Call>();
    }

    public List<? extends Note> getNotes(Context context, Note.Type[] types) {
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = getUriBuilder();
        builder.appendPath("notes");

        // Each type is added as its own type query parameter. Null or an empty array adds none,
        // and all notes are returned.
        if( types != null ) {
            for (Note.Type type : types) {
                builder.appendQueryParameter("type", type.toString());
            }
        }

        // Get the notes for the requested session
        Cursor cursor = resolver.query(builder.build(), null, null, null, null);

        if (null != cursor) {
            try {
                // The cursor is closed in finally after parsing, so the returned notes do not
                // depend on it.
                List<Note> notes = Note.parseMutliple(cursor);
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "number of Notes found: " + notes.size());
                }
                return notes;
            } finally {
                cursor.close();
            }
        }
        Log.w(LOG_TAG, "No cursor returned in getNotes");
        return new LinkedList<>();
    }

    public List<? extends Note> getNotes(Context context) {
        return getNotes(context, null);
    }

    private List<Integer> getNotebookIds(Context context) {
        List<Integer> notebookIds = new ArrayList<>();
        // Builds the session URI from CogiContract with the notebookIds path appended. The first
        // column of each row is taken as a notebook ID. A null cursor gives an empty list.
        Uri notesUri = ContentUris.withAppendedId(CogiContract.Session.URI, getId());
        Uri.Builder builder = notesUri.buildUpon();
        builder.appendPath("notebookIds");
        notesUri = builder.build();

        Cursor cursor = context.getContentResolver().query(notesUri, null, null, null, null);
        if(cursor != null){
            try {
                while(cursor.moveToNext()){
                    notebookIds.add(cursor.getInt(0));
                }
            }
            finally {
                cursor.close();
            }
        }
        return notebookIds;
    }

    public Note newNoteFromCloud(Context context, String uuid, Note.Type type) {
        Note note;
        // Picks the Note subclass for the type, built around the given uuid. Unknown types fall
        // back to a plain Note carrying the type.
        switch(type) {
            case TEXT:  		note = new TextNote(uuid);		    break;
            case AUDIO: 		note = new AudioNote(uuid);	    	break;
            case CALL_AUDIO:	note = new CallAudioNote(uuid);	    break;
            case IMAGE: 		note = new ImageNote(uuid);		    break;
            default:			note = new Note(uuid, type);	    break;
        }

        // Insert the note into the session
        Uri.Builder uriBuilder = getUriBuilder();
        uriBuilder.appendPath("notes");
        Uri noteUri = uriBuilder.build();
        ContentResolver resolver = context.getContentResolver();
        // Inserted through this session's notes path. Unlike newNote, this sends no analytics,
        // sets no default title and does not mark the session changed.
        Uri uri = resolver.insert(noteUri, note.getContentValues());
        if (uri != null) {
            note.setId(Integer.parseInt(uri.getLastPathSegment()));
        }
        return note;
    }

    public Note newNote(Context context, Note.Type type, long deviceTime) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "newNote( , " + type + ", " + deviceTime + "): session id: " + id);
        }

        // Get the notes for the requested session
        Uri.Builder uriBuilder = getUriBuilder();
        uriBuilder.appendPath("notes");
        Uri noteUri = uriBuilder.build();

        Note note;
        // Builds the subclass from deviceTime and logs one analytics event per type. IMAGE logs
        // none, and the default branch builds a plain Note with id 0.
        switch (type) {
            case TEXT:
                note = new TextNote(deviceTime);
                FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(context,
                        FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                        FirebaseAnalyticsWrapper.AnalyticsAction.NEW_TEXT_NOTE);
                break;
            case AUDIO:
                note = new AudioNote(deviceTime);
                FirebaseAnalyticsWrapper.sendTrackerWithLabel(context,
                        FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                        FirebaseAnalyticsWrapper.AnalyticsAction.NEW_AUDIO_NOTE, "Audio");
                break;
            case CALL_AUDIO:
                note = new CallAudioNote(deviceTime);
                FirebaseAnalyticsWrapper.sendTrackerWithLabel(context,
                        FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                        FirebaseAnalyticsWrapper.AnalyticsAction.NEW_AUDIO_NOTE, "Call");
                break;
            case IMAGE:
                note = new ImageNote(deviceTime);
                break;
            default:
                note = new Note(0, "", deviceTime, type, null);
                FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(context,
                        FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                        FirebaseAnalyticsWrapper.AnalyticsAction.NEW_NOTE);
        }

        // set the title for the new note
        note.setTitleToDefault(context, this);

        // The default title was set just above, before getContentValues is called, so the inserted
        // row already carries it. The id comes from the returned URI, and stays unchanged if the
        // insert returns null.
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(noteUri, note.getContentValues());
        if (uri != null) {
            note.setId(Integer.parseInt(uri.getLastPathSegment()));
        }

        // Adding a note counts as a session change: the session row gets a new version and
        // UNSYNCHRONIZED state, and a sync is requested.
        markSessionDataChanged(context, this.id);

        return note;
    }

    private int unlinkNotes(Context context, boolean isLocal) {
        int numRowsDeleted;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "unlinkNotes, session id: " + id);
        }

        ContentResolver resolver = context.getContentResolver();
        // Removes every NOTE_IN_SESSION row for this session id. The note rows themselves are not
        // touched here.
        numRowsDeleted = resolver.delete(
                CogiContract.NOTE_IN_SESSION.uri,
                "sessionId = ?",
                new String[]{Integer.toString(this.id)}
        );
        if (numRowsDeleted > 0) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "Session-Note relation deleted: " + numRowsDeleted);
            }
            // Only local removals mark the session changed. Removals with isLocal false leave the
            // version and sync state as they are.
            if (isLocal) {
                markSessionDataChanged(context, this.id);
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "No Session-Note relation deleted");
            }
        }
        return numRowsDeleted;
    }

    public Intent getShareIntent(Context context ) {
        // A send-multiple intent with a multipart type. The read-grant flag covers the stream URIs
        // collected from the notes.
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("multipart/*");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle(context));
        ArrayList<Uri> imageUris = new ArrayList<>();
        StringBuilder shareText = new StringBuilder();

        List<? extends Note> notes = getNotes(context);
        // Each note adds its share URIs and its share text. Texts are each followed by CRLF, and
        // empty ones are skipped. With no notes, the stream list and text are both empty.
        for (Note n : notes) {
            imageUris.addAll(n.getShareUris(context));
            String noteShareAppend = n.getShareTextAppend(context);
            if (!TextUtils.isEmpty(noteShareAppend)) {
                shareText.append(noteShareAppend);
                shareText.append("\r\n");
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());

        return shareIntent;
    }

    // Only deletes notes that belong to this session alone.
    private int deleteNotesIfNecessaryBeforeDeletingSession(Context context, boolean local) {
        // A note is deleted only when its session list is exactly this one id. For example, while
        // deleting session 4, a note in [4] is deleted but one in [4, 9] is kept. A null list also
        // keeps the note.
        int totalDeleted = 0;
        List<? extends Note> notes = getNotes(context);
        for(Note note : notes){
            List<Integer> sessionIds = note.getSessionIds(context);
            if ((sessionIds != null) && (sessionIds.size() == 1) && (sessionIds.get(0) == this.getId())) {
                totalDeleted += note.delete(context, local);
            }
        }
        return totalDeleted;
    }

    private int deleteCallsBeforeDeletingSession(Context context) {
        int numRowsDeleted = 0;
        // Deletes every call linked to this session and sums the counts that each Call.delete
        // returns.
        for ( Call call : getCalls(context) ) {
            numRowsDeleted += call.delete(context);
        }
        if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
            Log.d(LOG_TAG, "Deleted " + numRowsDeleted + " calls from session " + this.id);
        }
        return numRowsDeleted;
    }

    public List<ContactTag> getContactTags(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "getting contact tags in DB related to Session with ID: " + this.id);
        }

        // Reads the events/contactTags sub-path. Each row is parsed and cast to ContactTag, so the
        // path must yield only contact tag rows. A null cursor gives an empty list.
        ContentResolver contentResolver = context.getContentResolver();
        Uri.Builder builder = getUriBuilder();
        builder.appendPath("events");
        builder.appendPath("contactTags");
        Cursor cursor = contentResolver.query(builder.build(), null, null, null, null);
        List<ContactTag> contactTags = new LinkedList<>();
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    final ContactTag newContactTag = (ContactTag) ContactTag.parse(context, cursor);
                    contactTags.add(newContactTag);
                }
            } finally {
                cursor.close();
            }
        }
        return contactTags;
    }

    /**
     * Returns the distinct Contacts associated with this session, according to ContactTag records.
     * @param context Application context.
     * @param excludeLocal If true, excludes contacts that have the local phone number.
     * @return A List containing the distinct contacts.
     */
    private List<Contact> getContactSetAsList(Context context, boolean excludeLocal){
        List<ContactTag> contactTags = getContactTags(context);
        List<Contact> contacts = new ArrayList<>();
        Set<Long> alreadyAdded = new HashSet<>();

        // The device's own number, which PhoneNumberUtils.compare checks against every number of
        // each contact when excludeLocal is set.
        String localPhoneNumber = PhoneNumber.getLocalPhoneNumber(context);

        for(ContactTag tag : contactTags){
            final Contact contact = tag.getContact();
            // Tags without a contact are skipped, and contacts are deduplicated by id in
            // first-seen order. For example, tags for contacts 7, 7 and 9 give [7, 9]. A contact
            // excluded as local is not recorded, so it is checked again on later tags and excluded
            // again.
            if ( contact != null && !alreadyAdded.contains(contact.getId()) ) {
                boolean isLocal = false;
                if( excludeLocal) {
                    for (PhoneNumber pn : contact.getPhoneNumbers(context)) {
                        if (PhoneNumberUtils.compare(pn.getPhoneNumber(), localPhoneNumber)) {
                            isLocal = true;
                            break;
                        }
                    }
                }
                if ( !isLocal ){
                    alreadyAdded.add(contact.getId());
                    contacts.add(contact);
                }
            }
        }


        return contacts;
    }

    public List<TextTag> getTextTags(Context context) {
        if(Log.isLoggable(LOG_TAG, Log.VERBOSE)){
            Log.v(LOG_TAG, "getting text tags in DB related to Session with ID: " + this.id);
        }

        // Reads the events/textTags sub-path and casts each parsed row to TextTag. A null cursor
        // gives an empty list.
        ContentResolver contentResolver = context.getContentResolver();
        Uri.Builder builder = getUriBuilder();
        builder.appendPath("events");
        builder.appendPath("textTags");
        Cursor cursor = contentResolver.query(builder.build(), null, null, null, null);
        List<TextTag> textTags = new LinkedList<>();
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    final TextTag newTextTag = (TextTag) TextTag.parse(context, cursor);
                    textTags.add(newTextTag);
                }
            } finally {
                cursor.close();
            }
        }
        return textTags;
    }

    public int deleteTags(Context context, List<? extends Tag> tags) {
        int numDeleted = 0;
        // Counts only tags whose delete returned true. The session is marked changed and its URI
        // notified even when none were deleted or the list is empty.
        for (Tag tag : tags) {
            if (tag.delete(context)) {
                numDeleted++;
            }
        }
        markSessionDataChanged(context, this.id);

        // Notify subscribers
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(getUriBuilder().build(), null);

        return numDeleted;
    }

    static void markSessionDataChanged(Context context, int id) {
        ContentValues cv = new ContentValues();
        // The same version bump as saveValues, applied by id without a Session object. Session
        // objects already in memory keep their old versionCode until they refresh.
        String verCode = UUID.randomUUID().toString();
        long verTime = System.currentTimeMillis();
        SyncState state = SyncState.UNSYNCHRONIZED;
        cv.put("versionCode", verCode);
        cv.put("versionTime", verTime);
        cv.put("syncState", state.toString());
        ContentResolver resolver = context.getContentResolver();
        int numUpdated = resolver.update(
                CogiContract.Session.URI,
                cv,
                "_id = ?",
                new String[]{Integer.toString(id)});
        // Both the success and failure messages appear only when DEBUG logging is enabled.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            if (numUpdated == 1) {
                Log.d(LOG_TAG, "mark data changed for session, " + id);
            } else {
                Log.w(LOG_TAG, "failed to mark data changed for session, " + id);
            }
        }
        CogiSyncService.requestSyncCurrentUser(context);
    }

    public String toString() {
        // Lists every persisted field except defaultTitle.
        String text = "Session { id: " + this.id;
        text += ", uuid: " + this.uuid;
        text += ", title: " + this.title;
        text += ", startTime: " + this.startTime;
        text += ", lastActivityTime: " + this.lastActivityTime;
        text += ", sessionFlags: " + this.sessionFlags;
        text += ", creator: " + this.creator;
        text += ", link: " + this.link;
        text += ", syncState: " + this.syncState;
        text += ", versionCode: " + this.versionCode;
        text += ", lastVersionCode: " + this.lastVersionCode;
        text += ", versionTime: " + this.versionTime;
        text += ", isDeleted: " + this.isDeleted;
        text += " }";
        return text;
    }

    static Session parse(Cursor cursor) {
        Session session;
        // Column indexes are found by name, so the projection order does not matter. parse reads
        // only the row the cursor is on, and the caller positions it first.
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("title");
        int defaultTitleIndex = cursor.getColumnIndex("defaultTitle");
        int startTimeIndex = cursor.getColumnIndex("startTime");
        int lastActivityTimeIndex = cursor.getColumnIndex("lastActivity");
        int flagsIndex = cursor.getColumnIndex("flags");
        int creatorIndex = cursor.getColumnIndex("creator");
        int linkIndex = cursor.getColumnIndex("link");
        int syncStateIndex = cursor.getColumnIndex("syncState");
        int uuidIndex = cursor.getColumnIndex("uuid");
        int versionCodeIndex = cursor.getColumnIndex("versionCode");
        int lastVersionCodeIndex = cursor.getColumnIndex("lastVersionCode");
        int versionTimeIndex = cursor.getColumnIndex("versionTime");
        int isDeletedIndex = cursor.getColumnIndex("isDeleted");

        session = new Session(
                cursor.getString(creatorIndex),
                cursor.getInt(idIndex),
                cursor.getString(titleIndex),
                cursor.getString(defaultTitleIndex),
                cursor.getLong(startTimeIndex),
                cursor.getLong(lastActivityTimeIndex),
                cursor.getInt(flagsIndex),
                cursor.getString(linkIndex),
                SyncState.valueOf(cursor.getString(syncStateIndex)),
                cursor.getString(uuidIndex),
                cursor.getString(versionCodeIndex),
                cursor.getString(lastVersionCodeIndex),
                cursor.getLong(versionTimeIndex),
                cursor.getInt(isDeletedIndex) == 1);
        return session;
    }

    static List<Session> parseMultiple(Cursor cursor) {
        List<Session> out = new ArrayList<>();

        Session session;
        // Indexes are computed once for the whole cursor. The loop advances with moveToNext from
        // the current position, so a fresh cursor yields every row in its order.
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("title");
        int defaultTitleIndex = cursor.getColumnIndex("defaultTitle");
        int startTimeIndex = cursor.getColumnIndex("startTime");
        int lastActivityTimeIndex = cursor.getColumnIndex("lastActivity");
        int flagsIndex = cursor.getColumnIndex("flags");
        int creatorIndex = cursor.getColumnIndex("creator");
        int linkIndex = cursor.getColumnIndex("link");
        int syncStateIndex = cursor.getColumnIndex("syncState");
        int uuidIndex = cursor.getColumnIndex("uuid");
        int versionCodeIndex = cursor.getColumnIndex("versionCode");
        int lastVersionCodeIndex = cursor.getColumnIndex("lastVersionCode");
        int versionTimeIndex = cursor.getColumnIndex("versionTime");
        int isDeletedIndex = cursor.getColumnIndex("isDeleted");

        while (cursor.moveToNext()) {
            session = new Session(
                    cursor.getString(creatorIndex),
                    cursor.getInt(idIndex),
                    cursor.getString(titleIndex),
                    cursor.getString(defaultTitleIndex),
                    cursor.getLong(startTimeIndex),
                    cursor.getLong(lastActivityTimeIndex),
                    cursor.getInt(flagsIndex),
                    cursor.getString(linkIndex),
                    SyncState.valueOf(cursor.getString(syncStateIndex)),
                    cursor.getString(uuidIndex),
                    cursor.getString(versionCodeIndex),
                    cursor.getString(lastVersionCodeIndex),
                    cursor.getLong(versionTimeIndex),
                    cursor.getInt(isDeletedIndex) == 1);

            out.add(session);
        }

        return out;
    }


    //---------------------------------------------------------------------------------------------------
    //
    //                                     observers and parcelable
    //
    //---------------------------------------------------------------------------------------------------

    /**
     * An observer that can receive events through an handler.
     */
    public static abstract class Observer {
        /**
         * The handler is fixed at construction; null means callbacks run on whatever thread
         * delivers the change.
         */
        private final Handler handler;

        /**
         * Sets the handler to receive events with.
         * @param handler The handler to receive events with, or null to run it on the caller's thread.
         */
        public Observer( Handler handler){
            this.handler = handler;
        }

        /**
         * Posts the event to the handler, or runs it directly if there is no handler.
         * @param selfChange Is the change a result of the user's own change?
         * @param session What was changed.
         */
        private void runOnChange(final boolean selfChange, final Session session) {
            // With a handler, onChange runs later on that handler's thread. Without one, it runs
            // at once on the calling thread.
            if (handler != null) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        Observer.this.onChange(selfChange, session);
                    }
                });
            } else {
                onChange(selfChange, session);
            }
        }

        /**
         * This method is called whenever a relevant session change occurs.
         *
         * @param selfChange  Indicates if the change was a result of the current user's changes.
         * @param session The session that has changed.
         */
        public abstract void onChange(boolean selfChange, Session session);
    }

    /**
     * A content observer that listens for changes to the session and informs
     * observers about changes to the session.
     */
    private class InternalObserver extends ContentObserver {
        /**
         * A HashSet, so an Observer instance registered twice is kept once, and one
         * unregisterObserver call removes it.
         */
        private transient final Set<Observer> observers;

        InternalObserver(Handler handler){
            // Passes the handler to ContentObserver, which uses it to decide on which thread
            // onChange from the resolver arrives.
            super(handler);
            this.observers = new HashSet<>();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Our content has changed, notify everyone.
            if ( observers.size() > 0 ) {
                // Every registered Observer is told, in the set's unspecified order, and receives
                // this Session instance.
                for (Observer occurringObserver : observers) {
                    occurringObserver.runOnChange(selfChange, Session.this);
                }
            } else {
                // With no observers we shouldn't be registered.
                // Something went wrong.
                Log.w(LOG_TAG, "There are no observers registered for this session, so the contentobserver shouldn't be registered, but the onChange has been called.");
            }
        }

        /**
         * Starts listening for changes to the session.
         * @param context Application context
         */
        private void register(Context context){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Registerring content observer for Session " + id + ", '" + title + "'");
            }
            ContentResolver resolver = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(CogiContract.Session.URI, id);
            // notifyForDescendants is false, so changes reported only for URIs below this
            // session's row URI do not trigger it.
            resolver.registerContentObserver( uri, false, this);
        }

        /**
         * Un-registers observer if it is no longer needed
         * @param context Application context
         */
        private void unregister(Context context){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Unregisterring content observer for Session " + id + ", '" + title + "'");
            }
            final ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(this);
        }

        /**
         * Register an observer. Use this rather than directly adding to the instance's observers
         * so that the content observer is registered when the first observer is added.
         * @param context Application context.
         * @param observer The observer in question.
         */
        void registerObserver(Context context, Observer observer) {
            // The provider registration happens only when going from no observers to one, so one
            // Session holds a single resolver registration however many Observers it has.
            if ( observers.size() < 1 ) {
                // no observers, the contentobserver should be registered.
                register(context);
            }
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Adding observer for Session " + id + ", '" + title + "'");
            }
            observers.add(observer);
        }

        /**
         * Un-register an observer. Use this rather than directly removing from the instance's observers
         * so that the content observer is unregistered once the observer list is empty.
         * @param context Application context.
         * @param observer The observer in question.
         */
        void unregisterObserver(Context context, Observer observer) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Removing observer for Session " + id + ", '" + title + "'");
            }
            observers.remove(observer);
            // The last removal unregisters from the resolver, so a Session without Observers
            // receives no further change callbacks.
            if ( observers.size() < 1 ) {
                // There are no more observers, unregister self.
                unregister(context);
            }
        }
    }

    // One InternalObserver per Session, created with no handler; each Observer's own handler then
    // decides where its callback runs. It is not parceled, so a Session rebuilt by CREATOR starts
    // with no observers.
    private final transient InternalObserver observer = new InternalObserver(null);

    public void registerObserver(Context context, Observer observer){
        // A null Observer is rejected before it can enter the set, where runOnChange would later
        // fail on it.
        if(observer == null){
            throw new NullPointerException("Session observer cannot be null.");
        }
        this.observer.registerObserver(context, observer);
    }

    public void unregisterObserver(Context context, Observer observer){
        this.observer.unregisterObserver(context, observer);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes fields in the order CREATOR reads them: id, startTime, title, defaultTitle,
        // lastActivityTime, flags, creator, link, state name, uuid, versionCode, lastVersionCode,
        // versionTime, then isDeleted as 1 or 0.
        parcel.writeInt(id);
        parcel.writeLong(startTime);
        parcel.writeString(title);
        parcel.writeString(defaultTitle);
        parcel.writeLong(lastActivityTime);
        parcel.writeInt(sessionFlags);
        parcel.writeString(creator);
        parcel.writeString(link);
        parcel.writeString(syncState.toString());
        parcel.writeString(uuid);
        parcel.writeString(versionCode);
        parcel.writeString(lastVersionCode);
        parcel.writeLong(versionTime);
        parcel.writeInt(isDeleted ? 1 : 0);
    }

    //---------------------------------------------------------------------------------------------------
    //
    //                            standard java methods: hashCode, equals
    //
    //---------------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Depends only on id, matching equals. For example, id 5 hashes to 7998. Sessions not yet
        // inserted all have id 0, so they hash alike and compare equal.
        final int prime = 7993; // an arbitrary constant for the session class
        int hashCode = prime + this.id;
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the class is exactly Session and the ids match; title, state and every
        // other field are ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Session that = (Session) obj;
        if (this.id != that.id)
            return false;
        return true;
    }

    //---------------------------------------------------------------------------------------------------
    //
    //                           private helper functions
    //
    //---------------------------------------------------------------------------------------------------

    private String emptyIfNull(String string) {
        // Turns null into an empty string so the name helpers can call length and charAt on it.
        if(string == null) return "";
        return string;
    }
}
