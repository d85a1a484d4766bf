/*
 * Runs one synchronization pass for a single account. When CogiSyncAdapter.isOkToSync allows it,
 * call() reads pending Call and AudioNoteConversation rows through the ContentResolver and hands
 * each row to a worker: either a task submitted to the shared ScheduledExecutorService, or an
 * Intent to a service carrying an id and the account as extras. Calls are grouped by the query
 * that selects them, such as missing conversation id, missing duration, unpushed, or recent
 * without audio. Audio-note conversations are mostly grouped by SyncStatus, one pass per status.
 * Work is only queued and never awaited, so call() returns once every query has been dispatched;
 * when syncing is not allowed it asks CogiSyncService for a delayed retry instead.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiSyncAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implemented as a Callable<Void> so the pass itself can be submitted to an executor. Any
 * exception thrown by the queries leaves call() and reaches whoever runs it.
 */
public class UserDataSynchronizer implements Callable<Void> {
    public static final String LOG_TAG = "UserSynchronizer";
    /**
     * Evaluated in int arithmetic: 7*24*60*60*1000 = 604,800,000, which is below Integer.MAX_VALUE
     * (2,147,483,647), so the product does not overflow before it is widened to long.
     */
    public static final long AUTO_AUDIO_PULL_TIME = 7 * 24 * 60 * 60 * 1000; // automatically pull audio for calls that are under 7 days old
    private final Account account;
    private final Context context;
    private final ContentResolver resolver;
    /**
     * Every task is submitted to this executor. Every Call-based task also receives it as a
     * constructor argument; TranscriptionRequester does not.
     */
    private final ScheduledExecutorService executor;

    /**
     * Only stores its arguments; no query runs until call().
     */
    public UserDataSynchronizer(Context context, Account account, ContentResolver contentResolver, ScheduledExecutorService sqlExecutor) {
        this.context = context;
        this.account = account;
        this.resolver = contentResolver;
        this.executor = sqlExecutor;
    }

    /**
     * Each submit returns a Future that is ignored, so an exception inside a queued task stays in
     * its Future and is not seen here. Submission follows the order of the queries below, but
     * finishing order is up to the executor.
     */
    @Override
    public Void call() throws Exception {
        if(Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG,"Synchronizing for "+account.name);
        }

        // The whole pass is gated. If isOkToSync returns false, none of the queries run and only
        // the delayed retry in the else branch is scheduled.
        if(CogiSyncAdapter.isOkToSync(context)) {
            // Calls missing a conversation id are split by kind. makeCall rows go to
            // CallConversationlessCallSynchronizer here, and placeCall rows go to
            // PlaceCallConversationlessCallSynchronizer in the next query. Each query queues one
            // task per row, so an empty list submits nothing.
            List<Call> callsWithoutConversationIdList = Call.getMakeCallsWithoutConversationIds(resolver, account);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "number of makeCall calls without conversation id's:" + callsWithoutConversationIdList.size());
            for (Call call : callsWithoutConversationIdList) {
                CallConversationlessCallSynchronizer callSynchronizer = new CallConversationlessCallSynchronizer( context, account, call, executor);
                executor.submit(callSynchronizer);
            }

            callsWithoutConversationIdList = Call.getPlaceCallsWithoutConversationIds(resolver, account);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "number of placeCall calls without conversation id's:" + callsWithoutConversationIdList.size());
            for (Call call : callsWithoutConversationIdList) {
                PlaceCallConversationlessCallSynchronizer callSynchronizer = new PlaceCallConversationlessCallSynchronizer( context, account, call, executor);
                executor.submit(callSynchronizer);
            }

            // Each call returned without a duration gets its own DurationlessCallSynchronizer.
            List<Call> callWithoutDurationList = Call.getDurationlessCalls(resolver, account);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG,"number of calls without durations:"+callWithoutDurationList.size());
            for(Call call: callWithoutDurationList) {
                DurationlessCallSynchronizer callSyncr = new DurationlessCallSynchronizer(context, account, call,executor);
                executor.submit(callSyncr);
            }

            // Each call returned by getSyncableUnpushedCalls is queued for a CallHighlightPusher.
            List<Call> callWithoutConversationList = Call.getSyncableUnpushedCalls(resolver, account);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG,"number of calls with conversation id's:"+callWithoutConversationList.size());
            for(Call call: callWithoutConversationList) {
                CallHighlightPusher callPusher = new CallHighlightPusher(context, account, call, executor);
                executor.submit(callPusher);
            }

            // Only calls newer than cutOffTime are asked for. Example: with now =
            // 1,000,000,000,000 ms, cutOffTime = 1,000,000,000,000 - 604,800,000 =
            // 999,395,200,000, and that value is passed to getSyncdCallsWithoutAudio.
            long now      = System.currentTimeMillis();
            long cutOffTime = now - AUTO_AUDIO_PULL_TIME;
            List<Call> callsWithoutAudio = Call.getSyncdCallsWithoutAudio(resolver, account, cutOffTime);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG))
                 Log.d(LOG_TAG,"number of calls for which to auto-pull audio is:"+callsWithoutAudio.size());
             for( Call call: callsWithoutAudio) {
                   CallAudioPuller callAudioPuller = new CallAudioPuller(context, account, call, executor);
                   executor.submit(callAudioPuller);
             }

            // Each call returned by getPushedCalls is queued for a CallHighlightDataPuller.
            List<Call> pushedCalls = Call.getPushedCalls(resolver, account);
            if(Log.isLoggable(LOG_TAG, Log.DEBUG))
              Log.d(LOG_TAG,"number of calls for which to get highlight data is: "+pushedCalls.size());
            for(Call call:pushedCalls) {
                CallHighlightDataPuller callHighlightDataPuller = new CallHighlightDataPuller(context, account, call, executor);
                executor.submit( callHighlightDataPuller);
            }

            // This query yields conversation id strings rather than Call rows. That is why
            // TranscriptionRequester is built from the id alone and gets no executor.
            List<String> highlightswithouttscriptions = Call.getHighlightsToRequestTranscriptions( resolver, account);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of highlights for which to get request transcripts is: "+highlightswithouttscriptions.size() );

            for(String conversationId: highlightswithouttscriptions) {
                TranscriptionRequester requester = new TranscriptionRequester(context, account,conversationId);
                executor.submit(requester);
            }

            // Conversations returned by getResyncableDuration are set back to
            // CONVERSATION_COMPLETED with the current time and a last sync-state time of 0, then
            // written with update(). Because this loop runs before the status passes below, a
            // reset conversation can be picked up by the CONVERSATION_COMPLETED pass later in the
            // same call, if the update is visible to that query.
            List<AudioNoteConversation> conversationsToResync = AudioNoteConversation.getResyncableDuration( resolver, account);
            for(AudioNoteConversation audioNoteConversation: conversationsToResync) {
                if(Log.isLoggable(LOG_TAG,Log.INFO))
                    Log.i(LOG_TAG,"AudioNoteConversation " + audioNoteConversation.getId()+ " was marked unsyncable, but it's been a while," +
                                   " so we'll attempt to resync.");
                audioNoteConversation.setSyncStatus(AudioNoteConversation.SyncStatus.CONVERSATION_COMPLETED, System.currentTimeMillis() );
                audioNoteConversation.setLastSyncStateTime(0);
                audioNoteConversation.update(context);
            }

            // Each pass from here to the transcript queries selects conversations in one
            // SyncStatus and starts one service per conversation. The mapping is DEFAULT to the
            // chunker, CHUNKED to the creator, HAS_CONVERSATION to the audio pusher, UPLOADED to
            // completion, CONVERSATION_COMPLETED to the duration service, HAS_DURATION to the
            // highlighter, and HAS_HIGHLIGHT to the highlight id service. Every pass sends the
            // conversation id and the account under the same two extra keys.
            List<AudioNoteConversation> accountConversationList =
                    AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.DEFAULT);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of audioNoteConversations to chunk is "+accountConversationList.size());
            for(AudioNoteConversation audioNoteCoversation: accountConversationList) {
                Intent msgIntent = new Intent(context, AudioNoteConversationChunkerService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation",audioNoteCoversation.getId());
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                // startService only queues the Intent and returns, so this thread does not wait
                // for the service to run.
                context.startService(msgIntent);
            }

            accountConversationList = AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.CHUNKED);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of conversations to create is "+accountConversationList.size());
            for(AudioNoteConversation audioNoteConversation: accountConversationList) {
                Intent msgIntent = new Intent(context, ConversationCreatorService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation",audioNoteConversation.getId());
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                context.startService(msgIntent);
            }

            accountConversationList = AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.HAS_CONVERSATION );
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of conversation for which to push audio is "+accountConversationList.size());
            for(AudioNoteConversation audioNoteConversation:accountConversationList) {
                Intent msgIntent = new Intent(context,AudioPusherService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation", audioNoteConversation.getId());
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                context.startService(msgIntent);
            }

            accountConversationList = AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.UPLOADED);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of conversation for which to complete "+accountConversationList.size());
            for(AudioNoteConversation audioNoteConversation:accountConversationList) {
                Intent msgIntent = new Intent(context,ConversationCompletionService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation",audioNoteConversation.getId());
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                context.startService(msgIntent);
            }

            accountConversationList = AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.CONVERSATION_COMPLETED);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of conversation which need durations "+accountConversationList.size());
            for(AudioNoteConversation audioNoteConversation:accountConversationList)
            {
                Intent msgIntent = new Intent(context,AudioNoteConversationDurationService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation",audioNoteConversation.getId());
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                context.startService(msgIntent);
            }

            accountConversationList = AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.HAS_DURATION );
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG, "number of conversation for which to highlight " + accountConversationList.size());
            for(AudioNoteConversation audioNoteConversation:accountConversationList) {
                Intent msgIntent = new Intent(context, AudioNoteConversationHighlighterService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation",audioNoteConversation.getId()) ;
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                context.startService(msgIntent);
            }

            accountConversationList = AudioNoteConversation.getForAccount(resolver, account, AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG, "number of conversation for which to get highlight IDs" + accountConversationList.size());
            for(AudioNoteConversation audioNoteConversation:accountConversationList){
                Intent msgIntent = new Intent(context, AudioNoteConversationHighlightIdService.class);
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.conversation", audioNoteConversation.getId());
                msgIntent.putExtra("com.cogi.android.mobile.service.extras.account", account);
                context.startService(msgIntent);
            }

            // Transcript pulling is keyed by audio note id instead of conversation id, and it uses
            // different extra key names from the other passes. The receiving service must read
            // exactly these names.
            List<AudioNoteConversation> awaitingTranscriptioncConversations = AudioNoteConversation.getExpectingTranscriptionForAccount( resolver, account);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of conversations for which to pull transcripts is " + awaitingTranscriptioncConversations.size() );
            for( AudioNoteConversation audioNoteConversation: awaitingTranscriptioncConversations) {
                Intent transcriptionIntent = new Intent(context, AudioNoteTranscriptionUpdaterService.class);
                // The id is cast to int, so it is stored as an int extra and has to be read back
                // as an int.
                transcriptionIntent.putExtra("com.cogi.mobile.services.transcriptionpuller.extra.audionoteid",(int)audioNoteConversation.getAudioNoteId());
                transcriptionIntent.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account",account);
                context.startService(transcriptionIntent);
            }

            // Conversations that should have a transcript ordered go to
            // AudioNoteConversationTranscriptRequestService. Like the status passes, they are
            // keyed by conversation id and the shared extra keys.
            awaitingTranscriptioncConversations = AudioNoteConversation.getShouldOrderTranscriptForAccount(resolver, account);
            if(Log.isLoggable(LOG_TAG,Log.DEBUG))
                Log.d(LOG_TAG,"number of conversations for which to request transcripts is " + awaitingTranscriptioncConversations.size() );
            for(AudioNoteConversation audioNoteConversation: awaitingTranscriptioncConversations) {
                Intent transcriptionRequesterIntent = new Intent(context, AudioNoteConversationTranscriptRequestService.class);
                transcriptionRequesterIntent.putExtra("com.cogi.android.mobile.service.extras.conversation",audioNoteConversation.getId());
                transcriptionRequesterIntent.putExtra("com.cogi.android.mobile.service.extras.account",account);
                context.startService(transcriptionRequesterIntent);
            }

            // Diagnostics only. Both unsyncable queries run only when DEBUG logging is enabled for
            // this tag, so ordinary runs skip their cost.
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                List<AudioNoteConversation> audioNoteConversationList =
                        AudioNoteConversation.getForAccount( resolver, account, AudioNoteConversation.SyncStatus.UNSYNCABLE_DURATION);
                Log.d(LOG_TAG, "********************** Unsyncable AudioNoteConversations ***********");
                for (AudioNoteConversation ac : audioNoteConversationList) {
                    Log.d(LOG_TAG, " " + ac.toString());
                }
                Log.d(LOG_TAG, "********************************************************************");

                List<Call> calls = Call.getUnsyncableCalls(resolver, account);
                Log.d(LOG_TAG,"************************* Unsyncable Calls *************************");
                for (Call call : calls) {
                    Log.d(LOG_TAG, "  " + call.toString());
                }
                Log.d(LOG_TAG,"********************************************************************");
            }

        } else {
            // DELAY_SYNC_AFTER_FAILURE = 1,800,000 ms, a retry in 30 minutes.
            CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
        }

        // Callable<Void> requires a return value, and null is the only value of type Void.
        return null;
    }
}
