/*
 * Preference row whose title is the persisted username, or a get-started prompt with a log-in or
 * sign-up summary when no name is stored. update() re-reads the persisted string whenever the
 * initial value is set, the preference changes or its state is restored. A click opens the user
 * selector activity.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.account.CurrentUserSelectorActivity;

public class AccountPreference extends Preference {

    /**
     * Sentinel default for getPersistedString, so "nothing stored" can be told apart from any real
     * username.
     */
    private static final String BOGUS_USERNAME = "@_%!..NOBODY_EVER^Picks$this";
    public static final String LOG_TAG = "AccountPreference";

    private String username;

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        update();
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        update();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        update();
    }

    public void update() {
        if (isPersistent()) {
            username = getPersistedString(BOGUS_USERNAME);
            // A value other than the sentinel is treated as the username; the summary is cleared
            // so the prompt text does not remain.
            if (!BOGUS_USERNAME.equals(username)) {
                setTitle(username);
                setSummary("");
                return;
            }
        }

        // Reached when the preference is not persistent or no username is stored.
        setTitle(R.string.get_started);
        setSummary(R.string.log_in_or_sign_up);
    }

    @Override
    protected void onClick() {
        // Don't call super();
        Context context = getContext();
        final Intent intent = new Intent(context, CurrentUserSelectorActivity.class);
        context.startActivity(intent);
    }
}
