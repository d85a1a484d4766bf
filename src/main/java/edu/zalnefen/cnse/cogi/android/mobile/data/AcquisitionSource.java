/*
 * Keeps utm campaign parameters, as a JSON object tied to a username, in rows of the
 * acquisition-sources content provider. parseFromUri builds an unsaved source from a URI's utm
 * query parameters, and getSourcesForUser reads saved rows back for one username or for the
 * signed-out null user. The id field links an object to its row. save inserts while id is -1 and
 * records the new row id, then updates that row on later calls; delete acts only once a row
 * exists.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign information (utm parameters) about how people arrive at the app.
 * The acquisition source is always stored within the context of a user. When
 * signed out, a source exists for user=null.
 */
public class AcquisitionSource {

  private static final String LOG_TAG = "AcquisitionSource";

  /**
   * -1 marks an object with no row yet; save and delete test id >= 0.
   */
  private long id = -1;

  private String username;

  private final JSONObject data;

  private AcquisitionSource(long id, String username, JSONObject data) {
    this.id = id;
    this.username = username;
    this.data = data;
  }

  public AcquisitionSource(String username, JSONObject data) {
    this.username = username;
    this.data = data;
  }

  public void save(Context context) {
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put("username", username);
    values.put("data", data.toString());
    if (id >= 0) {
      Uri uri =
          ContentUris.withAppendedId(CogiContract.AcquisitionSources.URI, id);
      resolver.update(uri, values, null, null);
    } else {
      Uri uri =
          resolver.insert(CogiContract.AcquisitionSources.URI, values);
      // Keeping the new row id makes the next save update this row instead of inserting a
      // duplicate.
      id = ContentUris.parseId(uri);
    }
  }

  public void delete(Context context) {
    // An unsaved source has no row, so nothing is deleted.
    if (id >= 0) {
      ContentResolver resolver = context.getContentResolver();
      Uri uri =
          ContentUris.withAppendedId(CogiContract.AcquisitionSources.URI, id);
      resolver.delete(uri, null, null);
    }
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public JSONObject getData() {
    return data;
  }

  public static AcquisitionSource parseFromUri(Uri uri) {
    AcquisitionSource source = null;
    if (uri != null) {
      String utm_source = uri.getQueryParameter("utm_source");
      String utm_medium = uri.getQueryParameter("utm_medium");
      String utm_campaign = uri.getQueryParameter("utm_campaign");
      String utm_term = uri.getQueryParameter("utm_term");
      String utm_content = uri.getQueryParameter("utm_content");
      // A source is built only when at least one utm parameter is present. Absent ones are put as
      // null, which JSONObject.put treats as removing the key, so ?utm_source=x yields
      // {"utm_source":"x"}.
      if (utm_source != null || utm_medium != null || utm_campaign != null
          || utm_term != null || utm_content != null) {
        JSONObject data = new JSONObject();
        try {
          data.put("utm_source", utm_source);
          data.put("utm_medium", utm_medium);
          data.put("utm_campaign", utm_campaign);
          data.put("utm_term", utm_term);
          data.put("utm_content", utm_content);
          // The username starts as null; setUsername can assign one before save.
          source = new AcquisitionSource(null, data);
        } catch (JSONException e) {
          Log.w(LOG_TAG, "Couldn't create acquisition source from uri: "
              + uri);
        }
      }
    }
    return source;
  }

  public static List<AcquisitionSource> getSourcesForUser(Context context,
      String username) {
    List<AcquisitionSource> sources = new ArrayList<AcquisitionSource>();
    ContentResolver resolver = context.getContentResolver();
    String[] selectionArgs = null;
    String selection;
    // A null username needs IS NULL, because '=' never matches NULL in SQL.
    if (username == null) {
      selection = "username IS NULL";
    } else {
      selection = "username=?";
      selectionArgs = new String[] { username };
    }
    Cursor csr =
        resolver.query(CogiContract.AcquisitionSources.URI,
            new String[] { "_id", "username", "data" }, selection,
            selectionArgs, null);
    if (csr != null) {
      try {
        while (csr.moveToNext()) {
          try {
            // A row whose data column isn't valid JSON is logged and skipped, so the list can be
            // shorter than the row count.
            JSONObject data = new JSONObject(csr.getString(2));
            sources.add(new AcquisitionSource(csr.getLong(0), csr
                .getString(1), data));
          } catch (JSONException e) {
            Log.w(LOG_TAG,
                "Couldn't parse acquisition source for "
                    + csr.getString(0) + ": " + csr.getString(1));
          }
        }
      } finally {
        csr.close();
      }
    }
    return sources;
  }
}
