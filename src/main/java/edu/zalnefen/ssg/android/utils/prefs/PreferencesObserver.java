/*
 * Forwards provider change notifications to a set of listeners, passing each one the Preferences
 * it was built with. It registers itself on the preferences base URI, descendants included, when
 * the first listener arrives. It unregisters when the last listener leaves, so it stays registered
 * only while it has listeners. All three methods synchronize on the observer.
 */
package edu.zalnefen.ssg.android.utils.prefs;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class PreferencesObserver extends ContentObserver {
    private final Preferences preferences;
    /**
     * A set, so registering the same listener twice keeps one entry and a single unregister
     * removes it.
     */
    private final Set<PreferenceChangeListener> listeners = new HashSet<PreferenceChangeListener>();

	public PreferencesObserver(Preferences p, Handler h) {
		super(h);
		this.preferences = p;
	}

    public synchronized void registerListener(PreferenceChangeListener l) {
        if(listeners.isEmpty()) {
            preferences.context.getContentResolver().registerContentObserver(
                    PreferencesContract.getBaseUri(preferences.authority),
                    true,
                    this);
        }
        listeners.add(l);
    }

    public synchronized void unregisterListener(PreferenceChangeListener l) {
        listeners.remove(l);
        if(listeners.isEmpty()) {
            preferences.context.getContentResolver().unregisterContentObserver(this);
        }
    }

	@Override
	public synchronized void onChange(boolean selfChange, Uri uri) {
		for(PreferenceChangeListener l : listeners) {
			l.onPreferencesChanged(preferences);
		}
	}
}
