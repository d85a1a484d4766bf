package edu.zalnefen.cnse.android.context;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's file provider for the "com.cogi.mobile.fileprovider" authority: the files of the
 * configured paths (audio files, database copies), plus "transcription/&lt;note id&gt;", which serves
 * an audio note's transcript as plain text. Callers use the inherited static getUriForFile.
 */
public class FileProvider extends androidx.core.content.FileProvider {

    private static final String PATH_TRANSCRIPTION = "transcription";

    @Override
    public String getType(Uri uri) {
        return isTranscription(uri) ? "text/plain" : super.getType(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!isTranscription(uri)) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        byte[] text = getTranscript(uri);
        if (text == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[] {getFileName(uri), text.length});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isTranscription(uri)) {
            return super.openFile(uri, mode);
        }
        byte[] text = getTranscript(uri);
        if (text == null) {
            throw new FileNotFoundException("No transcript for " + uri);
        }
        // The text is written to a cache file so that readers may seek and ask for its size.
        File file = new File(getContext().getCacheDir(), getFileName(uri));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text);
        } catch (IOException e) {
            throw new FileNotFoundException("Could not write transcript for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static boolean isTranscription(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 2 && PATH_TRANSCRIPTION.equals(segments.get(0));
    }

    private static String getFileName(Uri uri) {
        return "transcript_" + uri.getLastPathSegment() + ".txt";
    }

    /** @return the UTF-8 transcript of the audio note named by the uri, or null if it has none */
    private byte[] getTranscript(Uri uri) {
        int noteId;
        try {
            noteId = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return null;
        }
        Note note = Note.get(getContext(), noteId);
        if (!(note instanceof AudioNote) || !((AudioNote) note).hasTranscript(getContext())) {
            return null;
        }
        String text = ((AudioNote) note).getTranscriptText(getContext());
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
