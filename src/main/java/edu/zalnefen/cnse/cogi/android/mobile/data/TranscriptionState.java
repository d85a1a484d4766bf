/*
 * Transcription states that convert to and from their ordinal int.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

public enum TranscriptionState {
    UNKNOWN,
    NOT_REQUESTED,
    IN_PROGRESS,
    TRANSCRIBED,
    MERGED_NOT_REQUESTED,
    MERGED_NOT_COMPLETE,
    SHOULD_ORDER;

    /**
     * The value is the ordinal, so reordering or inserting constants changes the numbers.
     */
    public int toInt() {
        return ordinal();
    }

    public static TranscriptionState fromInt(int value) {
        // Any value outside 0 to 6, such as -1 or 7, maps to UNKNOWN.
        if (value >= 0 && value < values().length)
            return values()[value];
        else
            return UNKNOWN;
    }
}
