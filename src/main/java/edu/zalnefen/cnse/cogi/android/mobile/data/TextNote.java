/*
 * A note of type TEXT whose content is both its share file and its share text. getShareUris writes
 * the content to a file in the cache directory and returns a FileProvider URI for it.
 * getShareTextAppend returns the content itself, and the total sync state is always DONE.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import edu.zalnefen.cnse.android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TextNote extends Note {

	TextNote(int id, String title, long startTime, long updateTime, String uri, String content,
			Note.SyncState syncState, String uuid) {
		super(id, title, startTime, updateTime, 0L, 0L, -1, Note.Type.TEXT, uri, content, syncState, uuid,
				false, false);
	}

	public TextNote() {
		super(0, "", System.currentTimeMillis(), Note.Type.TEXT, "");
	}

	public TextNote(long start) {
		super(0, "", start, Note.Type.TEXT, "");
	}

	TextNote(String uuid) {
		super(uuid, Note.Type.TEXT);
	}

	@Override
	public ArrayList<Uri> getShareUris(Context context) {
		final ArrayList<Uri> out = new ArrayList<Uri>(1);
		Uri uri = null;
		// Empty or null content writes no file, and the list comes back empty.
		if (!TextUtils.isEmpty(getContent())) {
			// The file name comes from the note ID and start time, so ID 5 with start 1000 gives
			// txt_5_1000.txt. Sharing the same note again overwrites that file.
			final File file = new File(context.getCacheDir(), "txt_" + getId() + "_" + getStartTime() + ".txt");

			FileWriter writer = null;
			try {
				writer = new FileWriter(file);
				writer.write(getContent());
				writer.flush();

				// The URI is requested only after the write and flush succeed. An IOException
				// leaves uri null, so nothing is added to the list.
				uri = FileProvider.getUriForFile(context, "com.cogi.mobile.fileprovider", file);
			} catch (IOException e) {
				Log.w("CogiNote", "Could not write text note file on share for " + toString(), e);
			} finally {
				if (writer != null)
					try {
						writer.close();
					} catch (IOException e) {
						Log.w("CogiNote", "Could not close text note file on share for " + toString(), e);
					}
			}
		}

		if (uri != null)
			out.add(uri);

		return out;
	}

	@Override
	public String getShareTextAppend(Context context) {
		return getContent();
	}

	@Override
	Session.TotalSyncState getTotalSyncState(Context context) {
		return Session.TotalSyncState.DONE;
	}
}
