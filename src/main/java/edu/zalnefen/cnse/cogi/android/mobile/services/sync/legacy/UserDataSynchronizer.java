/*
 * Runs one sync pass for an account: it reads several categories of calls and audio-note
 * conversations through the content resolver and dispatches each item to a worker for that
 * category. Call work goes onto the shared ScheduledExecutorService as Callables built from the
 * same context, account and executor. Conversation work is enqueued to per-stage job services,
 * with the conversation id and account as intent extras. The conversation stages are chosen by
 * sync status in pipeline order from DEFAULT through HAS_HIGHLIGHT, followed by transcript pulling
 * and ordering. The pass only dispatches work and returns null once everything is queued, without
 * waiting for any worker.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

public class UserDataSynchronizer implements Callable<Void> {
    public static final String LOG_TAG = "UserSynchronizer";

    /**
     * One week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, and the cast makes the
     * whole product long arithmetic. It is subtracted from the current time, so with now =
     * 1,000,000,000,000 the cutoff passed to the audio-pull query is 999,395,200,000.
     */
    public static final long AUTO_AUDIO_PULL_TIME = (long)7 * 24 * 60 * 60 * 1000; //1 week

    private final Context context;
    private final Account account;
    private final ContentResolver resolver;
    /**
     * Receives every call-level worker this pass creates, and each of those workers is also handed
     * this same executor.
     */
    private final ScheduledExecutorService executor;

    public UserDataSynchronizer(final Context context,
                                final Account account,
                                final ContentResolver resolver,
                                final ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.resolver = resolver;
        this.executor = executor;
    }

    @Override
    public Void call() throws Exception {
        if(Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "Synchronizing for " + account.name);
        }

        //get the calls without conversation ids (make calls)
        final List<Call> makeCalls = Call.getMakeCallsWithoutConversationIds(resolver, account);
        // The size() calls in this method assume the query helpers return a list, never null.
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of makeCall calls without conversation id's:" + makeCalls.size());
        }
        // Each worker's Future is dropped, so an exception thrown inside a worker is captured in
        // that Future and never reported here.
        for(Call call : makeCalls ) {
            CallConversationlessCallSynchronizer worker =
                    new CallConversationlessCallSynchronizer(context, account, call, executor);
            executor.submit(worker);
        }

        //get the calls without conversation ids (place calls)
         List<Call> placeCalls = Call.getPlaceCallsWithoutConversationIds(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of placeCall calls without conversation id's:" + placeCalls.size());
        }
        // Place calls go to a separate synchronizer type from the make calls above, though both
        // lists hold calls without conversation ids.
        for(Call call : placeCalls ) {
            PlaceCallConversationlessCallSynchronizer worker =
                    new PlaceCallConversationlessCallSynchronizer(context, account, call, executor);
            executor.submit(worker);
        }

        final List<Call> durationlessCalls = Call.getDurationlessCalls(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of calls without durations:" + durationlessCalls.size());
        }
        for(Call call : durationlessCalls) {
            DurationlessCallSynchronizer worker =
                    new DurationlessCallSynchronizer(context, account, call, executor);
            executor.submit(worker);
        }

        // Only calls that pass the syncable-unpushed query get a highlight pusher; the debug
        // message counts this query's rows.
        final List<Call> unpushedCalls = Call.getSyncableUnpushedCalls(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of calls with conversation id's:" + unpushedCalls.size());
        }
        for(Call call : unpushedCalls) {
            CallHighlightPusher highlightPusher =
                    new CallHighlightPusher(context, account, call, executor);
            executor.submit(highlightPusher);
        }


        // The helper receives an absolute timestamp, now minus one week, not the window length.
        final List<Call> callsForAutoAudioPull = Call.getSyncdCallsWithoutAudio(resolver,
                account, (System.currentTimeMillis() - AUTO_AUDIO_PULL_TIME ));
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of calls for which to auto-pull audio is:" + callsForAutoAudioPull.size());
        }
        for(Call call : callsForAutoAudioPull) {
            CallAudioPuller audioPuller = new CallAudioPuller(context, account, call, executor);
            executor.submit(audioPuller);
        }

        final List<Call> pushedCalls =  Call.getPushedCalls(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of calls for which to get highlight data is: "
                    + pushedCalls.size());
        }
        for(Call call : pushedCalls) {
            CallHighlightDataPuller puller = new CallHighlightDataPuller(context, account, call,
                    executor);
            executor.submit(puller);
        }

        final List<String> highlightIds =
                Call.getHighlightsToRequestTranscriptions(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of highlights for which to get request transcripts is: "
                    + highlightIds.size());
        }
        // One TranscriptionRequester per highlight id, and each fetches its own auth token, so N
        // highlights lead to N token requests.
        for(String highlightId : highlightIds) {
            final TranscriptionRequester requester =
                    new TranscriptionRequester(context, account, highlightId);
            executor.submit(requester);
        }



        // This runs before the status queries below, so a conversation moved to
        // CONVERSATION_COMPLETED here is already found by the CONVERSATION_COMPLETED query later
        // in this same pass, once update(context) has stored the change.
        List<AudioNoteConversation> resyncConversations =
                AudioNoteConversation.getResyncableDuration(resolver, account);
        for(AudioNoteConversation conversation : resyncConversations) {
            if(Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "AudioNoteConversation " + conversation.getId() +
                        " was marked unsyncable, " +
                        "but it's been a while, so we'll attempt to resync.");
            }
            conversation.setSyncStatus(AudioNoteConversation.SyncStatus.CONVERSATION_COMPLETED,
                    System.currentTimeMillis());
            // The status call is given the current time, and the last sync-state time is then set
            // to 0 separately.
            conversation.setLastSyncStateTime(0L);
            // Stores the change through the context; without it the new status would exist only on
            // this in-memory object and the later query would not see it.
            conversation.update(context);
        }


        // Each stage query returns the conversations at one status at the moment of the query;
        // enqueueing changes no status here, and the jobs run whenever the system schedules them.
        List<AudioNoteConversation> conversations = AudioNoteConversation
                .getForAccount(resolver, account, AudioNoteConversation.SyncStatus.DEFAULT);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversations to create is " + conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            // The same two extras keys, conversation id and Account, are used for every stage
            // service in this method except the transcript puller.
            Intent intent = new Intent(context, ConversationCreatorService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation", conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            ConversationCreatorService.enqueueWork(context, ConversationCreatorService.class,
                    ConversationCreatorService.JOB_ID, intent);

        }

        // The conversations variable is reused for each stage, and each assignment replaces the
        // previous list.
        conversations = AudioNoteConversation
                .getForAccount(resolver, account, AudioNoteConversation.SyncStatus.HAS_CONVERSATION);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of audioNoteConversations to chunk is " + conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, AudioNoteConversationChunkerService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation",
                    conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            AudioNoteConversationChunkerService.enqueueWork(context,
                    AudioNoteConversationChunkerService.class,
                    AudioNoteConversationChunkerService.JOB_ID, intent);
        }

        conversations = AudioNoteConversation.getForAccount(resolver, account,
                AudioNoteConversation.SyncStatus.CHUNKED);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversation for which to push audio is " +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, AudioPusherService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation", conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            AudioPusherService.enqueueWork(context, AudioPusherService.class,
                    AudioPusherService.JOB_ID, intent);

        }

        conversations = AudioNoteConversation.getForAccount(resolver, account,
                AudioNoteConversation.SyncStatus.UPLOADED);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversation for which to complete " +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, ConversationCompletionService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation", conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            ConversationCompletionService.enqueueWork(context, ConversationCompletionService.class,
                    ConversationCompletionService.JOB_ID, intent);
        }

        conversations = AudioNoteConversation.getForAccount(resolver, account,
                AudioNoteConversation.SyncStatus.CONVERSATION_COMPLETED);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversation which need durations " +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, AudioNoteConversationDurationService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation",
                    conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            AudioNoteConversationDurationService.enqueueWork(context,
                    AudioNoteConversationDurationService.class,
                    AudioNoteConversationDurationService.JOB_ID, intent);

        }

        conversations = AudioNoteConversation.getForAccount(resolver, account,
                AudioNoteConversation.SyncStatus.HAS_DURATION);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversation for which to highlight " +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, AudioNoteConversationHighlighterService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation",
                    conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            AudioNoteConversationHighlighterService.enqueueWork(context,
                    AudioNoteConversationHighlighterService.class,
                    AudioNoteConversationHighlighterService.JOB_ID, intent);

        }

        conversations = AudioNoteConversation.getForAccount(resolver, account,
                AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversation for which to get highlight IDs" +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, AudioNoteConversationHighlightIdService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation",
                    conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            AudioNoteConversationHighlightIdService.enqueueWork(context,
                    AudioNoteConversationHighlightIdService.class,
                    AudioNoteConversationHighlightIdService.JOB_ID, intent);

        }

        // The transcript puller gets different extras: the audio note id rather than the
        // conversation id, under its own keys.
        conversations = AudioNoteConversation.getExpectingTranscriptionForAccount(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversations for which to pull transcripts is " +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent = new Intent(context, AudioNoteTranscriptionUpdaterService.class);
            intent.putExtra("com.cogi.mobile.services.transcriptionpuller.extra.audionoteid",
                    (int)conversation.getAudioNoteId());
            intent.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account", account);
            AudioNoteTranscriptionUpdaterService.enqueueWork(context,
                    AudioNoteTranscriptionUpdaterService.class,
                    AudioNoteTranscriptionUpdaterService.JOB_ID, intent);
        }

        // Conversations picked for transcript ordering are each enqueued to the transcript-request
        // service with the usual two extras.
        conversations = AudioNoteConversation.getShouldOrderTranscriptForAccount(resolver, account);
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "number of conversations for which to request transcripts is " +
                    conversations.size());
        }
        for(AudioNoteConversation conversation : conversations) {
            Intent intent =
                    new Intent(context, AudioNoteConversationTranscriptRequestService.class);
            intent.putExtra("com.cogi.android.mobile.service.extras.conversation",
                    conversation.getId());
            intent.putExtra("com.cogi.android.mobile.service.extras.account", account);
            AudioNoteConversationTranscriptRequestService.enqueueWork(context,
                    AudioNoteConversationTranscriptRequestService.class,
                    AudioNoteConversationTranscriptRequestService.JOB_ID, intent);

        }


        // The unsyncable listings run only when debug logging is on, so their two extra queries
        // cost nothing otherwise; they only log and change no state.
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            //list unsyncable calls and conversations
            conversations = AudioNoteConversation.getForAccount(resolver, account,
                    AudioNoteConversation.SyncStatus.UNSYNCABLE_DURATION);
            Log.d(LOG_TAG, "********************** Unsyncable AudioNoteConversations ***********");
            for(AudioNoteConversation conversation : conversations) {
                Log.d(LOG_TAG, " " + conversation.toString());
            }
            Log.d(LOG_TAG, "********************************************************************");

            List<Call> unsyncableCalls = Call.getUnsyncableCalls(resolver, account);
            Log.d(LOG_TAG, "************************* Unsyncable Calls *************************");
            for(Call call : unsyncableCalls) {
                Log.d(LOG_TAG, "  " + call.toString());
            }
            Log.d(LOG_TAG, "********************************************************************");
        }

        // Reached as soon as all work is queued, while call workers and job services may still be
        // running.
        return null;
    }
}
