/*
 * Holds a string and its row ID in the text table. It inserts itself through the content provider
 * and is read back by ID, by prefix search, or from a raw recent-texts query. It parcels as ID
 * then text, and equality and hashing use both fields.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.LinkedList;
import java.util.List;

public class Text implements Parcelable {
	public static final String LOG_TAG = "CogiText";

	public static final int serialVersionUID = 1;

	/**
	 * -1 marks text not yet stored. Text(String) keeps it, and insert replaces it with the new row
	 * ID.
	 */
	private int id = -1;
	private final String text;

	Text(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public Text(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int getId() {
		return id;
	}

	public int insert(Context context) {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("text", text);
		final Uri uri = resolver.insert(CogiContract.TEXT.uri, values);

		// The row ID is parsed as an int from the last path segment of the URI returned by the
		// insert.
		this.id = Integer.parseInt(uri.getLastPathSegment());
		return id;
	}

	public static Text get(Context context, int id) {
		final Cursor cursor = context.getContentResolver().query(CogiContract.TEXT.uri, null,
				"_id = ?", new String[] { Integer.toString(id) }, null);
		Text text = null;
		// Only the first matching row is read. When none matches, the method returns null.
		if (cursor.moveToNext()) {
			final int idIndex = cursor.getColumnIndex("_id");
			final int textIndex = cursor.getColumnIndex("text");
			text = new Text(cursor.getInt(idIndex), cursor.getString(textIndex));
		} else {
			// 3 is the debug log level
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.w(LOG_TAG, "Session not found with ID, " + id);
		}

		cursor.close();
		return text;
	}

	/**
	 * Builds one "text like ?" clause per value, joined with OR, and binds each value with "%"
	 * appended, so matches are texts that start with a value. For example, {"ab", "cd"} gives
	 * "text like ? OR text like ?" with arguments {"ab%", "cd%"}. An empty values array gives an
	 * empty selection string and null arguments. Results come back sorted by text ascending.
	 */
	public static List<Text> find(Context context, String field, String[] values) {
		final List<Text> out = new LinkedList<Text>();
		final ContentResolver resolver = context.getContentResolver();
		StringBuilder querystring = new StringBuilder();
		String[] selectColumns = new String[values.length];
		if (values.length > 0) {
			querystring.append("text").append(" like ").append("?");
			selectColumns[0] = values[0] + "%";
		} else {
			selectColumns = null;
		}
		for (int i = 1; i < values.length; i++) {
			querystring.append(" OR ").append("text").append(" like ").append("?");
			selectColumns[i] = values[i] + "%";
		}
		final Cursor cursor = resolver.query(CogiContract.TEXT.uri, null, querystring.toString(), selectColumns,
				"text ASC");
		final int idIndex = cursor.getColumnIndex("_id");
		final int textIndex = cursor.getColumnIndex("text");
		while (cursor.moveToNext()) {
			out.add(new Text(cursor.getInt(idIndex), cursor.getString(textIndex)));
		}
		cursor.close();
		return out;
	}

	/**
	 * Runs the provider's stored recent-texts query against the raw URI, binding the TEXT tag type
	 * name as its only argument. The cursor is closed in finally.
	 */
	public static List<Text> getRecent(Context context, String user) {
		final List<Text> out = new LinkedList<Text>();
		final ContentResolver resolver = context.getContentResolver();

		final Cursor cursor = resolver.query(CogiContract.RAW_URI, null, CogiContract.Users.Texts.QUERY_RECENT,
				new String[] { Tag.Type.TEXT.toString() }, null);
		try {

			final int idIndex = cursor.getColumnIndex("_id");
			final int textIndex = cursor.getColumnIndex("text");
			while (cursor.moveToNext()) {
				out.add(new Text(cursor.getInt(idIndex), cursor.getString(textIndex)));
			}
		} finally {
			cursor.close();
		}

		return out;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Combines id and text with multiplier 31, counting a null text as 0, so objects equal
		// under equals get the same hash. For example, id 2 with null text gives 31 * (31 * 1 + 2)
		// = 1023.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Text other = (Text) obj;
		if (id != other.id)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}

	/**
	 * Reads id and then text, the same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {

		@Override
		public Text createFromParcel(Parcel source) {
			final int id = source.readInt();
			final String text = source.readString();
			return new Text(id, text);
		}

		@Override
		public Text[] newArray(int size) {
			return new Text[size];
		}
	};
}
