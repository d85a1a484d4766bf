package edu.zalnefen.cnse.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

import edu.zalnefen.cnse.android.util.Log;

/**
 * Input filter that prevents a number greater than a given value being typed.
 */
public class MaxValueInputFilter implements InputFilter {

    private static final String LOG_TAG = "MaxValueInputFilter";

    /** Max number allowed. */
    private final int maxValue;

    public MaxValueInputFilter(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "filter('" + source + "', "+ start + ", " + end + ", '" + dest + "', " +
                    dstart + ", " + dend + ")");
        }

        // Concatenate what is in the text box after applying the edit.
        StringBuilder sb2 = new StringBuilder();
        // The text is rebuilt as dest before dstart, plus the replacement, plus dest after dend;
        // typing "3" at the end of "12" gives "123".
        if (dstart > 0) {
            sb2.append(dest.subSequence(0, dstart));
        }
        if (end > start) {
            sb2.append(source.subSequence(start, end));
        }
        if (dend < dest.length()) {
            sb2.append(dest.subSequence(dend, dest.length()));
        }

        // An empty result is accepted so the field can be cleared completely.
        if (sb2.length() <= 0) {
            // The edit event doesn't contain a value, accept the input source
            return source;
        }

        // Verify the new value if event contains data
        try {
            // A leading '-' parses, so negative values pass. A lone "-" or a value beyond int
            // range throws and is rejected.
            int userValue = Integer.parseInt(sb2.toString());
            if (userValue <= maxValue) {
                return source;
            }
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, userValue + " is too big");
            }
            // Returning "" drops only the inserted text, and dest keeps its current contents.
            return "";
        } catch (NumberFormatException nfe) {
            // Not a number, prevent it
            Log.w(LOG_TAG, "Filter on " + sb2.toString() + " is not numeric.", nfe);
            return "";
        }
    }
}
