/*
 * Declares the contract for session events, which expose a title, a time and a type, plus a
 * comparator that orders them by time.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * An event that occurred during a {@link Session}
 */
public interface Event extends Parcelable {

    enum Type {
        NOTE, TAG, TAG_GROUP
    }

    Comparator<Event> TIME_COMPARATOR = new Comparator<Event>() {
        @Override
        public int compare(Event e1, Event e2) {
            final long t1 = e1.getEventTime();
            final long t2 = e2.getEventTime();
            // Compares explicitly instead of subtracting, which could overflow on long times.
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    };

    String getEventTitle(Context context);
    long getEventTime();
    Type getEventType();

}
