package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;

/**
 * Class representing a text tag
 *
 */
public class TextTag extends Tag {

	@SuppressWarnings("unused")
	private static final int serialVersionUID = 1;

	public static final Parcelable.Creator<TextTag> CREATOR = new Parcelable.Creator<TextTag>() {

		@Override
		public TextTag createFromParcel(Parcel source) {
			// Reads the common fields first, then the Text. This mirrors Tag.writeToParcel
			// followed by writeTagToParcel.
			final AbstractTag abstractTag = AbstractTag.CREATOR.createFromParcel(source);
			final Text text = (Text) source.readParcelable(Text.class.getClassLoader());
			return new TextTag(abstractTag, text);
		}

		@Override
		public TextTag[] newArray(int size) {
			return new TextTag[size];
		}
	};

	private Text text;

	/**
	 * Construct a new TextTag with the specified sessionId and text
	 *
	 * @param sessionId
	 *            the session ID for this TextTag to belong to
	 * @param text
	 *            the text the TextTag contains
	 */
	public TextTag(int sessionId, Text text) {
		super(Tag.Type.TEXT, sessionId);
		this.text = text;
	}

	/**
	 * Private constructor to construct a TextTag from an AbstractTag and Text.
	 *
	 * @param abstractTag
	 *            the AbstractTag containing attributes for the TextTag
	 * @param text
	 *            the Text the TextTag contains
	 */
	private TextTag(AbstractTag abstractTag, Text text) {
		super(abstractTag, Tag.Type.TEXT);
		this.text = text;
	}

	/**
	 * Returns the text for this tag
	 *
	 * @return the text for the tag
	 */
	public Text getText() {
		return text;
	}

	/**
	 * Sets the text for this tag
	 *
	 * @param text
	 *            the text to set for this tag
	 */
	public void setText(Text text) {
		this.text = text;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected long getObjectId() {
		// The tag row stores the text row ID as objectId, so the Text must be inserted before this
		// is read.
		return text.getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int insert(Context context, boolean notifyForSessionChange) {
		// Stores the text first when it has no ID yet, so super.insert writes a real text row ID.
		if (text.getId() < 0) {
			text.insert(context);
		}
		return super.insert(context, notifyForSessionChange);
	}

	/**
	 * Inserts a list of text tags into the Cogi data content provider,
	 * automatically updating related Session records
	 *
	 * @param context
	 *            the Android context used to insert the tags
	 * @param tags
	 *            the list of TextTag to insert
	 * @return {@code true} if all tags were inserted successfully, or {@code false} otherwise
	 */
	public static boolean insertBatch(Context context, List<TextTag> tags) {
		return insertBatch(context, tags, true);
	}

	/**
	 * Inserts a list of text tags into the Cogi data content provider, updating
	 * related session records if specified
	 *
	 * @param context
	 *            the Android context used to insert the tags
	 * @param tags
	 *            the list of TextTag to insert
	 * @param updateSessionData
	 *            whether or not to update related Session records
	 */
	public static boolean insertBatch(Context context, List<TextTag> tags, boolean updateSessionData) {
		// A set, so a session touched by several tags is marked only once.
		final HashSet<Integer> sessionIds = new HashSet<Integer>();
		boolean success = true;
		for (TextTag tag : tags) {
			// Any ID of zero or more counts as inserted here.
			final boolean succ = tag.insert(context, false) >= 0;
			if (succ)
				sessionIds.add(tag.getSessionId());
			// One failure makes the result false, but the remaining tags are still inserted.
			success &= succ;
		}
		if (updateSessionData) {
			for (int sessionId : sessionIds) {
				Session.markSessionDataChanged(context, sessionId);
			}
		}
		return success;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayText() {
		// For example, text "work" displays as "#work".
		return "#" + text.getText();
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
	protected void writeTagToParcel(Parcel dest, int flags) {
		dest.writeParcelable(text, flags);
	}

	/**
	 * Parse the specified AbstractTag, context, and Cursor into a new TextTag
	 * object.
	 *
	 * @param context
	 *            the Android context to use to parse the TextTag
	 * @param abstractTag
	 *            the AbstractTag containing data to parse
	 * @param cursor
	 *            the Cursor containing additional tag data
	 * @return the TextTag parsed from the AbstractTag, Context, and Cursor
	 */
	protected static TextTag parse(Context context, AbstractTag abstractTag, Cursor cursor) {
		final int objectIdIndex = cursor.getColumnIndex("objectId");
		final int textIndex = cursor.getColumnIndex("text");

		// Builds the Text from the cursor's own objectId and text columns without another query,
		// so the cursor must include the text column.
		final int textObjId = cursor.getInt(objectIdIndex);
		final String text = cursor.getString(textIndex);
		return new TextTag(abstractTag, new Text(textObjId, text));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "TextTag [getText()=" + getText() + ", getTime()=" + getTime() + "]";
	}

}
