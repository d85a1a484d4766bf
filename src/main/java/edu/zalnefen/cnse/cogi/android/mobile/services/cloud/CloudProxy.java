/*
 * Wraps the cloud server's REST endpoints for an Android client. Most methods build a URL from the
 * server base in SyncPreferences.CloudServer, optionally assemble a JSON body, and pass the call
 * to one of two doRequest overloads. Those overloads check connectivity, send the request with the
 * auth token as a header, map HTTP status codes to typed exceptions and parse a JSON reply when
 * asked. Each caller narrows that set of exceptions to the ones its own signature declares and
 * wraps the rest in ConnectionException. Media transfers skip doRequest: pushChunk uploads one
 * file as a multipart chunk, finalizeMedia closes an upload by chunk count, and getMedia downloads
 * into a file through getMediaRedirect, which follows 307 redirects and resumes 206 partial
 * responses.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.Utf8LenCounter;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.PaymentDetailsTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.SessionTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.TranscriptTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UpdatedSessionsList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UserInfoTranslator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps no connection state between calls, because every request opens and disconnects its own
 * HttpURLConnection, so one instance can serve successive requests.
 */
public class CloudProxy {

    /**
     * Used both as the tag passed to Log.isLoggable and as the tag on every message, so changing
     * it changes which log level setting applies.
     */
    public static final String LOG_TAG = "CloudProxy";
    /**
     * Used to read the server base URL from preferences and to reach the connectivity service; it
     * is set once in the constructor and never reassigned.
     */
    final Context context;

    public CloudProxy(Context context) {
        this.context = context;
    }

    /**
     * Posts the credentials to /users/login without an auth token and returns the reply's token
     * field. Statuses this signature doesn't declare (404, 400, 409, 402) and JSON build or parse
     * failures are rethrown as ConnectionException. 403, 401, 500 and the network-level exceptions
     * reach the caller as their own types.
     */
    public String login(String clientId, String email, String password,
                        JSONArray acquisitionSources)
            throws ForbiddenException, UnauthorizedException, InternalServerErrorException,
            NoNetworkException, NetworkSignOnException, ConnectionException {

        final URL url;
        try {
            // The base URL is looked up from preferences on each call, so a changed server setting
            // applies to the next request without recreating this object.
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/login");
        } catch (MalformedURLException e) {
            // A base URL setting that can't be parsed surfaces here as an unchecked
            // RuntimeException instead of a declared exception.
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("client_id", clientId);
            json.put("email", email);
            json.put("password", password);
            // The key is left out when the array is null or empty, so the server never receives an
            // empty acquisition_sources array from this method.
            if (acquisitionSources != null && acquisitionSources.length() > 0) {
                json.put("acquisition_sources", acquisitionSources);
            }

            // expectingReply is true, so doRequest parses the body. A null result is turned into
            // ConnectionException so callers never get a null token.
            final JSONObject response = doRequest("POST", null, url, json, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }

            // getString throws JSONException when the reply has no token field, and the catch
            // below turns that into ConnectionException.
            return response.getString("token");

        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON in login", e);
            }
            throw new ConnectionException(e);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (BadRequestException e) {
            throw new ConnectionException(e);
        } catch (ConflictException e) {
            throw new ConnectionException(e);
        } catch (PaymentRequiredException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * PUTs a subscription for the given offer to /users/subscriptions and ignores any reply body.
     * 400, 409, 500 and JSON failures become ConnectionException. 402, 403, 404 and 401 reach the
     * caller as their own types.
     */
    public void subscribe(String authToken, String offerUUID)
            throws ConnectionException, UnauthorizedException, NoNetworkException,
            NetworkSignOnException, ForbiddenException, PaymentRequiredException,
            NotFoundException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/subscriptions");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("offer_uuid", offerUUID);

            JSONObject payment_info = new JSONObject();
            // process_uuid is a fixed literal, so every subscription request carries the same
            // value whatever the offer.
            payment_info.put("process_uuid", "5351d28c-d80e-411b-8aff-f78c04d4d491");

            JSONObject payment_info2 = new JSONObject();
            payment_info2.put("use_existing", true);
            // The body nests payment_info twice, e.g. {"offer_uuid": "<offer>", "payment_info":
            // {"process_uuid": "...", "payment_info": {"use_existing": true}}}.
            payment_info.put("payment_info", payment_info2);

            json.put("payment_info", payment_info);


            // expectingReply is false, so the status is checked but the response body is never
            // read.
            doRequest("PUT", authToken, url, json, false);

        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON in subscribe", e);
            }
            throw new ConnectionException(e);
        } catch (BadRequestException e) {
            throw new ConnectionException(e);
        } catch (ConflictException e) {
            throw new ConnectionException(e);
        } catch (InternalServerErrorException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Sends DELETE to /users/subscriptions/<subscriptionUUID> through the body-less doRequest.
     * That overload maps only 200, 401 and 404, so any other status, 403 included, arrives as
     * ConnectionException.
     */
    public void unsubscribe(String authToken, String subscriptionUUID)
            throws ConnectionException, UnauthorizedException, NoNetworkException,
            NetworkSignOnException, ForbiddenException, NotFoundException {

        final URL url;
        try {
            // The subscription UUID is appended to the path as is, with no encoding.
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/subscriptions/" + subscriptionUUID);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            // No reply is requested, so this call either returns after a 200 or throws.
            doRequest("DELETE", authToken, url, false);

        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON in unsubscribe", e);
            }
            throw new ConnectionException(e);
        }
    }

    /**
     * POSTs the same body shape as login to /users without an auth token and returns the token
     * field of the reply. 400, 409, 401 and 500 pass through. 402, 404, 403 and JSON errors become
     * ConnectionException, after a warning that includes the email and client id.
     */
    public String createUser(String clientId, String email, String password,
                             JSONArray acquisitionSources)
            throws BadRequestException, ConflictException, UnauthorizedException,
            InternalServerErrorException, NoNetworkException, NetworkSignOnException,
            ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("client_id", clientId);
            json.put("email", email);
            json.put("password", password);
            if (acquisitionSources != null && acquisitionSources.length() > 0) {
                json.put("acquisition_sources", acquisitionSources);
            }

            JSONObject response = doRequest("POST", null, url, json, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }
            // Logged only at verbose level, after the null check, so the message means a parsed
            // reply exists.
            if ( Log.isLoggable( LOG_TAG, Log.VERBOSE ) ) {
                Log.v( LOG_TAG, " response received" );
            }

            // A reply without a token field throws JSONException here, which the multi-catch below
            // wraps like the status errors.
            return response.getString("token");
        } catch (JSONException | PaymentRequiredException | NotFoundException
                | ForbiddenException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed creating user with " + email + ", on " + clientId, e);
            }
            throw new ConnectionException(e);
        }

    }

    /**
     * PUTs the given array to /users/current/acquisition-sources with the user's token. Unlike
     * login and createUser, the array is put into the body without checking for empty. 400, 401
     * and 500 pass through; 402, 403, 409, 404 and JSON failures become ConnectionException.
     */
    void addAcquisitionSources(String authToken, JSONArray acquisitionSources) throws
            ConnectionException, BadRequestException, UnauthorizedException,
            InternalServerErrorException, NoNetworkException,
            NetworkSignOnException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/current/acquisition-sources");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("acquisition_sources", acquisitionSources);

            doRequest("PUT", authToken, url, json, false);

        } catch (JSONException | PaymentRequiredException | ForbiddenException
                | ConflictException | NotFoundException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed pushing acquisition sources, " + acquisitionSources);
            }
            throw new ConnectionException(e);
        }

    }

    /**
     * Registers a client by POSTing to /clients/ without an auth token and returns the uuid from
     * the reply. Only 400 and the network-level exceptions pass through; every other mapped status
     * and any JSON failure becomes ConnectionException.
     */
    public String provisionClient(JSONObject info) throws BadRequestException, NoNetworkException,
            NetworkSignOnException, ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/clients/");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            // info is sent as its string form, not as a nested object, e.g. {"info":
            // "{\"model\":\"x\"}"}, so the server receives a JSON string it must parse itself.
            json.put("info", info.toString());

            final JSONObject response = doRequest("POST", null, url, json, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }
            return response.getString("uuid");
        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON provisioning client", e);
            }
            throw new ConnectionException(e);
        } catch (ForbiddenException e) {
            throw new ConnectionException(e);
        } catch (UnauthorizedException e) {
            throw new ConnectionException(e);
        } catch (InternalServerErrorException e) {
            throw new ConnectionException(e);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (ConflictException e) {
            throw new ConnectionException(e);
        } catch (PaymentRequiredException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * POSTs the session's JSON from SessionTranslator.getJson(context) to /sessions/ and returns
     * the version_code from the reply. Only 400, 401 and the network-level exceptions pass
     * through; 500, 404, 409, 403, 402 and JSON failures become ConnectionException.
     */
    String putSession(String authToken, SessionTranslator session) throws NoNetworkException,
            ConnectionException, BadRequestException, NetworkSignOnException, UnauthorizedException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/sessions/");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("session", session.getJson( context ));

            JSONObject response = doRequest("POST", authToken, url, json, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }

            // org.json's getString coerces non-string values, so a numeric version_code such as 7
            // comes back as "7".
            return response.getString("version_code");
        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON in login", e);
            }
            throw new ConnectionException(e);
        } catch (InternalServerErrorException e) {
            throw new ConnectionException(e);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (ConflictException e) {
            throw new ConnectionException(e);
        } catch (ForbiddenException e) {
            throw new ConnectionException(e);
        } catch (PaymentRequiredException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * GETs /sessions/<uuid> and wraps the parsed reply in a SessionTranslator. A 404 becomes
     * ConnectionException here, unlike getTranscript, where NotFoundException reaches the caller.
     */
    public SessionTranslator getSession(String authToken, String uuid)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
            ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/sessions/" + uuid);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            JSONObject response = doRequest("GET", authToken, url, true);
            if (response == null) {
                // The message carries the uuid, so a log line identifies which session pull
                // failed.
                throw new ConnectionException("Null response JSON when pulling session, " + uuid);
            }

            return new SessionTranslator(response);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            final String errMsg =
                    "Failed to parse JSON for response getting session, " + uuid + ", " +
                            e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        }
    }

    /**
     * POSTs {"session_public_share": {...}} to /session-shares and returns the share uuid from the
     * reply. 400, 401, 403, 404 and 409 pass through; 500, 402 and JSON failures become
     * ConnectionException.
     */
    public String shareSession(String authToken, String shareUUID, String sessionUUID, long expires)
            throws ConnectionException, ForbiddenException, UnauthorizedException,
            NoNetworkException, NetworkSignOnException, NotFoundException, BadRequestException,
            ConflictException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/session-shares");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json;
        try {
            json = new JSONObject();
            JSONObject shareJSON = new JSONObject();
            // With a null shareUUID the uuid key is left out of the share object.
            if (shareUUID != null) {
                shareJSON.put("uuid", shareUUID);
            }
            shareJSON.put("session_uuid", sessionUUID);
            // Any negative expires takes the null branch, while zero and positive values are sent
            // as numbers, e.g. expires = 3600 sends 3600. With org.json, putting a null value
            // removes the key, so expires = -1 sends a share object with no expires field.
            if (expires < 0) {
                shareJSON.put("expires", null);
            } else {
                shareJSON.put("expires", expires);
            }
            json.put("session_public_share", shareJSON);

            // The reply must be a JSON object with a uuid field; getString below throws
            // JSONException otherwise.
            JSONObject response = doRequest("POST", authToken, url, json, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }

            return response.getString("uuid");
        } catch (JSONException e) {
            final String errMsg =
                    "JSON exception sharing session, " + sessionUUID + ", " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        } catch (InternalServerErrorException e) {
            throw new ConnectionException(e);
        } catch (PaymentRequiredException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Registers a medium record by POSTing {"medium": {"uuid", "mime_type", optional "purpose"}},
     * ignoring the reply body. The method returns true after any 200; every failure is an
     * exception, so false is never returned.
     */
    boolean createMedia(String authToken, String uuid, String mimeType, String groupUUID,
                        String purpose) throws
            BadRequestException, NoNetworkException, NetworkSignOnException, UnauthorizedException,
            ConnectionException, ConflictException, NotFoundException, PaymentRequiredException {

        final URL url;
        try {
            // A non-null groupUUID posts under /media/<groupUUID>/media/, while null posts to the
            // top-level /media/.
            if (groupUUID != null) {
                // Add media to a collection.
                url = new URL(SyncPreferences.CloudServer.get(context) + "/media/" + groupUUID + "/media/");
            } else {
                url = new URL(SyncPreferences.CloudServer.get(context) + "/media/");
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json = new JSONObject();
        JSONObject mediumJSON = new JSONObject();
        try {
            mediumJSON.put("uuid", uuid);
            mediumJSON.put("mime_type", mimeType);
            // A null purpose omits the key entirely.
            if ( purpose != null ) {
                mediumJSON.put("purpose", purpose);
            }
            json.put("medium", mediumJSON);
        } catch (JSONException e) {
            // A failure to build the body is reported as BadRequestException, so a caller sees it
            // the same way as a server 400.
            throw new BadRequestException("Couln'd create JSON for media", e);
        }

        try {
            // 500, 403 and JSON errors are wrapped below; 400, 401, 409, 404 and 402 reach the
            // caller as their own types.
            doRequest("POST", authToken, url, json, false);
        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON to createMedia", e);
            }
            throw new ConnectionException(e);
        } catch (InternalServerErrorException e) {
            throw new ConnectionException(e);
        } catch (ForbiddenException e) {
            throw new ConnectionException(e);
        }

        return true;
    }

    /**
     * Uploads one whole file as a single multipart/form-data POST to
     * /media/<mediaUUID>/media_chunks/?order=<order>. It handles its own connection instead of
     * using doRequest because the body is raw file bytes. It returns true on 200, throws
     * otherwise, and never returns false.
     */
    boolean pushChunk(String authToken, String mediaUUID, int order, File file)
            throws BadRequestException, NetworkSignOnException, UnauthorizedException,
            ConflictException, ConnectionException, NotFoundException, NoNetworkException,
            FileNotFoundException, PaymentRequiredException {

        // Checked here because this method doesn't go through doRequest, which does its own check.
        checkNetworkConnection();

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/media/" + mediaUUID + "/media_chunks/?order=" + order);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        // A random UUID with '-' replaced by '*' serves as the part boundary, e.g.
        // "1b4e28ba-2fa1-11d2" becomes "1b4e28ba*2fa1*11d2". A random value makes it unlikely to
        // occur inside the file bytes.
        String boundary =  UUID.randomUUID().toString().replace('-', '*');
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        byte[] buffer;
        // Copy buffer of 1024 bytes, far smaller than the 1048576-byte buffers used for downloads.
        int maxBufferSize = 1024;

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // The boundary in this header must be the same string written into the body below, or
            // the server can't split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("auth-token", authToken);

            // All request properties must be set before connect; HttpURLConnection rejects changes
            // once connected.
            conn.connect();

            dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));

            if ( Log.isLoggable( LOG_TAG, Log.VERBOSE ) ) {
                Log.v( LOG_TAG, " pushChunk file: " + file.getName() );
            }

            // The body framing is: "--<boundary>" CRLF, the Content-Disposition header, the
            // Content-Type header, a blank line, the raw file bytes, CRLF, then "--<boundary>--"
            // CRLF.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);


            // create a buffer of maximum size

            InputStream is = new FileInputStream(file);

            // The loop stops when read returns -1 at end of file, so a zero-length file sends an
            // empty part.
            buffer = new byte[maxBufferSize];
            // read file and write it into form...
            try {
                int count;
                while ((count = is.read(buffer)) > 0) {
                    dos.write(buffer, 0, count);
                }
            } finally {
                // The file stream is closed in its own finally, so the file handle is released
                // even when writing to the connection fails.
                try  {
                    is.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Failed to close stream", ex);
                }
            }

            dos.writeBytes(lineEnd);
            // The trailing "--" after the boundary marks the final part.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);


            // The flush pushes the last buffered bytes out of the BufferedOutputStream before
            // getResponseCode waits for the server's answer.
            dos.flush();
            final int responseCode = conn.getResponseCode();

            // Checked after the response code, because conn.getURL reflects a followed redirect
            // only once the response has been read.
            checkForNetworkSignOn(url, conn);

            if ( Log.isLoggable( LOG_TAG, Log.VERBOSE ) ) {
                Log.v( LOG_TAG, " pushChunk response code: " + responseCode );
            }

            // 403, 500 and any other status not listed fall to the default branch and become
            // ConnectionException.
            switch (responseCode) {
                case 200:
                    // Success.
                    break;
                case 404:
                    throw new NotFoundException();
                case 409:
                    throw new ConflictException();
                case 401:
                    throw new UnauthorizedException();
                case 402:
                    throw new PaymentRequiredException();
                case 400:
                    throw new BadRequestException(
                            "Server rejected pushChunk, " + file.getAbsolutePath() + ", for " +
                                    mediaUUID);
                default:
                    // getResponseCode returns the cached code here; it doesn't issue a second
                    // request.
                    throw new ConnectionException(
                            "Unsupported response code, " + conn.getResponseCode());
            }

        } catch (FileNotFoundException e) {
            // Rethrown before the IOException branch, which would otherwise catch it as a
            // subclass, so a missing local file stays distinguishable from a network failure.
            throw e;
        } catch (IOException e) {
            final String errMsg =
                    "IOExeption creating media, " + mediaUUID + ", " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        } finally {
            // Closing dos also closes the connection's output stream; a close failure is only
            // logged so it can't mask the exception already in flight.
            if ( dos != null ) {
                try {
                    dos.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Failed to close output stream.", ex);
                }
            }
            if ( conn != null ) {
                conn.disconnect();
            }
        }

        return true;
    }

    /**
     * Sends GET to /media/<mediaUUID>/finalize/?count=<numChunks> with no body. 403, 401, 402 and
     * 409 reach the caller as their own types; any other non-200 status, including 404 and 400,
     * becomes ConnectionException. It returns true on 200 and never returns false.
     */
    boolean finalizeMedia(String authToken, String mediaUUID, int numChunks)
            throws NoNetworkException, ForbiddenException, UnauthorizedException,
            ConnectionException, NetworkSignOnException, PaymentRequiredException,
            ConflictException {

        checkNetworkConnection();

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/media/" + mediaUUID + "/finalize/?count=" +
                    numChunks );
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            conn.setRequestProperty("auth-token", authToken);
            conn.connect();

            final int responseCode = conn.getResponseCode();

            // As in pushChunk, the redirect check follows getResponseCode so the final URL is
            // known.
            checkForNetworkSignOn(url, conn);

            if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
                Log.d( LOG_TAG, " finalizeMedia response code: " + responseCode );
            }

            switch (responseCode) {
                case 200:
                    // Success.
                    break;
                case 403:
                    throw new ForbiddenException();
                case 401:
                    throw new UnauthorizedException();
                case 402:
                    throw new PaymentRequiredException();
                case 409:
                    throw new ConflictException();
                default:
                    throw new ConnectionException(
                            "Unsupported response code in finalizeMedia, " +
                                    conn.getResponseCode());
            }
        } catch (IOException e) {
            if ( Log.isLoggable( LOG_TAG, Log.WARN ) ) {
                Log.w(LOG_TAG, "Failed to finalizeMedia", e);
            }
            throw new ConnectionException(e);
        } finally {
            if ( conn != null ) {
                conn.disconnect();
            }
        }
        return true;
    }

    /**
     * POSTs {"transcript": {"uuid": ..., "transcript_text": ...}} to /transcripts/ and ignores the
     * reply body. Only 400, 401 and the network-level exceptions pass through; the other statuses
     * and JSON failures become ConnectionException. It never returns false.
     */
    boolean putTranscript(String authToken, String uuid, String text)
            throws NoNetworkException, NetworkSignOnException, BadRequestException,
            UnauthorizedException, ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/transcripts/");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        JSONObject json = new JSONObject();
        JSONObject transcriptJSON = new JSONObject();
        try {
            transcriptJSON.put("uuid", uuid);
            transcriptJSON.put("transcript_text", text);
            json.put("transcript", transcriptJSON);

            doRequest("POST", authToken, url, json, false);
        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to convert JSON in login", e);
            }
            throw new ConnectionException(e);
        } catch (InternalServerErrorException e) {
            throw new ConnectionException(e);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (ConflictException e) {
            throw new ConnectionException(e);
        } catch (ForbiddenException e) {
            throw new ConnectionException(e);
        } catch (PaymentRequiredException e) {
            throw new ConnectionException(e);
        }

        return true;
    }

    /**
     * GETs /users/billing-info and converts each element of the billing_infos array into a
     * PaymentDetailsTranslator, in order. An empty array yields a zero-length result; a missing
     * key or a non-object element throws JSONException, which becomes ConnectionException.
     */
    public PaymentDetailsTranslator[] getBillingInfo(String authToken)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
            ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/billing-info");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            JSONObject response = doRequest("GET", authToken, url, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }

            JSONArray billingsJSON = response.getJSONArray("billing_infos");
            PaymentDetailsTranslator[] result =
                    new PaymentDetailsTranslator[billingsJSON.length()];
            for ( int i = 0; i < billingsJSON.length(); i++ ) {
                result[i] = new PaymentDetailsTranslator(billingsJSON.getJSONObject(i));
            }
            return result;
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            final String errMsg =
                    "Failed to parse JSON for response getting billing-info, " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        }

    }

    /**
     * GETs /users/storage-use and returns a two-element list, with used at index 0 and available
     * at index 1, e.g. {"used": 12.5, "available": 87.5} gives [12.5, 87.5]. Callers rely on that
     * index order. A missing or non-numeric field throws JSONException, which becomes
     * ConnectionException.
     */
    public ArrayList<Double> getMediaStorageUsage(String authToken)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
                ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/storage-use");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            JSONObject response = doRequest("GET", authToken, url, true);
            if (response == null) {
                throw new ConnectionException(new NullPointerException());
            }

            ArrayList<Double> storageUsage = new ArrayList<Double>();
            storageUsage.add(response.getDouble("used"));
            storageUsage.add(response.getDouble("available"));
            return storageUsage;

        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            final String errMsg =
                    "Failed to parse JSON for response getting storage-use, " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        }

    }

    /**
     * GETs /users/current/subscriptions and hands the parsed reply directly to UserInfoTranslator.
     * A 404 and JSON failures become ConnectionException.
     */
    public UserInfoTranslator getUserInfo(String authToken)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
                ConnectionException {
        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/users/current/subscriptions");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            JSONObject response = doRequest("GET", authToken, url, true);
            return new UserInfoTranslator(response);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            final String errMsg =
                    "Failed to parse JSON for response getting billing-info, " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        }

    }

    /**
     * GETs /sessions/updates/<lastUpdate>, with the long written in decimal (e.g. 1500 gives
     * /sessions/updates/1500), and wraps the reply in UpdatedSessionsList.
     */
    UpdatedSessionsList getUpdatedSessions(String authToken, long lastUpdate)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
            ConnectionException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/sessions/updates/" + lastUpdate);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            JSONObject response = doRequest("GET", authToken, url, true);

            return new UpdatedSessionsList(response);
        } catch (NotFoundException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            final String errMsg =
                    "Failed to parse JSON for response getting sessions updates, " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        }
    }

    /**
     * GETs /transcripts/<uuid> and wraps the reply in a TranscriptTranslator. Unlike the other
     * getters, NotFoundException is declared and passed through, so a caller can tell a missing
     * transcript from a connection failure.
     */
    TranscriptTranslator getTranscript(String authToken, String uuid)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
            ConnectionException, NotFoundException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/transcripts/" + uuid);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // Shouldn't ever happen
        }

        try {
            JSONObject response = doRequest("GET", authToken, url, true);

            return new TranscriptTranslator(response);
        } catch (JSONException e) {
            final String errMsg =
                    "Failed to parse JSON for response getting sessions updates, " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        }
    }

    /**
     * Downloads /media/<uuid> into file. It is the only method here that turns a malformed URL
     * into ConnectionException instead of RuntimeException. The network check runs once, before
     * the first attempt, and redirected or resumed attempts inside getMediaRedirect don't repeat
     * it.
     */
    boolean getMedia(String authToken, String uuid, File file) throws NoNetworkException,
            NotFoundException, UnauthorizedException, ForbiddenException, ConnectionException,
            FileNotFoundException {

        final URL url;
        try {
            url = new URL(SyncPreferences.CloudServer.get(context) + "/media/" + uuid);
        } catch (MalformedURLException e) {
            throw new ConnectionException(e); // Shouldn't ever happen
        }

        checkNetworkConnection();

        // retry is false on the first attempt, so that connection keeps the default connect
        // timeout.
        return getMediaRedirect( url, authToken, file, false );
    }

    /**
     * Performs one GET and acts on the status. 200 streams the body into file and returns true.
     * 206 writes partial ranges and re-requests the rest with Range headers until the last byte
     * arrives. 307 recurses on the Location URL with retry set. 401, 403 and 404 map to their
     * exceptions, and any other status becomes ConnectionException.
     */
    boolean getMediaRedirect( URL url, String authToken, File file, boolean retry ) throws
            NotFoundException, UnauthorizedException, ForbiddenException, ConnectionException,
            FileNotFoundException {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            // The token header is omitted when authToken is null, which is what a cross-origin
            // redirect passes in.
            if (authToken != null) {
                conn.setRequestProperty("auth-token", authToken);
            }

            // Automatic redirects are disabled so a 307 reaches the switch below, where the code
            // decides whether the token may follow it.
            conn.setInstanceFollowRedirects(false);

            // Only redirected attempts get the 3000 ms connect timeout; the first request uses the
            // connection default.
            if (retry)
                conn.setConnectTimeout(3000);
            conn.connect();

            final int responseCode = conn.getResponseCode();

            if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
                Log.d( LOG_TAG, "got response from GET from " + url.toString() +
                    ".  response code: " + responseCode );
            }

            {
                switch (responseCode) {
                    case 200: {
                        in = new BufferedInputStream(conn.getInputStream(), 1048576);
                        out = new BufferedOutputStream(new FileOutputStream(file));
                        writeData(in, out, 1048576);

                        try {
                            in.close();
                        } catch (IOException ex) {
                            Log.w(LOG_TAG, "Failed to close input stream.", ex);
                        }
                        try {
                            out.close();
                        } catch (IOException ex) {
                            Log.w(LOG_TAG, "Failed to close output stream.", ex);
                        }
                        if (conn != null)
                            conn.disconnect();

                        return true;
                    }
                    // Each pass reads Content-Range from the latest connection, e.g. "bytes
                    // 0-1048575/5000000". The total is 5000000 and the next start is 1048575 + 1 =
                    // 1048576, so that part is written and a new request asks for
                    // "bytes=1048576-". The loop ends when end + 1 equals the total, after writing
                    // the final part.
                    case 206: {
                        out = new BufferedOutputStream(new FileOutputStream(file));

                        boolean ok = true;
                        while (ok) {
                            // partial content is returned; each part comes from the latest connection
                            in = new BufferedInputStream(conn.getInputStream(), 1048576);

                            String contentRange = conn.getHeaderField("Content-Range");
                            // The header must contain a '/', or parts[1] doesn't exist.
                            String[] parts = contentRange.split("/");

                            if (parts[1].equals("*")) {
                                // Total size unknown: give up without writing.
                                ok = false;
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException ex) {
                                        Log.w(LOG_TAG, "Failed to close output stream.", ex);
                                    }
                                }
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ex) {
                                        Log.w(LOG_TAG, "Failed to close input stream.", ex);
                                    }
                                }
                                // Leaving the loop here is the only way to reach the return false
                                // below.
                                break;
                            } else {
                                // Total and range end are parsed as int, so this path handles
                                // sizes only within int range.
                                int fileSize = Integer.parseInt(parts[1]); // get total file size

                                // Splitting "bytes 0-1048575" on '-' leaves the end offset in
                                // tempArray[1]; the start offset isn't checked against bytes
                                // already written.
                                String[] tempArray = parts[0].split("-");
                                int setRangeHere = Integer.parseInt(tempArray[1])
                                        + 1;  // get setRange

                                if (setRangeHere != fileSize) {
                                    writeData(in, out, 1048576);

                                    // The new connection replaces conn, and its body is read at
                                    // the top of the next pass; writes append to the same out
                                    // stream, so parts land in order.
                                    conn = openConnection(url);
                                    conn.setDoInput(true);
                                    conn.setRequestMethod("GET");
                                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                                    // The range restarts at the byte after this part's inclusive
                                    // end, so no byte is requested twice.
                                    conn.setRequestProperty("Range", "bytes=" + setRangeHere + "-");
                                    // setRange here
                                    if (authToken != null) {
                                        conn.setRequestProperty("auth-token", authToken);
                                    }

                                    conn.setInstanceFollowRedirects(false);
                                    conn.setConnectTimeout(3000);
                                    conn.connect();

                                } else { // File is fully downloaded
                                    writeData(in, out, 1048576);
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (IOException ex) {
                                            Log.w(LOG_TAG, "Failed to close output stream.", ex);
                                        }
                                    }
                                    if (in != null) {
                                        try {
                                            in.close();
                                        } catch (IOException ex) {
                                            Log.w(LOG_TAG, "Failed to close input stream.", ex);
                                        }
                                    }
                                    if (conn != null)
                                        conn.disconnect();

                                    return true;
                                }
                            }
                        }

                        return false;
                    }
                    // A Location that is missing or empty leaves redirectUrl null, and the method
                    // returns false without another request.
                    case 307: {
                        String location = conn.getHeaderField("Location");
                        URL redirectUrl = null;
                        if (location != null && !location.isEmpty())
                            redirectUrl = new URL(location);
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "redirected to " + location);
                        }
                        boolean success = false;
                        if (redirectUrl != null) {
                            final String redirectToken =
                                    isSameOrigin(url, redirectUrl) ? authToken : null;
                            // The recursive call has no depth limit; each redirect adds a stack
                            // frame and a new connection.
                            success = getMediaRedirect(redirectUrl, redirectToken, file, true);
                        }

                        // The original connection is released after the redirected download
                        // finishes; the finally block disconnects it again.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        return success;
                    }
                    default:
                        if (responseCode == 401) {
                            throw new UnauthorizedException();
                        } else if (responseCode == 403) {
                            throw new ForbiddenException();
                        } else if (responseCode == 404) {
                            throw new NotFoundException();
                        } else {
                            // getResponseCode returns the cached status here rather than
                            // re-requesting.
                            throw new ConnectionException("Unsupported response code, " +
                                    conn.getResponseCode());
                        }
                }
            }
        } catch (FileNotFoundException e) {
            // Rethrown as is, so a target file that can't be opened reaches the caller as itself
            // instead of being wrapped by the IOException branch.
            throw e;
        } catch (IOException e) {
            final String errMsg =
                    "IOExeption in getting from " + url.toString() + ", " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        } finally {
            // The streams may already have been closed on a success path; closing them again here
            // covers the paths that throw midway.
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Failed to close input stream.", ex);
                }
            }
            if ( out != null ) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Failed to close output stream.", ex);
                }
            }
            if ( conn != null ) {
                conn.disconnect();
            }
        }
    }

    /**
     * Every connection getMediaRedirect opens, first and resumed alike, comes from here, so
     * overriding it changes how both are created.
     */
    HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private static boolean isSameOrigin(URL a, URL b) {
        final int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        final int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * Copies until read returns -1, then flushes. Neither stream is closed, so closing stays with
     * the caller.
     */
    private void writeData(InputStream in, OutputStream out, int bufferSize) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[bufferSize];
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
    }

    /**
     * Compares only the host of the requested URL with the host the connection ended on after any
     * followed redirect; a different host throws NetworkSignOnException. Scheme and port are not
     * compared.
     */
    private void checkForNetworkSignOn(URL url, HttpURLConnection conn)
            throws NetworkSignOnException {
        if (!url.getHost().equals(conn.getURL().getHost())) {
            throw new NetworkSignOnException();
        }
    }

    /**
     * Asks ConnectivityManager for the active network at the moment of the call; no active network
     * or one not in the connected state throws NoNetworkException.
     */
    private void checkNetworkConnection() throws NoNetworkException {
        final ConnectivityManager conMgr =
            (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        final NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (null == info || !info.isConnected()) {
            throw new NoNetworkException();
        }
    }

    /**
     * Reads the whole body line by line, rejoining with "\n", then takes the first JSON value. The
     * reply must be a JSON object at its top level; any other value fails the cast with
     * ClassCastException.
     */
    private JSONObject parseResponse(BufferedReader in) throws IOException, JSONException {
        final StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return (JSONObject) new JSONTokener(sb.toString()).nextValue();
    }

    /**
     * Sends a request with no body. Apart from 200, it maps only 401 and 404; any other status
     * becomes ConnectionException. It returns null when expectingReply is false, and otherwise
     * returns the reply decoded as UTF-8 and parsed.
     */
    private JSONObject doRequest(String method, String authToken, URL url, boolean expectingReply)
            throws NoNetworkException, NetworkSignOnException, UnauthorizedException,
            ConnectionException, JSONException, NotFoundException {
        checkNetworkConnection();

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // The header is set on every call of this overload, unlike the body overload, which
            // skips it for a null token.
            conn.setRequestProperty("auth-token", authToken);
            conn.connect();

            final int responseCode = conn.getResponseCode();

            // Placed after getResponseCode so a redirect to another host is visible through
            // conn.getURL.
            checkForNetworkSignOn(url, conn);

            if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
                Log.d( LOG_TAG, "got response from GET from " + url.toString() +
                        ".  response code: " + responseCode );
            }

            switch (responseCode) {
                case 200:
                    // Success.
                    break;
                case 401:
                    throw new UnauthorizedException();
                case 404:
                    throw new NotFoundException();
                default:
                    throw new ConnectionException(
                        "Unsupported response code, " + conn.getResponseCode());
            }

            // The status has already been checked, so a null return still means the server
            // answered 200.
            if (!expectingReply) {
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            JSONObject response = parseResponse(reader);
            if ( Log.isLoggable( LOG_TAG, Log.VERBOSE ) ) {
                // The full reply is logged only at verbose level.
                Log.v( LOG_TAG, " response: " + response.toString() );
            }

            return response;
        } catch (IOException e) {
            final String errMsg =
                    "IOExeption in getting from " + url.toString() + ", " + e.getMessage();
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, errMsg, e);
            }
            throw new ConnectionException(errMsg, e);
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Failed to close input stream", ex);
                }
            }
            if ( conn != null ) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends json as the request body with the given method. Apart from 200, it maps 401, 400, 403,
     * 404, 409, 402 and 500 to their own exceptions; any other status becomes ConnectionException.
     * It returns null without reading the body when expectingReply is false, and otherwise returns
     * the parsed reply.
     */
    private JSONObject doRequest(String method, String authToken, URL url, JSONObject json,
            boolean expectingReply) throws
            ForbiddenException, UnauthorizedException, InternalServerErrorException,
            NoNetworkException, NetworkSignOnException, ConnectionException, JSONException,
            NotFoundException, BadRequestException, ConflictException, PaymentRequiredException {

        checkNetworkConnection();

        HttpURLConnection conn = null;
        BufferedReader in = null;
        PrintStream out = null;
        try {
            // The body is serialized once, so the same string is measured and sent.
            final String data = json.toString();

            conn = (HttpURLConnection) url.openConnection();
            // Output must be enabled before connect, or getOutputStream refuses to write a body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // A null token omits the header, which is how login, createUser and provisionClient
            // call without credentials.
            if ( authToken != null ) {
                conn.setRequestProperty("auth-token", authToken);
            }

            // Send the body with its exact UTF-8 byte length.
            conn.setFixedLengthStreamingMode( Utf8LenCounter.length( data ));

            // connect comes after the fixed length is set, since HttpURLConnection rejects
            // streaming-mode changes once connected.
            conn.connect();

            // The PrintStream encodes in UTF-8, the same encoding measured for the fixed length;
            // any other charset could change the byte count sent.
            out = new PrintStream(
                new BufferedOutputStream( conn.getOutputStream()), true, "UTF-8" );

            out.print( data );
            out.flush();

            // Reading the status completes the send and waits for the server's answer.
            final int responseCode = conn.getResponseCode();

            // Checked before the status switch, so a redirect to another host throws
            // NetworkSignOnException even when that host answered 200.
            checkForNetworkSignOn(url, conn);

            if ( Log.isLoggable( LOG_TAG, Log.VERBOSE ) ) {
                Log.v( LOG_TAG, "Request to " + url.toString() );
            }

            if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
                Log.d( LOG_TAG, "Response from POST to " + url.toString() + ", response code: " +
                    responseCode );
            }

            switch (responseCode) {
                case 200:
                    // Success.
                    break;
                case 401:
                    throw new UnauthorizedException();
                case 400:
                    throw new BadRequestException(
                            "Rejected request POST to " + url.toString());
                case 403:
                    throw new ForbiddenException();
                case 404:
                    throw new NotFoundException();
                case 409:
                    throw new ConflictException();
                case 402:
                    throw new PaymentRequiredException();
                case 500:
                    throw new InternalServerErrorException();
                default:
                    throw new ConnectionException(
                        "Unsupported response code, " + conn.getResponseCode());
            }

            // Returning null here means the status was 200 and no body was read.
            if (!expectingReply) {
                return null;
            }

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // This reader uses the platform default charset, which on Android is UTF-8.
            JSONObject response = parseResponse(in);
            return response;
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to read from " + url.toString(), e);
            }
            throw new ConnectionException(e);
        } finally {
            // PrintStream.close declares no IOException, so it needs no try here; closing it also
            // closes the connection's output stream.
            if ( out != null ) {
                out.close();
            }
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Failed to close input stream", ex);
                }
            }
            if ( conn != null ) {
                conn.disconnect();
            }
        }
    }
}
