/*
 * Wraps an Android account of a fixed account type as an app user, and routes per-user work to the
 * system account store, the app's content provider and the authenticator helpers. Static factories
 * find or create the account. Instance methods then read or write data stored on that account,
 * such as subscriptions, sync status, payment details and terms acceptance, or query provider
 * tables filtered by the account name. A User whose account is null stands for "no signed-in
 * user": most methods check for that and return a default instead of touching the system. The
 * class is parcelable, and only the account crosses the parcel.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.account.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UserInfoTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class User implements Parcelable {
    public static final String ACCOUNT_TYPE = "com.cogi";
    /**
     * Rebuilds a User from the single account that writeToParcel wrote, so the parcel layout of
     * the two methods must stay in step.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            ClassLoader loader = getClass().getClassLoader();
            Account account = source.readParcelable(loader);
            return new User(account);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public static final String LOG_TAG = "CogiUser";
    private static final int SERIALIZATION_VERSION = 0;

    /**
     * Feature names that hasFeature looks for in the feature list parsed from the stored
     * subscription info.
     */
    public static interface Feature {
        public static final String SCRIBE = "SCRIBE";
        public static final String SCRIBE_PENDING_BILLING = "SCRIBE_PENDING_BILLING";
        public static final String PHONE = "PHONE";
        public static final String PHONE_PENDING_BILLING = "PHONE_PENDING_BILLING";
        public static final String CLOUD = "CLOUD";
    }


    /**
     * The only state of a User; equality, hashing and parceling all depend on this field alone,
     * and null means no matching system account.
     */
    private final Account account;

    public User(Account account) {
        this.account = account;
    }

    /**
     * Matches the name without regard to case against every account of this type and takes the
     * first hit. For example, "Ann@x" finds an account named "ann@x". When nothing matches or the
     * name is null or empty, it still returns a User, but with a null account, so callers must
     * check hasAccount instead of testing for null.
     */
    public static User get(Context context, String username) {
		/*
		 * Search for account in system. If one isn't found, return a User with
		 * null user name.
		 */
        Account account = null;
        if (username != null && !username.isEmpty()) {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am
                    .getAccountsByType(ACCOUNT_TYPE);
            for (Account acct : accounts) {
                if (acct.name.toLowerCase().equals(username.toLowerCase())) {
                    account = acct;
				/*
				 * break here, because only one account with name is expected
				 */
                    break;
                }
            }
            if (account != null) {
                return new User(account);
            } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "No account with username, '" + username
                        + "', was found to User.get()");
            }
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "Account with null or empty username could not be found to User.get().");
        }
        return new User(null);
    }

    /**
     * Wraps the given account with no lookup, so a null account gives a user for whom hasAccount
     * is false.
     */
    public static User get(Account account) {
        return new User(account);
    }

    /*
     * Depending on whether a user account exists or not, adds a new account with
     * or changes the password of the current account.
     */
    public static User createNew(Context context, String username,
                                 String password, UserInfoTranslator userInfo)
            throws JSONException {
        // The username must not be null, because it is lowercased for the case-insensitive match.
        final AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account a : accountManager.getAccountsByType(User.ACCOUNT_TYPE)) {
            if (a.name.toLowerCase().equals(username.toLowerCase())) {
                account = a;
                break;
            }
        }

        if (account != null) {
            // An existing account keeps its stored user data, and only the password is replaced.
            accountManager.setPassword(account, password);
        } else {

            account = new Account(username, User.ACCOUNT_TYPE);
            // A new account is added with no initial user data; subscription info is written
            // afterward, once the account exists.
            accountManager.addAccountExplicitly(account, password, null);
        }

        // In order for SyncAdapter framework to automatically sync, set the
        // results to true.
        ContentResolver.setIsSyncable(account, "edu.zalnefen.cnse.android.cogi", 1);
        // Sync is turned on for the account and the app's content authority before the user data
        // is stored, so a freshly created account takes part in automatic sync.
        ContentResolver.setSyncAutomatically(account, "edu.zalnefen.cnse.android.cogi",
                true);

        User newUser = new User(account);
        // Stores the server's subscription info on the account, where hasFeature, getSubscriptions
        // and getTranscriptionRate later read it.
        newUser.setUserSubscriptionInfo(context, userInfo);
        return newUser;
    }

    /**
     * Counts sessions that started strictly between the two times and that belong to this user or
     * to no one. With the name "Ann", the arguments are [start, end, "", "ann"]. The empty third
     * argument matches rows whose creator is blank, and the fourth matches this user's creator in
     * any case. Without a name, only the first three arguments exist. The result is -1 when the
     * provider returns no cursor or no row.
     */
    public int getCountSessions(Context context, long startTime, long endTime) {
        String query = "startTime > ? AND startTime < ?";
        String username = this.getName();
        String[] queryParams = null;
        query += " AND (creator IS NULL OR lower(creator)=?";
        if (username != null && !username.isEmpty()) {
            query += " OR creator=? COLLATE NOCASE";
            queryParams = new String[4];
            queryParams[3] = username.toLowerCase();
        } else {
            queryParams = new String[3];
        }
        query += " )";
        queryParams[0] = Long.toString(startTime);
        queryParams[1] = Long.toString(endTime);
        queryParams[2] = "";
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{"COUNT(*)"};
        Cursor cursor = resolver.query(CogiContract.Session.URI,
                projection, query, queryParams, null);
        // Stays -1 as a failure marker, so callers can tell a failed query from a real count of
        // zero.
        int count = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                } else {
                    Log.w(LOG_TAG, "failed to get Session count");
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * @return the name of this user
     */
    public String getName() {
        if (this.account != null) {
            return this.account.name;
        }
        return null;
    }


    /**
     * @return true if this user is found to the system, otherwise; false.
     */
    public boolean hasAccount() {
        return this.account != null;
    }


    public Account getAccount() {
        return this.account;
    }

    /**
     * Blocks the calling thread for up to timeout seconds while the account manager gets a token.
     * With no account, it returns null without any request.
     */
    public String getAuthToken(Context context, long timeout)
            throws OperationCanceledException, IOException,
            AuthenticatorException, UserNotLoggedInException {
        String authToken = null;
        if (this.account != null) {
            AccountManagerFuture<Bundle> resultFuture = CogiAuthenticatorService
                    .getAuthToken(context, account, null);
            Bundle result = resultFuture.getResult(timeout,
                    TimeUnit.SECONDS);
            // A result bundle with no token means the authenticator could not produce one, and the
            // whole bundle is passed on in the exception so the caller can act on what it holds.
            if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            } else {
                throw new UserNotLoggedInException(result);
            }
        }
        return authToken;
    }

    /**
     * Adds a new Notebook to the persistent storage for a user, using a
     * ContentProvider.
     *
     * @return Notebook
     */
    public Notebook newNotebook(Context context, String title) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "adding new Notebook to DB...");
        }
        // Id 0 is a placeholder; the row is attributed to this user's name, which is null when
        // there is no account.
        Notebook notebook = new Notebook(0, title, this.getName());
        // A negative insert result means the provider rejected the row, and then null is returned
        // instead of a notebook.
        if (notebook.insert(context) >= 0) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Notebook added, " + notebook.toString());
            }
            return notebook;
        } else {
            Log.w(LOG_TAG, "failed to add Notebook with title, '" + title
                    + "'");
            return null;
        }
    }

    /**
     * Retrieves the current Notebook for this user. If the current notebook is
     * not yet defined, a new notebook will be defined and returned.
     *
     * @return the user's current Notebook
     */
    public Notebook getCurrentNotebook(Context context) {

        /*
         * This will always pick the first notebook listed by getNotebooks().
         */
        List<Notebook> notebooks = this.getNotebooks(context);
        // When the user has no notebook, one is created with the localized default title. If that
        // insert fails, newNotebook returns null, and that null becomes the returned value.
        if (notebooks.size() < 1) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "No current notebook for user, " + getName()
                        + ", so a default will be created.");
            }
            notebooks.add(newNotebook(context, context.getResources()
                    .getString(R.string.default_notebook_title)));
        }
        return notebooks.get(0);
    }

    /**
     * Returns the list of notebooks using a ContentProvider.
     *
     * @return List<Notebook>
     */
    public List<Notebook> getNotebooks(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "searching Notebooks in DB");
        }
        ContentResolver resolver = context.getContentResolver();
        List<Notebook> notebooks = new ArrayList<Notebook>();
        String whereClause;
        String[] whereArgs;
        String username = this.getName();
        if (username != null && !username.isEmpty()) {
            whereClause = "lower(creator)=?";
            whereArgs = new String[1];
            whereArgs[0] = username.toLowerCase();
        } else {
            whereClause = "creator IS NULL OR creator=?";
            whereArgs = new String[1];
            whereArgs[0] = "";
        }
        Cursor cursor = resolver.query(CogiContract.NOTEBOOK.uri, null,
                whereClause, whereArgs, null);
        if (cursor != null) {
            try {
                // Column indexes are looked up once and then reused for each row.
                int idColIndex = cursor.getColumnIndex("_id");
                int titleColIndex = cursor.getColumnIndex("title");
                int creatorColIndex = cursor.getColumnIndex("creator");
                while (cursor.moveToNext()) {
                    notebooks.add(new Notebook(cursor
                            .getInt(idColIndex), cursor
                            .getString(titleColIndex), cursor
                            .getString(creatorColIndex)));
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {

                    Log.d(LOG_TAG, "number of Notebooks found: "
                            + notebooks.size());
                }
            } finally {
                cursor.close();
            }
        }
        return notebooks;
    }

    /**
     * Find texts with any of the member words.
     */
    public List<Text> findTexts(Context context, String[] members) {
        return Text.find(context, this.getName(), members);
    }

    /**
     * Find contacts with matching name.
     */
    public List<Contact> findContacts(Context context, String name) {
        return Contact.find(context, this.getName(), name);
    }

    public List<Text> getRecentTexts(Context context) {
        return Text.getRecent(context, this.getName());
    }

    public List<Contact> getRecentTagContacts(Context context) {
        return Contact.getRecentTag(context, this.getName());
    }

    /**
     * Returns false until subscription info is stored on the account. When none is stored yet, it
     * starts the background updater and answers false for now, so a later call can see the
     * refreshed features. A parse error also yields false.
     */
    public boolean hasFeature(Context context, String feature) {
        boolean hasFeature = false;
        if (account != null) {
            UserInfoTranslator userInfo = getUserSubscriptionInfo(context);
            if (userInfo != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "hasFeature, " + account.name + ", has no userInfo");
                }
                try {
                    hasFeature = userInfo.getAllFeatures().contains(feature);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Couldn't parse features from user, "
                            + account.name + ", subscription info.", e);
                }

            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "hasFeature, requesting userInfo update for " + account.name);
                }
                UserInfoUpdater.startService(context, this);
            }
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "hasFeature(..., " + feature + "): "
                    + hasFeature);
        }
        return hasFeature;
    }


    /**
     * Picks the first subscription whose offer exists and is not a child offer. For example,
     * [child A, parent B] gives B, and [child A, child B] falls back to A. An empty array gives
     * null.
     */
    public Subscription getPrimarySubscription(Subscription[] subscriptions) {
        // Return the first subscription with a non-child offer, falling back to the first one
        Subscription primSub = null;
        for (Subscription sub : subscriptions) {
            Offer subOffer = sub.getOffer();
            if (subOffer != null && !subOffer.isChild()) {
                primSub = sub;
                break;
            }
        }
        if (primSub == null && subscriptions.length > 0) {
            primSub = subscriptions[0];
        }
        return primSub;
    }

    /**
     * Reads the subscriptions stored on the account, so the result reflects the last saved info
     * and not a fresh server call.
     */
    public Subscription getPrimarySubscription(Context context) {
        Subscription[] subscriptions = getSubscriptions(context);
        return getPrimarySubscription(subscriptions);
    }

    /**
     * Sets the user's locally stored subscription information
     */
    public void setUserSubscriptionInfo(Context context,
                                        UserInfoTranslator userInfo) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "setUserSubscriptionInfo for "
                            + (account != null ? account.name : "null"));
        }
        // Without an account there is nowhere to store the info, so the call does nothing.
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager != null) {
                CogiAuthenticator.setUserInfo(account, accountManager, userInfo);
            }
        }
    }

    /**
     * Central reader for the stored subscription info; it returns null when there is no account or
     * when nothing has been stored yet.
     */
    private UserInfoTranslator getUserSubscriptionInfo(Context context) {
        UserInfoTranslator thisUserInfo = null;
        if (account != null) {
            AccountManager accountManager = AccountManager
                    .get(context);
            if (accountManager != null) {
                thisUserInfo = CogiAuthenticator.getUserInfo(
                        account, accountManager);
            }
        }
        return thisUserInfo;
    }

    public Subscription[] getSubscriptions(Context context) {
        // An empty array is the result when no info is stored or the stored info fails to parse.
        Subscription[] subscriptions = {};
        UserInfoTranslator userInfo = getUserSubscriptionInfo(context);
        if (userInfo != null) {
            try {
                subscriptions = userInfo.getSubscriptions();
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Couldn't parse user, "
                        + account.name + ", subscriptions.");
            }
        }
        return subscriptions;
    }


    /**
     * Returns NaN when the rate is unknown: no stored info, no minimum in it, or a parse error.
     * Callers must test with Double.isNaN, since NaN never compares equal. Missing info also
     * starts the background updater, as hasFeature does.
     */
    public double getTranscriptionRate(Context context) {
        double transRate = Double.NaN;
        UserInfoTranslator userInfo = getUserSubscriptionInfo(context);
        if (userInfo != null) {
            try {
                Double min = userInfo.getMinTranscriptionRate();
                if (min != null) {
                    transRate = min;
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG,
                        "Could not parse minimum transcription rate for user, "
                                + account.name);
            }
        } else {
            UserInfoUpdater.startService(context, this);
        }
        return transRate;
    }

    /**
     * Stores the sync status on this user's account through the authenticator helper.
     */
    public void setSyncStatusData(Context context, SyncStatus syncStatus) {
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager != null) {
            CogiAuthenticator.setSyncStatus(account, accountManager, syncStatus);
        }
    }

    public SyncStatus getSyncStatus(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager != null) {
            return CogiAuthenticator.getSyncStatus(account, accountManager);
        }
        // When no account manager is available, a new default status is returned instead of null.
        return new SyncStatus();
    }

    public PaymentDetails getPaymentDetails(Context context) {
        PaymentDetails details = null;
        if (this.account != null) {
            AccountManager am = AccountManager.get(context);
            details = CogiAuthenticator.getPaymentDetails(account, am);
        }
        return details;
    }

    public void setPaymentDetails(Context context, BillingInfo info) {
        if (this.account != null) {
            AccountManager am = AccountManager.get(context);
            // Keeps only the last four characters of the card string. For example, a 16-digit card
            // keeps its final 4, so the card value must have at least four characters.
            PaymentDetails details = new PaymentDetails(info.getCard().substring(
                    (info.getCard().length() - 4)), info.getType(), info
                    .getName(), info.getExpires(), info.getZip());
            CogiAuthenticator.setPaymentDetails(this.account, am, details);
        }
    }

    public void setPaymentDetails(Context context, PaymentDetails details) {
        if (this.account != null) {
            AccountManager am = AccountManager.get(context);
            CogiAuthenticator.setPaymentDetails(this.account, am, details);
        }
    }

    /**
     * Loads the stored subscriptions and applies the same rule as the overload below.
     */
    public boolean canChangeOfferTo(Offer offer, Context context) {
        final Subscription[] subscriptions = getSubscriptions(context);
        return canChangeOfferTo(offer, subscriptions);
    }

    /**
     * Only a move to the standard trial is restricted. It is allowed when there is no primary
     * subscription, or when the primary offer is pay-as-you-go, free app without billing, or
     * legacy guest. Every other target offer is always allowed.
     */
    public boolean canChangeOfferTo(final Offer offer, final Subscription[] subscriptions) {
        if (offer.equals(Offer.KnownOffer.STANDARD_TRIAL)) {
            final Subscription primSub = getPrimarySubscription(subscriptions);
            if (primSub != null &&
                    !Offer.KnownOffer.PAYG.equals(primSub.getOffer()) &&
                    !Offer.KnownOffer.APP_FREE_NO_BILLING.equals(primSub.getOffer()) &&
                    !Offer.KnownOffer.LEGACY_GUEST.equals(primSub.getOffer())) {
                return false;
            }
        }
        return true;
    }

    public boolean hasAcceptedCallToS(Context context) {
        if (this.account != null) {
            AccountManager am = AccountManager.get(context);
            return CogiAuthenticator.hasAcceptedCallsToS(this.account, am);
        }
        return false;
    }

    public void setHasAcceptedCallToS(Context context, boolean hasAccepted) {
        if (this.account != null) {
            AccountManager am = AccountManager.get(context);
            CogiAuthenticator.setHasAcceptedCallsToS(this.account, am, hasAccepted);
        }
    }

    /**
     * Defaults to true, so a user without an account or account manager is treated as having an
     * invalid card.
     */
    public boolean hasInvalidCreditCard(Context context) {
        boolean result = true;
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager != null) {
                result = CogiAuthenticator.hasInvalidCreditCard(account, accountManager);
            }
        }
        return result;
    }

    /**
     * Asks the content provider to remove this User account's ownership from
     * its stored data. This is not to be confused with removing the account
     * itself.
     */
    public int removeOwnership(Context context) {
        int rowsUpdated = 0;
        if (this.account != null) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("oldcreator", this.account.name);
            rowsUpdated = cr.update(
                    Uri.parse("content://edu.zalnefen.cnse.android.cogi"
                            + "/removeownership"), cv, null, null);
        }
        return rowsUpdated;
    }

    /**
     * Remove's the User's account completely from the system.
     */
    public void removeAccount(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        // From API 22 the account is removed at once, without the authenticator; older releases
        // use the asynchronous removal with no callback, so it may finish after this method
        // returns.
        if (Build.VERSION.SDK_INT >= 22) {
            accountManager.removeAccountExplicitly(this.account);
        } else {
            accountManager.removeAccount(this.account, null, null);
        }
    }

    /**
     * Reports false for a user without an account, and otherwise the inverse of the automatic-sync
     * flag that createNew turns on.
     */
    public boolean hasSyncDisabled() {
        boolean result = false;
        if (this.account != null) {
            result = !ContentResolver.getSyncAutomatically(account, "edu.zalnefen.cnse.android.cogi");
        }
        return result;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // User has only one member, which is the Android Account. Therefore,
        // only write this to the parcel.
        dest.writeParcelable(this.account, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "User [account=" + account + "]";
    }


    @Override
    public int hashCode() {
        // Mirrors equals by hashing only the account, so a user with no account hashes to 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((account == null) ? 0 : account.hashCode());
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
        // Compares exact classes, so an instance of a subclass never equals a plain User even with
        // the same account.
        if (getClass() != obj.getClass()) {
            return false;
        }
        User other = (User) obj;
        if (account == null) {
            return other.account == null;
        } else return account.equals(other.account);
    }

    /**
     * Asks the provider for this account's frequent numbers by passing the account name as a query
     * parameter instead of a selection. Columns are read by position: number, call count and last
     * call time. Rows with a null number are skipped. The list is empty when the context or
     * account is null or no cursor comes back.
     */
    public List<FrequentCallToNumber> getFrequentPhoneNumbers(Context context) {
        List<FrequentCallToNumber> frequentCalls = new LinkedList<User.FrequentCallToNumber>();
        if (context != null && this.account != null) {
            ContentResolver cr = context.getContentResolver();
            Uri queryUri = CogiContract.Users.FrequentPhoneNumbers.URI.buildUpon()
                    .appendQueryParameter("accountName", this.getAccount().name)
                    .build();
            String[] projection = null;
            String selection = null;
            String sortOrder = null;
            String[] selectionArgs = null;
            Cursor cursor = cr.query(queryUri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String address = cursor.getString(0);
                        int count = cursor.getInt(1);
                        long callTime = cursor.getLong(2);
                        if (address != null && cursor.getCount() > 0) {
                            FrequentCallToNumber frequentCall = new FrequentCallToNumber();
                            frequentCall.setPhoneNumber(address);
                            frequentCall.setCount(count);
                            frequentCall.setLastCallTime(callTime);
                            frequentCalls.add(frequentCall);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return frequentCalls;
    }

    /**
     * Mutable holder for one row of the frequent-number query, filled through its setters by
     * getFrequentPhoneNumbers.
     */
    public static class FrequentCallToNumber {
        private String phoneNumber;
        private int count;
        private long lastCallTime;

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setLastCallTime(long lastCallTime) {
            this.lastCallTime = lastCallTime;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public int getNumberCount() {
            return count;
        }

        public long getLastCallTime() {
            return lastCallTime;
        }

        @Override
        public String toString() {
            // The text shows the number and count only; the last call time is left out.
            String s = "";
            s += "phoneNumber: " + phoneNumber + ", ";
            s += "count: " + count;
            return s;
        }
    }
}
