/*
 * Receives a tapped word's note and its start time in seconds.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

interface WordClickListener {

    void onClickWord(AudioNote audioNote, Double startTime);
}
