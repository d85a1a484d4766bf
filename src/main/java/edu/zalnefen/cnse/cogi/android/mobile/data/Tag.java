package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

/**
 * Abstract class representing a tag for an event.
 *
 */
public abstract class Tag implements Event, Parcelable {

	public static final String LOG_TAG = "CogiTag";

	/**
	 * Enumeration of possible Tag types; CONTACT and TEXT
	 *
	 */
	public enum Type {
		TEXT, CONTACT;
	}

	private int id;
	private int sessionId;
	/**
	 * Defaults to creation time; the cursor and parcel constructors overwrite it.
	 */
	private long time = System.currentTimeMillis();
	private final Type type;

	/**
	 * Construct a new Tag with the specified type and session ID.
	 *
	 * @param type
	 *            the type for this Tag
	 * @param sessionId
	 *            the ID of the session this Tag belongs to
	 */
	public Tag(Type type, int sessionId) {
		super();
		this.type = type;
		this.sessionId = sessionId;
	}

	/**
	 * Construct a new Tag with the specified attributes.
	 *
	 * @param id
	 *            the ID of this Tag
	 * @param type
	 *            the type of this Tag
	 * @param sessionId
	 *            the ID of the session this tag belongs to
	 * @param time
	 *            the time the tag was added
	 */
	protected Tag(int id, Type type, int sessionId, long time) {
		super();
		this.id = id;
		this.sessionId = sessionId;
		this.time = time;
		this.type = type;
	}

	/**
	 * Construct a new Tag from an AbstractTag and a Type.
	 *
	 * @param abstractTag
	 *            the AbstractTag containing attributes for this Tag
	 * @param type
	 *            the Type of this Tag
	 */
	protected Tag(AbstractTag abstractTag, Type type) {
		super();
		this.id = abstractTag.getId();
		this.sessionId = abstractTag.getSessionId();
		this.time = abstractTag.getTime();
		this.type = type;
	}

	/**
	 * Returns the ID for this tag
	 *
	 * @return the tag ID
	 */
	protected int getId() {
		return id;
	}

	/**
	 * Returns the type for this Tag.
	 *
	 * @return the type of this tag
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set the session ID that this tag belongs to.
	 *
	 * @param sessionId
	 *            the session ID to set
	 */
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Get the session ID that this tag belongs to
	 *
	 * @return the session ID
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Set the time that this tag was added.
	 *
	 * @param time
	 *            the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Get the time that this tag was added
	 *
	 * @return the time that this tag was added
	 */
	public long getTime() {
		return time;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getEventTime() {
		return getTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Event.Type getEventType() {
		return Event.Type.TAG;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEventTitle(Context context) {
		return context.getResources().getString(R.string.tags_title);
	}

	/**
	 * Returns the display text for this tag
	 *
	 * @return the display text for this tag
	 */
	public abstract String getDisplayText();

	/**
	 * Inserts this tag into the Cogi data content provider
	 *
	 * @param context
	 *            the Android context for the insert operation
	 * @return the ID of this tag as returned by the insert
	 */
	public int insert(Context context) {
		// Public inserts always mark the session data changed when the insert succeeds.
		return insert(context, true);
	}

	/**
	 * Inserts this tag into Cogi, updating associated Session records if
	 * requested
	 *
	 * @param context
	 *            the Android context for the insert operation
	 * @param notifyForSessionChange
	 *            whether or not to update associated Session records
	 * @return the ID of this tag as returned by the insert
	 */
	int insert(Context context, boolean notifyForSessionChange) {
		// objectId comes from the subclass, so whatever it references must already be stored.
		final ContentValues values = new ContentValues();
		values.put("sessionId", sessionId);
		values.put("objectId", getObjectId());
		values.put("time", time);
		values.put("type", type.toString());

		final Uri uri = context.getContentResolver().insert(CogiContract.Tags.URI, values);
		// The ID is parsed from the last path segment of the returned URI; zero or less is treated
		// as a failed insert below.
		this.id = uri == null ? -1 : Integer.parseInt(uri.getLastPathSegment());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			if (id > 0)
				Log.d(LOG_TAG, "Successfully inserted Tag " + id + ", sessionId: " + sessionId + ", type: " + type
						+ ", objectId: " + getObjectId());
			else
				Log.d(LOG_TAG, "Failed to insert Tag sessionId: " + sessionId + ", type: " + type + ", objectId: "
						+ getObjectId());
		}

		// Batch inserts pass false so that each session is marked only once, after all its tags
		// are in.
		if (id > 0 && notifyForSessionChange)
			Session.markSessionDataChanged(context, sessionId);

		return id;
	}

	/**
	 * Delete this tag
	 *
	 * @param context
	 *            the Android context for the delete operation
	 * @return {@code true} if the delete is successful, or {@code false} otherwise
	 */
	public boolean delete(Context context) {
		// The authority and the "tag" path are written out here and must match the row paths the
		// provider accepts.
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("edu.zalnefen.cnse.android.cogi");
		builder.appendPath("tag");
		builder.appendPath(Integer.toString(id));
		// True only if at least one row was removed. Unlike insert, this does not mark the session
		// changed.
		return context.getContentResolver().delete(builder.build(), null, null) > 0;
	}

	/**
	 * Returns the object ID for this tag
	 *
	 * @return the object ID for this tag
	 */
	protected abstract long getObjectId();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// Order is id, sessionId, time, type name, then subclass data. AbstractTag.CREATOR reads
		// the first four in this order, so both must change together.
		dest.writeInt(getId());
		dest.writeInt(getSessionId());
		dest.writeLong(getTime());
		dest.writeString(getType().toString());
		writeTagToParcel(dest, flags);
	}

	/**
	 * Writes this object to the specified Parcel
	 *
	 * @param dest
	 *            the destination Parcel to write object data to
	 * @param flags
	 *            Additional flags about how the object should be written. May
	 *            be {@code 0} or {@link android.os.Parcelable#PARCELABLE_WRITE_RETURN_VALUE}
	 */
	protected abstract void writeTagToParcel(Parcel dest, int flags);

	/**
	 * Parses the specified Cursor into a Tag object, using the specified
	 * Context
	 *
	 * @param context
	 *            the Android Context to use to parse the Tag, if necessary
	 * @param cursor
	 *            the Cursor containing the tag data
	 * @return the Tag object from the Cursor data
	 */
	static Tag parse(Context context, Cursor cursor) {
		// The stored type must be an exact enum name, since valueOf throws
		// IllegalArgumentException otherwise.
		final Type type = Type.valueOf(cursor.getString(cursor.getColumnIndex("type")));
		Tag tag = null;
		// Common columns are parsed once and handed to the subtype parser, which adds its own
		// fields.
		Tag.AbstractTag abstractTag = Tag.AbstractTag.parse(context, cursor, type);

		switch (type) {
		case CONTACT:
			tag = ContactTag.parse(context, abstractTag, cursor);
			break;
		case TEXT:
			tag = TextTag.parse(context, abstractTag, cursor);
			break;
		}
		return tag;
	}

	/**
	 * Protected static class for abstracting Tag.
	 */
	protected static final class AbstractTag extends Tag {

		public static final int serialVersionUID = 1;

		/**
		 * Reads only the common fields. Subtype CREATORs call this first, then read their own data
		 * from the same parcel.
		 */
		public static final Parcelable.Creator<AbstractTag> CREATOR = new Parcelable.Creator<AbstractTag>() {

			@Override
			public AbstractTag createFromParcel(Parcel source) {
				final int id = source.readInt();
				final int sessionId = source.readInt();
				final long time = source.readLong();
				final Type type = Type.valueOf(source.readString());
				return new AbstractTag(id, type, sessionId, time);
			}

			@Override
			public AbstractTag[] newArray(int size) {
				return new AbstractTag[size];
			}
		};

		protected AbstractTag(int id, Type type, int sessionId, long time) {
			super(id, type, sessionId, time);
		}

		/**
		 * Parses the specified context and Cursor into a new AbstractTag object
		 *
		 * @param context
		 *            the Android context to use to parse the AbstractTag
		 * @param cursor
		 *            the Cursor containing the tag data
		 * @param type
		 *            the type of tag
		 * @return the AbstractTag parsed from context and cursor
		 */
		protected static AbstractTag parse(Context context, Cursor cursor, Type type) {
			// Assumes the cursor is already on a row and has _id, sessionId and time columns.
			final int idIndex = cursor.getColumnIndex("_id");
			final int sessionIdIndex = cursor.getColumnIndex("sessionId");
			final int timeIndex = cursor.getColumnIndex("time");

			final int id = cursor.getInt(idIndex);
			final int sessionId = cursor.getInt(sessionIdIndex);
			final long time = cursor.getLong(timeIndex);
			return new AbstractTag(id, type, sessionId, time);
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
		public String getDisplayText() {
			return "";
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected long getObjectId() {
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void writeTagToParcel(Parcel dest, int flags) {

		}
	}

}
