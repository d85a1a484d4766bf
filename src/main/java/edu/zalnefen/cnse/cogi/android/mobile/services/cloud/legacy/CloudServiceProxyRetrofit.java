/*
 * Wraps each legacy route in a method that builds a Request, passes it to send and turns the
 * parsed Reply into a value or a Bundle. send picks the Retrofit Api for the current server and
 * runs the call. It never throws: HTTP errors and unreadable bodies become a Reply with a
 * non-success status. Blocking variants may throw UserNotAuthorizedException or
 * UserPaymentFailedException. Messenger variants hand the same work to async, which sends its
 * result from a worker thread. One instance per process is shared through getInstance.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Client of the cloud's call, conversation and transcription API. Replies are XML documents whose
 * status element carries one of CloudConstant's status codes. The server is the one named by
 * SyncPreferences.CloudServer, read at each call. Blocking methods must not run on the main
 * thread (a call from it is moved to a worker and waited for); methods taking a Messenger return at
 * once and send one Message whose data Bundle is keyed by CloudConstant.
 */
public class CloudServiceProxyRetrofit {

    /**
     * Keys used only by register's reply; a receiver must use the same strings to read the error
     * list.
     */
    private static final String KEY_ERROR_LIST = "com.cogi.cloud.keyErrorList";
    private static final String KEY_ERROR_PARAM = "com.cogi.cloud.keyErrorParam";

    /**
     * Created lazily under the class lock in getInstance. The first caller's context is the one
     * kept, and contexts passed later are ignored.
     */
    private static CloudServiceProxyRetrofit instance;

    private final Context context;
    /**
     * Shared by async jobs and by main-thread calls to send. Threads are created on demand, so
     * concurrent calls do not queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * apiBase records the server the cached api was built for, so api() rebuilds the adapter only
     * when the preference changes.
     */
    private String apiBase;
    private Api api;

    /** The legacy routes; the paths live only here. */
    interface Api {
        @FormUrlEncoded @POST("/legacy/calls/place")
        Response placeCall(@Header("auth-token") String token, @Field("from") String from, @Field("to") String to);

        @FormUrlEncoded @POST("/legacy/calls/make")
        Response makeCall(@Header("auth-token") String token, @Field("from") String from, @Field("to") String to);

        @FormUrlEncoded @POST("/legacy/calls/end")
        Response endCall(@Header("auth-token") String token, @Field("session") String callServerSessionId);

        @GET("/legacy/calls/{session}/state")
        Response getCallState(@Header("auth-token") String token, @Path("session") String callServerSessionId);

        @GET("/legacy/calls/{session}/conversation")
        Response getConversationId(@Header("auth-token") String token, @Path("session") String callServerSessionId);

        @POST("/legacy/billing")
        Response changeBillingInfo(@Header("auth-token") String token, @Body BillingInfo billingInfo);

        @FormUrlEncoded @POST("/legacy/subscription")
        Response changeSubscription(@Header("auth-token") String token, @Field("offer") String offerName);

        @DELETE("/legacy/subscription")
        Response cancelSubscription(@Header("auth-token") String token);

        @FormUrlEncoded @POST("/legacy/register")
        Response register(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded @POST("/legacy/conversations")
        Response createConversation(@Header("auth-token") String token, @Field("start") long startMs, @Field("title") String title);

        @GET("/legacy/conversations")
        Response getConversationsByTime(@Header("auth-token") String token, @Query("time") long timeMs);

        @GET("/legacy/conversations/{id}")
        Response getConversation(@Header("auth-token") String token, @Path("id") String conversationId);

        @PUT("/legacy/conversations/{id}/chunks/{n}")
        Response uploadChunk(@Header("auth-token") String token, @Path("id") String conversationId, @Path("n") int chunkNumber, @Body TypedFile chunk);

        @FormUrlEncoded @POST("/legacy/conversations/{id}/complete")
        Response complete(@Header("auth-token") String token, @Path("id") String conversationId, @Field("count") int chunkCount, @Field("raw") boolean isRaw, @Field("highlight") boolean highlightAll);

        @POST("/legacy/conversations/{id}/highlights")
        Response addHighlights(@Header("auth-token") String token, @Path("id") String conversationId, @Body HighlightList highlights);

        @GET("/legacy/conversations/{id}/highlights")
        Response getHighlights(@Header("auth-token") String token, @Path("id") String conversationId);

        @GET("/legacy/conversations/{id}/audio-url")
        Response getAudioUrl(@Header("auth-token") String token, @Path("id") String conversationId);

        @FormUrlEncoded @POST("/legacy/highlights/transcribe")
        Response transcribeHighlight(@Header("auth-token") String token, @Field("highlight") String highlightId);
    }

    /** One call to the API, run against the current Api. */
    private interface Request {
        /**
         * Defers the choice of Api to send, which fetches the current one just before the call.
         */
        Response send(Api api);
    }

    /** A parsed reply; status is null when the server could not be reached. */
    private static class Reply {
        /**
         * status holds the XML status text or, after an HTTP error, the numeric HTTP code as a
         * string; msg holds the matching message or reason phrase.
         */
        String status, msg;
        Element root;

        boolean ok() { return CloudConstant.STATUS_SUCCESS.equals(status); }

        boolean unauthorized() { return CloudConstant.STATUS_NOT_AUTHORIZED.equals(status); }

        boolean paymentFailed() { return Arrays.asList(CloudConstant.STATUS_PAYMENT_FAILED).contains(status); }

        /**
         * Returns the trimmed text of the first element with that tag anywhere below root. It
         * returns null when there is no root or no such element, and the first match wins if the
         * tag repeats.
         */
        String text(String tag) {
            if (root == null) return null;
            NodeList nodes = root.getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
        }

        /**
         * Same lookup as text, but returns the element itself so a nested structure can be parsed
         * from it.
         */
        Node node(String tag) {
            if (root == null) return null;
            NodeList nodes = root.getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0) : null;
        }
    }

    private CloudServiceProxyRetrofit(Context context) {
        // Prefers the application context so the long-lived singleton does not keep an activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CloudServiceProxyRetrofit getInstance(Context context) {
        if (instance == null) {
            instance = new CloudServiceProxyRetrofit(context);
        }
        return instance;
    }

    /**
     * Synchronized because worker threads may call it at the same time. Example: after the server
     * preference changes from A to B, the next call builds an adapter for B and later calls reuse
     * it. base is dereferenced, so the preference must not return null.
     */
    private synchronized Api api() {
        String base = SyncPreferences.CloudServer.get(context);
        if (api == null || !base.equals(apiBase)) {
            api = new RestAdapter.Builder().setEndpoint(base)
                    .setConverter(new CogiRetrofitConverter()).build().create(Api.class);
            apiBase = base;
        }
        return api;
    }

    /** Sends the request (off the main thread) and parses the XML reply. */
    private Reply send(final Request request) {
        // On the main thread the same request is resubmitted to the pool, and this thread blocks
        // in get until the worker finishes. The worker has no main looper, so the nested send
        // takes the direct path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return executor.submit(new Callable<Reply>() {
                    @Override
                    public Reply call() {
                        return send(request);
                    }
                }).get();
            } catch (Exception e) {
                // An interrupted wait or a worker failure yields an empty Reply, whose null status
                // makes ok() false.
                Log.w(CloudConstant.LOG_TAG, "Legacy cloud call failed", e);
                return new Reply();
            }
        }
        Reply reply = new Reply();
        try {
            // A missing body or a parser error is caught by the general catch below and leaves
            // status null.
            Response response = request.send(api());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(response.getBody().in());
            reply.root = doc.getDocumentElement();
            // status and msg are taken from the first matching tags anywhere in the document.
            reply.status = reply.text(CloudConstant.XML_TAG_STATUS);
            reply.msg = reply.text(CloudConstant.XML_TAG_MESSAGE);
        } catch (RetrofitError e) {
            // An HTTP error keeps the numeric code; for example, 500 becomes status "500", so ok()
            // is false and KEY_RESPONSE_CODE still carries the code. A network failure has no
            // response and leaves status null.
            if (e.getResponse() != null) {
                reply.status = Integer.toString(e.getResponse().getStatus());
                reply.msg = e.getResponse().getReason();
            }
            Log.w(CloudConstant.LOG_TAG, "Legacy cloud call failed: " + e.getMessage());
        } catch (Exception e) {
            Log.w(CloudConstant.LOG_TAG, "Unreadable reply from the legacy cloud", e);
        }
        // Never null. Callers decide the outcome with ok(), unauthorized() or paymentFailed().
        return reply;
    }

    private static Bundle bundle(Reply reply) {
        // Every reply Bundle starts here. The success and payment flags are always present, while
        // the code and message are added only when known.
        Bundle bundle = new Bundle();
        bundle.putBoolean(CloudConstant.KEY_SUCCESS_FLAG, reply.ok());
        bundle.putBoolean(CloudConstant.KEY_PAYMENT_FAILURE, reply.paymentFailed());
        if (reply.status != null) bundle.putString(CloudConstant.KEY_RESPONSE_CODE, reply.status);
        if (reply.msg != null) bundle.putString(CloudConstant.KEY_RESPONSE_MESSAGE, reply.msg);
        return bundle;
    }

    private static void checkAuthorized(Reply reply, String token) throws UserNotAuthorizedException {
        // Throws with the token attached only for the not-authorized status; any other failure is
        // left for the caller's ok() check.
        if (reply.unauthorized()) throw new UserNotAuthorizedException(token);
    }

    /** Runs the job on a worker thread and sends its Bundle to the messenger. */
    private void async(final Messenger messenger, final Callable<Bundle> job) {
        // A failing job still produces a Bundle with KEY_SUCCESS_FLAG false, so the receiver gets
        // exactly one message. If delivery fails, the result is only logged.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle data;
                try {
                    data = job.call();
                } catch (Exception e) {
                    Log.w(CloudConstant.LOG_TAG, "Legacy cloud call failed", e);
                    data = new Bundle();
                    data.putBoolean(CloudConstant.KEY_SUCCESS_FLAG, false);
                }
                // Only the data Bundle is filled; the message's what and arg fields stay at their
                // defaults.
                Message message = Message.obtain();
                message.setData(data);
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    Log.w(CloudConstant.LOG_TAG, "Couldn't deliver the legacy cloud reply", e);
                }
            }
        });
    }

    // --- calls ---

    private Bundle callBundle(Reply reply) {
        Bundle bundle = bundle(reply);
        // The session id and server number are added whenever the reply contains them, whatever
        // the status.
        String sessionId = reply.text(CloudConstant.XML_TAG_CALL_SERVER_SESSION_ID);
        if (sessionId != null) bundle.putString(CloudConstant.KEY_SESSION_ID, sessionId);
        String serverNumber = reply.text(CloudConstant.XML_TAG_SERVER_NUMBER);
        if (serverNumber != null) bundle.putString(CloudConstant.KEY_SERVER_NUMBER, serverNumber);
        return bundle;
    }

    /** Asks the cloud to bridge a call from fromNumber to toNumber (null joins the caller alone). */
    public Bundle placeCall(final String fromNumber, final String toNumber, final String authToken)
            throws UserPaymentFailedException {
        return callBundle(send(new Request() {
            public Response send(Api api) { return api.placeCall(authToken, fromNumber, toNumber); }
        }));
    }

    public void placeCall(final String fromNumber, final String toNumber, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            // Reuses the blocking method on a worker thread, where send skips the main-thread hop
            // and calls the network directly.
            public Bundle call() throws Exception { return placeCall(fromNumber, toNumber, authToken); }
        });
    }

    /** Asks the cloud to call both numbers; a failed payment throws. */
    public Bundle makeCall(final String fromNumber, final String toNumber, final String authToken)
            throws UserPaymentFailedException {
        Bundle bundle = callBundle(send(new Request() {
            public Response send(Api api) { return api.makeCall(authToken, fromNumber, toNumber); }
        }));
        // Only this blocking form throws. The Messenger form below builds the Bundle itself, so
        // its receiver sees KEY_PAYMENT_FAILURE set instead.
        if (bundle.getBoolean(CloudConstant.KEY_PAYMENT_FAILURE)) throw new UserPaymentFailedException();
        return bundle;
    }

    public void makeCall(final String fromNumber, final String toNumber, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                return callBundle(send(new Request() {
                    public Response send(Api api) { return api.makeCall(authToken, fromNumber, toNumber); }
                }));
            }
        });
    }

    public Bundle endCall(final String callServerSessionId, final String authToken) {
        return bundle(send(new Request() {
            public Response send(Api api) { return api.endCall(authToken, callServerSessionId); }
        }));
    }

    public void endCall(final String callServerSessionId, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() { return endCall(callServerSessionId, authToken); }
        });
    }

    /** Replies with the call's TuiState name under KEY_CALL_STATE. */
    public void getCallState(final String callServerSessionId, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = send(new Request() {
                    public Response send(Api api) { return api.getCallState(authToken, callServerSessionId); }
                });
                Bundle bundle = bundle(reply);
                String state = reply.text(CloudConstant.XML_TAG_STATE);
                // The state is added only on success, so a missing KEY_CALL_STATE means the
                // request failed or the reply had no state tag.
                if (reply.ok() && state != null) bundle.putString(CloudConstant.KEY_CALL_STATE, state);
                return bundle;
            }
        });
    }

    public void getConversationId(final String callServerSessionId, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = send(new Request() {
                    public Response send(Api api) { return api.getConversationId(authToken, callServerSessionId); }
                });
                Bundle bundle = bundle(reply);
                String id = reply.text(CloudConstant.XML_TAG_CONVERSATION_ID);
                // As with the call state, the id is added only when the status is success and the
                // tag exists.
                if (reply.ok() && id != null) bundle.putString(CloudConstant.KEY_CONVERSATION_ID, id);
                return bundle;
            }
        });
    }

    // --- account ---

    /** historyCode 8 means the card was taken, 9 that it was declined. */
    public Bundle changeBillingInfo(final BillingInfo billingInfo, final String authToken) {
        Reply reply = send(new Request() {
            public Response send(Api api) { return api.changeBillingInfo(authToken, billingInfo); }
        });
        Bundle bundle = bundle(reply);
        String historyCode = reply.text(CloudConstant.XML_TAG_HISTORY_CODE);
        // Stored as an int whenever the tag is present, even when the status is not success.
        if (historyCode != null) bundle.putInt(CloudConstant.KEY_HISTORY_CODE, Integer.parseInt(historyCode));
        return bundle;
    }

    public void changeSubscription(final String offerName, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                return bundle(send(new Request() {
                    public Response send(Api api) { return api.changeSubscription(authToken, offerName); }
                }));
            }
        });
    }

    public boolean cancelSubscription(final String authToken) {
        // Returns false for any failure, including an unreachable server, with no way to tell the
        // cases apart.
        return send(new Request() {
            public Response send(Api api) { return api.cancelSubscription(authToken); }
        }).ok();
    }

    /** Replies with KEY_SUCCESS_FLAG, or with a list of Bundles naming the rejected parameters. */
    public void register(final String email, final String password, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = send(new Request() {
                    public Response send(Api api) { return api.register(email, password); }
                });
                Bundle bundle = bundle(reply);
                ArrayList<Bundle> errors = new ArrayList<Bundle>();
                // Each error element yields one Bundle holding the texts of its param and message
                // children.
                NodeList nodes = reply.root == null ? null : reply.root.getElementsByTagName("error");
                for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
                    Element error = (Element) nodes.item(i);
                    Bundle item = new Bundle();
                    item.putString(KEY_ERROR_PARAM, error.getElementsByTagName("param").item(0).getTextContent());
                    item.putString(CloudConstant.KEY_RESPONSE_MESSAGE, error.getElementsByTagName(CloudConstant.XML_TAG_MESSAGE).item(0).getTextContent());
                    errors.add(item);
                }
                // The list is always present, and empty when the reply held no error elements.
                bundle.putParcelableArrayList(KEY_ERROR_LIST, errors);
                return bundle;
            }
        });
    }

    // --- conversations ---

    /** Returns the new conversation's id, or null when it wasn't created. */
    public String createConversation(final long startTimeMs, final String title, final String authToken)
            throws UserNotAuthorizedException {
        Reply reply = send(new Request() {
            public Response send(Api api) { return api.createConversation(authToken, startTimeMs, title); }
        });
        // The authorization check runs before ok(), so that status throws instead of returning
        // null.
        checkAuthorized(reply, authToken);
        return reply.ok() ? reply.text(CloudConstant.XML_TAG_CONVERSATION_ID) : null;
    }

    public boolean uploadConversationChunk(final String conversationId, final int chunkNumber, final File file,
            final String mimeType, final String authToken) throws UserNotAuthorizedException {
        Reply reply = send(new Request() {
            public Response send(Api api) {
                // TypedFile sends the file as the request body with the given MIME type.
                return api.uploadChunk(authToken, conversationId, chunkNumber, new TypedFile(mimeType, file));
            }
        });
        checkAuthorized(reply, authToken);
        return reply.ok();
    }

    /**
     * Tells the cloud all chunkCount chunks are up. With highlightAll the cloud marks the whole
     * conversation as one highlight.
     */
    public boolean completeConversationUpload(final String conversationId, final int chunkCount, final boolean isRaw,
            final boolean highlightAll, final String authToken) throws UserNotAuthorizedException {
        Reply reply = send(new Request() {
            public Response send(Api api) { return api.complete(authToken, conversationId, chunkCount, isRaw, highlightAll); }
        });
        checkAuthorized(reply, authToken);
        return reply.ok();
    }

    private Reply conversationReply(final String conversationId, final String authToken) {
        return send(new Request() {
            public Response send(Api api) { return api.getConversation(authToken, conversationId); }
        });
    }

    private static Conversation conversation(Reply reply) {
        // Null both when the request failed and when a successful reply lacks the conversation
        // element.
        Node node = reply.ok() ? reply.node(Conversation.XmlTag.BASE) : null;
        return node == null ? null : Conversation.parse(node);
    }

    public Conversation getConversation(String conversationId, String authToken) throws UserNotAuthorizedException {
        Reply reply = conversationReply(conversationId, authToken);
        checkAuthorized(reply, authToken);
        return conversation(reply);
    }

    public void getConversation(final String conversationId, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = conversationReply(conversationId, authToken);
                Bundle bundle = bundle(reply);
                Conversation conversation = conversation(reply);
                // An ok reply without a conversation is reported as a failure, so a true
                // KEY_SUCCESS_FLAG always comes with KEY_CONVERSATION.
                if (conversation != null) bundle.putParcelable(CloudConstant.KEY_CONVERSATION, conversation);
                else bundle.putBoolean(CloudConstant.KEY_SUCCESS_FLAG, false);
                return bundle;
            }
        });
    }

    /** Lists the conversations the cloud holds around the given time. */
    public void getConversationsByTime(final long timeMs, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = send(new Request() {
                    public Response send(Api api) { return api.getConversationsByTime(authToken, timeMs); }
                });
                Bundle bundle = bundle(reply);
                Node node = reply.ok() ? reply.node(ConversationList.XML_TAG_NAME) : null;
                // The list key is always present, as an empty ConversationList on failure, so
                // receivers need not check it for null.
                bundle.putParcelableArrayList(CloudConstant.KEY_CONVERSATION_LIST,
                        node == null ? new ConversationList() : ConversationList.parse(node));
                return bundle;
            }
        });
    }

    /**
     * Shared by the blocking and Messenger forms of addHighlights, which differ only in how the
     * Reply is reported.
     */
    private Reply addHighlightsReply(final String conversationId, final HighlightList highlights, final String authToken) {
        return send(new Request() {
            public Response send(Api api) { return api.addHighlights(authToken, conversationId, highlights); }
        });
    }

    public boolean addHighlights(String conversationId, HighlightList highlights, String authToken)
            throws UserNotAuthorizedException {
        Reply reply = addHighlightsReply(conversationId, highlights, authToken);
        checkAuthorized(reply, authToken);
        return reply.ok();
    }

    public void addHighlights(final String conversationId, final HighlightList highlights, final String authToken,
            Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() { return bundle(addHighlightsReply(conversationId, highlights, authToken)); }
        });
    }

    private Reply highlightsReply(final String conversationId, final String authToken) {
        return send(new Request() {
            public Response send(Api api) { return api.getHighlights(authToken, conversationId); }
        });
    }

    private static HighlightList highlights(Reply reply) {
        // Null both when the request failed and when a successful reply lacks the highlight list
        // element.
        Node node = reply.ok() ? reply.node(HighlightList.XML_NODE_NAME) : null;
        return node == null ? null : HighlightList.parse(node);
    }

    public HighlightList getHighlights(String conversationId, String authToken) throws UserNotAuthorizedException {
        Reply reply = highlightsReply(conversationId, authToken);
        checkAuthorized(reply, authToken);
        return highlights(reply);
    }

    public void getHighlights(final String conversationId, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = highlightsReply(conversationId, authToken);
                Bundle bundle = bundle(reply);
                HighlightList list = highlights(reply);
                // As for conversations, an ok reply without a list is turned into a failure flag.
                if (list != null) bundle.putParcelableArrayList(CloudConstant.KEY_HIGHLIGHT_LIST, list);
                else bundle.putBoolean(CloudConstant.KEY_SUCCESS_FLAG, false);
                return bundle;
            }
        });
    }

    /** Replies with a plain URL the conversation's audio can be fetched from. */
    public void getAudioUrl(final String conversationId, final String authToken, Messenger messenger) {
        async(messenger, new Callable<Bundle>() {
            public Bundle call() {
                Reply reply = send(new Request() {
                    public Response send(Api api) { return api.getAudioUrl(authToken, conversationId); }
                });
                Bundle bundle = bundle(reply);
                String url = reply.text(CloudConstant.XML_TAG_AUDIO_URL);
                // The URL is added only when the status is success and the tag exists.
                if (reply.ok() && url != null) bundle.putString(CloudConstant.KEY_AUDIO_URL, url);
                return bundle;
            }
        });
    }

    /** Orders a transcript of the highlight; a failed payment throws. */
    public boolean transcribeHighlight(final String highlightId, final String authToken)
            throws UserNotAuthorizedException, UserPaymentFailedException {
        Reply reply = send(new Request() {
            public Response send(Api api) { return api.transcribeHighlight(authToken, highlightId); }
        });
        checkAuthorized(reply, authToken);
        // Authorization is checked first, then payment; any other failure returns false.
        if (reply.paymentFailed()) throw new UserPaymentFailedException();
        return reply.ok();
    }
}
