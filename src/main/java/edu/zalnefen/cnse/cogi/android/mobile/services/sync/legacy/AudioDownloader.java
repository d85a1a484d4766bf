package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.StorageCheck;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The actual download implementation for call audio.
 */
class AudioDownloader implements Callable<Void> {
    
    public static final String LOG_TAG = "AudioDownloader";

    private final String url;

    private final Call call;

    private final Context context;

    private final ScheduledExecutorService executor;

    private final Account account;

    AudioDownloader(final String url, final Call call, Context context,
                    Account account, ScheduledExecutorService executor) {
        this.url = url;
        this.call = call;
        this.context = context;
        this.account = account;
        this.executor = executor;
    }

    @Override
    public Void call() {
        // Downloads only when the Wi-Fi-only preference allows it. Otherwise another sync is asked
        // for after 1800000 ms (30 minutes).
        if ( ! SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context) ) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "downloadCallAudio(" + url + ") for call " + call);
            }

            // TODO other error checking on call?

            try {
                final File audioFile = call.getAudioFile(context, true);
                final URL url = new URL(this.url);

                HttpURLConnection connection = openConnection(url);

                connection.connect();
                int httpResponseCode = connection.getResponseCode();

                // Counts bytes from every batch. totalRead in the ranged path leaves out the final
                // batch.
                int bytesWritten = 0;

                // Assume than if there's not enough space for the full MP3 that there
                // won't be enough space for the decompressed file.  This is a bit waffley
                // but it should handle most cases.

                if (!StorageCheck.enoughStorageAvailable(call.getAudioFile(context, true).getParent(), connection.getContentLength())) {

                    // Without enough space to download, we won't be able to get highlights,
                    // search index or conversation.  So we won't bother with this call.
                    call.setNoSyncLowSpace(true);
                    // The low-space flag is stored with the call and is cleared again only after a
                    // successful download.
                    call.insertOrUpdate(context);

                    // Request sync again in 15 minutes to pick up the new call when there's enough space.
                    CogiSyncService.requestDelayedSync(context, account, null, 900000L, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);

                    connection.disconnect();
                    return null;

                } else {

                    // ok, now we can open the stream...
                    byte[] data = new byte[1024];

                    int read;

                    // 200 delivers the whole body in one stream. 206 delivers a byte range and may
                    // need further ranged requests.
                    if (httpResponseCode == HttpURLConnection.HTTP_OK) {

                        // Ensure no redirect happened (e.g., WIFI sign-on redirect).
                        if (!url.getHost().equals(
                                connection.getURL().getHost())) {
                            Log.w(LOG_TAG, "Audio download url, "
                                    + url.toString()
                                    + ", got redirected to "
                                    + connection.getURL()
                                    .getHost()
                                    + ".  This is probably some sort of WIFI logon deal.");

                            // TODO error handle
                            return null;
                        }

                        final InputStream bufferedInputStream = new BufferedInputStream(
                                connection.getInputStream());
                        final FileOutputStream file = new FileOutputStream(
                                audioFile);

                        // Read data from the network and write it to the local audio file.
                        long totalRead = 0L;

                        while ((read = bufferedInputStream.read(data)) > 0) {
                            bytesWritten += read;
                            totalRead += read;
                            file.write(data, 0, read);

                            // This might be a memory efficient way to write the file at the cost of speed (CPU).
                            file.flush();
                        }

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Wrote " + totalRead
                                    + " bytes of audio to local file.");
                        }

                        bufferedInputStream.close();
                        file.close();
                    } else if (httpResponseCode == HttpURLConnection.HTTP_PARTIAL) {
                        // Ensure no redirect happened (e.g., WIFI sign-on redirect).
                        if (!url.getHost().equals(
                                connection.getURL().getHost())) {
                            Log.w(LOG_TAG, "Audio download url, "
                                    + url.toString()
                                    + ", got redirected to "
                                    + connection.getURL()
                                    .getHost()
                                    + ".  This is probably some sort of WIFI logon deal.");

                            // TODO error handle
                            return null;
                        }

                        final FileOutputStream file = new FileOutputStream(
                                audioFile);

                        long totalRead = 0L;

                        while (true) {
                            final InputStream bufferedInputStream = new BufferedInputStream(
                                    connection.getInputStream());

                            String range = connection
                                    .getHeaderField("Content-Range");
                            String[] contentRange = range.split("/");

                            // A total of "*" means the server did not state the full length, so no
                            // batch size can be checked. The method returns without marking the
                            // call pulled.
                            if (contentRange[1].equals("*")) {
                                // TODO deal with this
                                return null;
                            }

                            int totalContentLength = Integer.parseInt(contentRange[1]);
                            // The end of the Content-Range is inclusive.
                            int downloadedLength = Integer.parseInt(contentRange[0]
                                    .split("-")[1]) + 1;

                            // Until the inclusive end reaches the total, this batch is appended
                            // and a new request for "bytes=<downloadedLength>-" is made. The loop
                            // then reads that response's Content-Range.
                            if (downloadedLength != totalContentLength) {
                                while ((read = bufferedInputStream.read(data)) > 0) {
                                    bytesWritten += read;
                                    totalRead += read;
                                    file.write(data, 0, read);
                                }

                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Wrote " + totalRead
                                            + " bytes of audio to local file.");
                                }

                                // Set up new connection for next batch.
                                connection = openConnection(url);

                                // TODO will the range header preserve multiple requests for long files?
                                connection.setRequestProperty("Range", "bytes="
                                        + downloadedLength + "-");
                                connection.connect();
                            } else {
                                // The final batch goes into the same file after the earlier
                                // batches, so the file holds the whole audio only when every batch
                                // arrived in order.
                                while ((read = bufferedInputStream.read(data)) > 0) {
                                    bytesWritten += read;

                                    file.write(data, 0, read);
                                }

                                bufferedInputStream.close();

                                file.flush();
                                file.close();
                                break;
                            }
                        }
                    } else {
                        // error response code.
                        CogiSyncService.requestDelayedSync(context, account, null, 60000L, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Requesting delayed sync due to HTTP Error Code " + httpResponseCode + " when attempting" +
                                    "to download call audio MP3.");
                        }

                        connection.disconnect();
                        return null;
                    }
                }

                // Reached only after a complete 200 or 206 download. Every other path has already
                // returned.
                connection.disconnect();

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "downloaded call audio and saved to " + audioFile.getAbsolutePath()
                            + ", size: " + bytesWritten);
                }

                // save the audio file location to call, set it to pulled.
                call.setNoSyncLowSpace(false);
                call.setAudioUri(Uri.fromFile(audioFile).toString());
                // The call is stored as PULLED before slicing and before highlight pulling, so
                // both see the saved audio URI.
                call.setSyncState(Call.SyncState.PULLED);
                call.insertOrUpdate(context);

                // Slice once we know we use it to save two steps later.
                call.sliceAudio(context);

                final CallHighlightDataPuller fetcher = new CallHighlightDataPuller(context,
                        account, call, executor);

                // The highlight puller is queued on the shared executor only after the audio is
                // saved. It therefore never runs for a call without audio.
                executor.submit(fetcher);

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "updated call audio URI: " + call);
                }
            } catch (MalformedURLException e) {
                Log.w(LOG_TAG, "Malformed audio URL, '" + url + "', for call, " + call.toString(), e);
            } catch (IOException e) {
                // TODO retry...
                Log.w(LOG_TAG, "Could not open connection to audio URL, '" + url + "' for call, " + call.toString(), e);
                // Request sync giving retry.
                CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
            }
        } else {
            // Request sync giving retry. 1/2 hour delay
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Won't download call audio because it's not ok to sync.");
            }
            CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
        }

        return null;
    }

    /**
     * Every request, including each ranged follow-up, is opened here. Overriding this method
     * replaces all network access of the download.
     */
    HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

}
