/*
 * Models one conversation read from a cloud XML node, with a start time in epoch ms and two
 * durations, and moves it between Android components as a Parcelable. parse walks the node's
 * children by tag name, ignoring unknown tags and values it cannot parse. It builds an object only
 * when both an id and a start time were found. writeToParcel and CREATOR must keep the same field
 * order and types.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Conversation implements Parcelable {
	private static final int SERIALIZATION_VERSION = 2;

	// example of date format: "2012-12-16 15:16:38"
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	static {
		// date values are from a UTC time
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private String id;
	private long startTime;
	/** Call active time in ms */
	private int duration;
	/** Conversation active time in ms */
	private int recordedDuration;
	private boolean isComplete;

	/**
	 * Private, so instances come only from parse or CREATOR, which set the fields directly.
	 */
	private Conversation() {
	}

	public String getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	/** Call active time in ms */
	public int getDuration() {
		return duration;
	}

	/** Conversation active time in ms */
	public int getRecordedDuration() {
		return recordedDuration;
	}

	public boolean isComplete() {
		return isComplete;
	}

	@Override
	public int describeContents() {
		return SERIALIZATION_VERSION;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the read order in createFromParcel. Any new field has to be
		// appended to both at the same position.
		parcel.writeString(id);
		parcel.writeLong(startTime);
		parcel.writeInt(duration);
		parcel.writeInt(recordedDuration);
		// The boolean goes out as 1 or 0, and createFromParcel treats only 1 as true.
		parcel.writeInt(isComplete ? 1 : 0);
	}

	public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
		@Override
		public Conversation createFromParcel(Parcel parcel) {
			// the following elements are parceled according to the order they
			// were
			// declared and can be read back in that order and type
			Conversation conversation = new Conversation();

			conversation.id = parcel.readString();
			conversation.startTime = parcel.readLong();
			conversation.duration = parcel.readInt();
			conversation.recordedDuration = parcel.readInt();
			conversation.isComplete = parcel.readInt() == 1;

			return conversation;
		}

		@Override
		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}
	};

	@Override
	public String toString() {
		return "Conversation [id=" + id + ", startTime="
				+ new Date(startTime) + ", duration: " + duration
				+ ", recordedDuration: " + recordedDuration + ", isComplete: "
				+ isComplete + "]";
	}

	public static Conversation parse(Node conversationNode) {
		Conversation conversation = null;
		NodeList nodes = conversationNode.getChildNodes();
		String id = null;
		long startTime = 0;
		int duration = 0, recordedDuration = 0;
		boolean isComplete = false;
		// For repeated tags the last value wins. Children with other names, including whitespace
		// text nodes, are skipped.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (XmlTag.ID.equals(nodeName)) {
				id = node.getTextContent();
			} else if (XmlTag.START_TIME.equals(nodeName)) {
				try {
					// A date that fails to parse leaves startTime at 0, which later makes parse
					// return null for the whole conversation.
					startTime = DATE_FORMAT.parse(node.getTextContent()).getTime();
				} catch (ParseException pe) {
					
				}
			} else if (XmlTag.DURATION.equals(nodeName)) {
				try {
					// A non-numeric duration is ignored and stays 0. The text is not trimmed, so "
					// 5000" with spaces also fails here.
					duration = Integer.parseInt(node.getTextContent());
				} catch (NumberFormatException nfe) {
					
				}
			} else if (XmlTag.RECORDED_DURATION.equals(nodeName)) {
				try {
					recordedDuration = Integer.parseInt(node.getTextContent());
				} catch(NumberFormatException nfe) {
					
				}
			} else if (XmlTag.IS_COMPLETE.equals(nodeName)) {
				// parseBoolean gives true only for "true" in any letter case. So "1", or "true"
				// with surrounding spaces, yields false.
				isComplete = Boolean.parseBoolean(node.getTextContent());
			}
		}

		// Both an id and a nonzero start time are required. For example, a node with an id but a
		// bad starttime returns null, and ConversationList drops it.
		if ((id != null) && (startTime != 0)) {
			conversation = new Conversation();
			conversation.id = id;
			conversation.startTime = startTime;
			conversation.duration = duration;
			conversation.recordedDuration = recordedDuration;
			conversation.isComplete = isComplete;
		}

		return conversation;
	}

	public static interface XmlTag {
		public static final String BASE = "conversation";
		public static final String ID = "id";
		public static final String START_TIME = "starttime";
		public static final String DURATION = "durationms";
		public static final String RECORDED_DURATION = "recordeddurationms";
		public static final String IS_COMPLETE = "iscomplete";
	}
}
