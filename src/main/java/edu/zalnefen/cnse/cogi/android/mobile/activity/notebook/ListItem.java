package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

/**
 * Abstract interface intended to represent an item in a list.  The only methods required allow
 * distinguishing between items that have the concept of a "session" and those that do not.  The
 * purpose is to allow for sections in a user's notebooks.
 */
interface ListItem {
    /**
     * Indicates whether a list item represents a session.  This is useful for distinguishing
     * actual sessions the user has recorded in their notebook, from non-session entries like
     * headers and sections.
     * @return true if the item represents an actual session object, false otherwise.
     */
    boolean isSession();
}
