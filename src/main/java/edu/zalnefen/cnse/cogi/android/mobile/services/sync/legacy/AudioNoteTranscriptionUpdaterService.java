/*
 * Pulls the cloud transcription state, and when available the transcript text, into one local
 * audio note. onHandleWork checks the account and note-id extras and calls updateTranscription. On
 * UserNotAuthorizedException it invalidates the token and calls updateTranscription once more.
 * updateTranscription loads the note, skips call-audio notes, takes its first conversation, skips
 * it if synced within the last 30 seconds or if it has no highlight id, then fetches an auth token
 * and the conversation's highlight list. It stamps the sync time, then copies state, upload time
 * and text from the highlight whose id matches the conversation's highlight id.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioNoteTranscriptionUpdaterService extends JobIntentService {
    public static final String LOG_TAG = "TranscriptionPuller";
    public static final String THREAD_NAME = LOG_TAG;
    /**
     * JobIntentService job id for this class, distinct from the 1007 used by
     * AudioNoteConversationTranscriptRequestService.
     */
    public static final int JOB_ID = 1006;

    public static final String EXTRA_ACCOUNT = "com.cogi.mobile.service.transcriptionpuller.extra.account";
    /**
     * The note id is read with getIntExtra, so callers must put an int under this key.
     */
    public static final String EXTRA_AUDIO_NOTE_ID = "com.cogi.mobile.services.transcriptionpuller.extra.audionoteid";

    @Override
    protected void onHandleWork(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            Log.v(LOG_TAG, "onHandleIntent");

        // A missing account or a missing note id each end the job with the same warning and no
        // work.
        if (
            intent == null ||
                !intent.hasExtra(EXTRA_ACCOUNT) )
            {

            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "Started without required extras.");
        }
        else if ( !intent.hasExtra(EXTRA_AUDIO_NOTE_ID)) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "Started without required extras.");
        }
        else {
            // The -1 default is not reached because hasExtra was checked; the id is looked up
            // through Note.get.
            int audioNoteId = intent.getIntExtra(EXTRA_AUDIO_NOTE_ID, -1);
            Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
            try {
                updateTranscription(account, audioNoteId);
            } catch (UserNotAuthorizedException ex) {
                // Drop the rejected token and retry once with a fresh one
                AccountManager accountManager = AccountManager.get(AudioNoteTranscriptionUpdaterService.this);
                // If no AccountManager is available, the authorization failure is dropped and no
                // retry happens.
                if (accountManager != null) {
                    accountManager.invalidateAuthToken("com.cogi", ex.getFailedUserSessionToken());
                    try {
                        updateTranscription(account, audioNoteId);
                    } catch (UserNotAuthorizedException ex2) {
                        if (Log.isLoggable(LOG_TAG, Log.WARN))
                            Log.w(LOG_TAG, "User, " + account.name
                                    + ", not authorized to update transcription for audio note, "
                                    + audioNoteId
                                    , ex);
                    }
                }
            }
        }
    }

    /**
     * Every failure inside is logged here except UserNotAuthorizedException, which is left for
     * onHandleWork's single retry.
     */
    private void updateTranscription(Account account, int audioNoteId)
            throws UserNotAuthorizedException {
        try {
            // If the note exists but is not an AudioNote, the cast throws ClassCastException,
            // which the outer catch logs.
            AudioNote audioNote = (AudioNote)Note.get(this, audioNoteId);
            if (audioNote != null) {
                // Call-audio notes are logged and skipped, with no cloud request.
                if (audioNote.getType() == Note.Type.CALL_AUDIO) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                        Log.w(LOG_TAG
                            , "AudioNoteTranscriptionUpdaterService does not yet support updating transcriptions for CallAudioNotes.  Note: "
                                + audioNote.getId()
                        );
                }
                else {
                    List<AudioNoteConversation> conversations
                            = AudioNoteConversation.getForNote(this, audioNote.getId());

                    // Only the first conversation returned for the note is examined; any others
                    // are ignored.
                    if (conversations.size() > 0) {
                        AudioNoteConversation conversation = conversations.get(0);

                        // Throttle: if the last sync stamp was 12,000 ms ago the note is skipped,
                        // while at 45,000 ms it proceeds because 45,000 is not below 30,000.
                        long elapsedTime = System.currentTimeMillis() - conversation.getLastSyncStateTime();
                        if (elapsedTime < 30*1000) {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                Log.d(LOG_TAG, "Only " + elapsedTime + " ms since last attempt to get transcription.");
                        }
                        else {
                            // Without a highlight id there is nothing to match against the cloud
                            // list, so no token or network call is made.
                            if (conversation.getSyncStatus() == AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT_ID) {
                                AccountManagerFuture<Bundle> amfAuthToken
                                        = CogiAuthenticatorService.getAuthToken(this, account, null);
                                try {
                                    Bundle authTokenResult = amfAuthToken.getResult(10, TimeUnit.SECONDS);
                                    if (authTokenResult.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                        String authToken = authTokenResult.getString(AccountManager.KEY_AUTHTOKEN);

                                        HighlightList highlights
                                                = CloudServiceProxyRetrofit
                                                    .getInstance(this)
                                                    .getHighlights(conversation.getConversationId(), authToken);

                                        // The stamp is written even when the fetch returns null,
                                        // so failed fetches are also throttled for 30 seconds.
                                        conversation.setLastSyncStateTime(System.currentTimeMillis());
                                        conversation.update(this);

                                        if (highlights != null) {
                                            boolean bTranscriptionStateSet = false;

                                            for(Highlight highlight : highlights) {
                                                // The stored highlight id is a string and the cloud
                                                // id an int, so the int is converted to text before
                                                // comparing; for example, stored "42" matches a
                                                // highlight with id 42.
                                                if (conversation.getHighlightId().equals(Integer.toString(highlight.getId()))) {
                                                    bTranscriptionStateSet = true;
                                                    // The state is persisted before any text handling,
                                                    // so it survives even if setting the text throws
                                                    // below.
                                                    conversation.setTranscriptionState(highlight.getTranscriptionState());
                                                    conversation.update(this);

                                                    // The upload time is recorded only while it is still
                                                    // 0, so later pulls keep the first recorded time.
                                                    if (conversation.getTranscriptUploadedTime(this) == 0) {
                                                        conversation.updateTranscriptUploadedTime(this);
                                                    }
                                                    if (Log.isLoggable(LOG_TAG, Log.INFO))
                                                        Log.i(LOG_TAG
                                                                , "Updated transcription status for audioNote "
                                                                  + audioNote.getId()
                                                                  + " from highlight " + highlight.getId()
                                                                  + " to " + highlight.getTranscriptionState()
                                                        );

                                                    // Text is copied only when the raw transcription is
                                                    // non-empty, the highlight reports itself
                                                    // transcribed, and the extracted text is also
                                                    // non-empty.
                                                    if (!TextUtils.isEmpty(highlight.getTranscription())) {
                                                        try {
                                                            String sText = highlight.getTranscriptionText();
                                                            if (highlight.isTranscribed() && !TextUtils.isEmpty(sText)) {
                                                                audioNote.setTranscriptText(this, sText);

                                                                if (Log.isLoggable(LOG_TAG, Log.INFO))
                                                                    Log.i(LOG_TAG
                                                                            , "Updated transcription text for audioNote "
                                                                              + audioNote.getId()
                                                                              + " from highlight " + highlight.getId()
                                                                    );

                                                                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                                                                    Log.v(LOG_TAG
                                                                            , "Updated transcription text to '"
                                                                            + highlight.getTranscriptionText() + "'"
                                                                    );
                                                            }
                                                        }
                                                        catch(Exception ex) {
                                                            // Any failure while extracting or storing the text
                                                            // is logged, and the loop continues with the
                                                            // remaining highlights.
                                                            if (Log.isLoggable(LOG_TAG, Log.WARN))
                                                                Log.w(LOG_TAG
                                                                        , "Set transcription text failed for AudioNote "
                                                                        + audioNote.getId()
                                                                        + ", on highlight " + highlight.getId()
                                                                        , ex
                                                                );
                                                        }
                                                    }
                                                }
                                                else {
                                                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                                                        Log.v(LOG_TAG
                                                                , "Highlight " + highlight.getId()
                                                                  + " is not for audionote with conversation with"
                                                                      + " highlight " + conversation.getHighlightId()
                                                        );
                                                }
                                            }

                                            // Warns when the list came back but no entry matched,
                                            // so no state was written.
                                            if (!bTranscriptionStateSet && Log.isLoggable(LOG_TAG, Log.WARN))
                                                Log.w(LOG_TAG
                                                        , "Found no maching highlight for audioNote "
                                                          + audioNote.getId()
                                                          + " to match highlight id: " + conversation.getHighlightId()
                                                );
                                        }
                                        else {
                                            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                                Log.d(LOG_TAG
                                                        , "Failed to get highlights from the cloud for conversation, "
                                                          + conversation.getId()
                                                );
                                        }
                                    } else {
                                        // A token result without a token is handed over to prompt
                                        // the user to authenticate; nothing is updated.
                                        CogiAuthenticatorService.notifyToAuthenticate(this, authTokenResult);
                                    }
                                } catch (OperationCanceledException ex) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                                        Log.w(LOG_TAG, "Canceled getting auth token", ex);
                                } catch (AuthenticatorException ex) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                                        Log.w(LOG_TAG, "Failed getting auth token", ex);
                                } catch (IOException ex) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                                        Log.w(LOG_TAG, "Failed reading auth token", ex);
                                }
                            } else {
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                    Log.d(LOG_TAG, "AudioNote, " + audioNote.getId()
                                            + ", has conversation " + conversation.getConversationId()
                                            + ", but no highlight id yet."
                                    );
                            }
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, "AudioNote, " + audioNote.getId() + ", does not yet have a conversation.");
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                    Log.w(LOG_TAG, "Note, " + audioNoteId + ", could not be found");
            }
        }
        catch(ClassCastException ex) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "Note, " + audioNoteId + ", is not an AudioNote", ex );
        }
    }
}
