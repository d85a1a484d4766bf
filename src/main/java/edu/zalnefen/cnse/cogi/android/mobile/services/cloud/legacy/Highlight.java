/*
 * Represents a time range within a call as ms offsets from the call start, with an optional server
 * id and transcription. Instances come from three paths: fromCallNote derives offsets from a local
 * call and note, parse reads a cloud XML node, and CREATOR rebuilds one from a parcel. getXml
 * sends only the two offsets back, so the id and transcription fields only come in or cross
 * parcels. getTranscriptionText pulls speaker text out of the stored transcription markup.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import android.os.Parcel;
import android.os.Parcelable;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.TranscriptionState;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A highlight on a conversation from a start offset to an end offset. Offsets
 * are in milliseconds and relative to the start time of the conversation.
 * 
 * 
 */
public class Highlight implements Parcelable {
	public static final String LOG_TAG = "cogiHighlight";
	private static final int SERIALIZATION_VERSION = 2;

	/**
	 * -1 marks a highlight with no server id, as from the public constructor or fromCallNote.
	 * parse replaces it only when an id tag holds a number.
	 */
	private int id = -1;
	private int startOffset, endOffset;
	private TranscriptionState transcriptionState = TranscriptionState.UNKNOWN;
	private boolean isTranscribed = false;
	private String transcription;

	/** No argument constructor for unparceling and parsing. */
	private Highlight() {
	}

	/**
	 * @param startOffset
	 *            in milliseconds, relative to start of the conversation
	 * @param endOffset
	 *            in milliseconds, relative to start of conversation
	 */
	public Highlight(int startOffset, int endOffset) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}
	
	public static Highlight fromCallNote(Call call, Note note) {
		Highlight highlight = null;
		
		int callDuration;
		long callStart;
		
		// With a known duration, the start is worked back from the device end time. Otherwise the
		// device time is taken as the start, and the duration is set to Integer.MAX_VALUE so the
		// end clamp below never applies.
		if(call.getDuration() > 0) {
			callDuration = call.getDuration();
			callStart = call.getDeviceEndTime() - callDuration;
		} else {
			Log.w(LOG_TAG, "call start time is assumed as the call duration isn't yet known.");
			callStart = call.getDeviceTime();
			callDuration = Integer.MAX_VALUE;
		}
		
		long noteStart = note.getStartTime();
		long noteDuration = note.getDuration();
		
		int startOffset = 0;
		int endOffset = 0;
		
		// A note starting at or before the call start keeps offset 0. For example, callStart 10000
		// and noteStart 13500 give a startOffset of 3500.
		if(noteStart > callStart) {
			// The difference must fit in an int, under about 24.8 days of ms, for the cast to keep
			// its value.
			startOffset = (int) (noteStart - callStart);
		}
		
		// A note with zero or negative duration yields no highlight, so callers must handle a null
		// result.
		if(noteDuration > 0) {
			endOffset = startOffset + (int) noteDuration;
			// For example, startOffset 3500 and noteDuration 2000 give 5500. Against a
			// callDuration of 5000, that is clamped to 5000.
			if(endOffset > callDuration) {
				// 5 is the warn log level
				if (Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "endOffset is " + endOffset + ", but call duration is only "
							+ callDuration + " for call: " + call + ", and note: " + note);
				}
				endOffset = callDuration;
			}
			
			highlight = new Highlight(startOffset, endOffset);
			
			// 3 is the debug log level
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Highlight from call: " + highlight);
			}
		}
		
		return highlight;
	}

	/**
	 * Never returns null. Missing or bad tags leave the defaults of id -1, offsets 0 and UNKNOWN.
	 */
	public static Highlight parse(Node highlightNode) {
		Highlight highlight = new Highlight();
		NodeList nodes = highlightNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (XmlTag.ID.equals(nodeName)) {
				try {
					// Values are trimmed before parsing, so whitespace around numbers is accepted.
					// A non-numeric value keeps the earlier value and is only logged at warn
					// level.
					highlight.id = Integer.parseInt(node.getTextContent().trim());
				} catch (NumberFormatException nfe) {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "highlight id could not be parsed - value, '"
								+ node.getTextContent() + "', is non-numeric");
					}
				}
			} else if (XmlTag.START_OFFSET.equals(nodeName)) {
				try {
					highlight.startOffset = Integer.parseInt(node.getTextContent()
							.trim());
				} catch (NumberFormatException nfe) {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "highlight startoffset could not be parsed - value, '"
								+ node.getTextContent() + "', is non-numeric");
					}
				}
			} else if (XmlTag.END_OFFSET.equals(nodeName)) {
				try {
					highlight.endOffset = Integer.parseInt(node.getTextContent()
							.trim());
				} catch (NumberFormatException nfe) {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "highlight endoffset could not be parsed - value, '"
								+ node.getTextContent() + "', is non-numeric");
					}
				}
			} else if (XmlTag.TRANSCRIPTION_STATE.equals(nodeName)) {
				try {
					int transcriptionState = Integer.parseInt(node.getTextContent().trim());
					// Maps the server's numeric status: 0 to 4 become named states, and any other
					// number becomes UNKNOWN. Parcels use TranscriptionState.fromInt instead of
					// this table.
					switch(transcriptionState) {
					case 0: highlight.transcriptionState = TranscriptionState.NOT_REQUESTED; break;
					case 1: highlight.transcriptionState = TranscriptionState.IN_PROGRESS; break;
					case 2: highlight.transcriptionState = TranscriptionState.TRANSCRIBED; break;
					case 3: highlight.transcriptionState = TranscriptionState.MERGED_NOT_REQUESTED; break;
					case 4: highlight.transcriptionState = TranscriptionState.MERGED_NOT_COMPLETE; break;
					default: highlight.transcriptionState = TranscriptionState.UNKNOWN; break;
					}
				} catch (NumberFormatException e) {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "highlight transcription state could not be parsed - value, '"
								+ node.getTextContent() + "', is non-numberic");
					}
				}
			} else if (XmlTag.IS_TRANSCRIBED.equals(nodeName)) {
					// Unlike Conversation, the text is trimmed first. So " true " counts as true,
					// while "1" does not.
					highlight.isTranscribed = Boolean.parseBoolean(node.getTextContent().trim());
			} else if (XmlTag.TRANSCRIPTION.equals(nodeName)) {
				// The transcription is kept as raw markup, which getTranscriptionText parses
				// later.
				highlight.transcription = node.getTextContent().trim();	
			}
		}

		return highlight;
	}

	/**
	 * Writes only the offsets, end first, as in
	 * <highlight><endoffsetms>5000</endoffsetms><startoffsetms>3500</startoffsetms></highlight>.
	 * The id and transcription are never sent.
	 */
	public String getXml() {
		return "<" + XmlTag.BASE + "><" + XmlTag.END_OFFSET + ">" + endOffset
				+ "</" + XmlTag.END_OFFSET + "><" + XmlTag.START_OFFSET + ">"
				+ startOffset + "</" + XmlTag.START_OFFSET + ">" + "</"
				+ XmlTag.BASE + ">";
	}

	public static interface XmlTag {
		public static final String BASE = "highlight";
		public static final String START_OFFSET = "startoffsetms";
		public static final String END_OFFSET = "endoffsetms";
		public static final String ID = "id";
		public static final String TRANSCRIPTION_STATE = "transcriptionstatus";
		public static final String IS_TRANSCRIBED = "transcribed";
		public static final String TRANSCRIPTION = "transcription";
	}

	@Override
	public String toString() {
		return "Highlight [id=" + id + ", startOffset=" + startOffset
				+ ", endOffset=" + endOffset + ", transcriptionState="
				+ transcriptionState + "]";
	}

	/** Range 0-call duration */
	public int getStartOffset() {
		return startOffset;
	}

	/** Range 0-call duration */
	public int getEndOffset() {
		return endOffset;
	}

	public int getId() {
		return id;
	}
	
	public TranscriptionState getTranscriptionState(){
		return transcriptionState;
	}
	
	public boolean isTranscribed() {
		return isTranscribed;
	}
	public String getTranscription() {
		return transcription;
	}
	
	/**
	 * Throws if the transcription is not well-formed once wrapped. A null transcription becomes
	 * the text "null" inside <t>, which has no spans and returns an empty string.
	 */
	public String getTranscriptionText() throws ParserConfigurationException, SAXException, IOException {
		StringBuilder sb = new StringBuilder();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		
		db = dbf.newDocumentBuilder();
		
		// Wrapping everything in a <t> root lets a transcription with several top-level spans, or
		// bare text around them, parse as one document.
		Document doc = db.parse(new InputSource(new StringReader("<t>" + getTranscription() + "</t>")));
		// getElementsByTagName finds spans at any depth, in document order.
		NodeList spans = doc.getElementsByTagName("span");
		
		for(int i=0; i<spans.getLength(); i++) {
			Node span = spans.item(i);
			Node classAttr = span.hasAttributes() ? span.getAttributes().getNamedItem("class") : null;
			// Only spans whose class attribute is exactly speakerText count. Each adds its trimmed
			// text and a blank line, so spans "Hi" and "Bye" give "Hi\n\nBye\n\n".
			if(classAttr != null && "speakerText".equals(classAttr.getTextContent())) {
				sb.append(span.getTextContent().trim());
				sb.append("\n\n");
			}
		}

		return sb.toString();
	}

	@Override
	public int describeContents() {
		return SERIALIZATION_VERSION;
	}

	/**
	 * The field order here must match createFromParcel. The state goes out through toInt and comes
	 * back through fromInt, and the boolean is written as a single byte.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeInt(startOffset);
		parcel.writeInt(endOffset);
		parcel.writeInt(transcriptionState.toInt());
		parcel.writeByte((byte) (isTranscribed ? 1 : 0));
		parcel.writeString(transcription);
	}

	public static final Creator<Highlight> CREATOR = new Creator<Highlight>() {
		@Override
		public Highlight createFromParcel(Parcel parcel) {
			Highlight highlight = new Highlight();
			// the following elements are parceled according to the order they
			// were
			// declared and can be read back in that order and type
			highlight.id = parcel.readInt();
			highlight.startOffset = parcel.readInt();
			highlight.endOffset = parcel.readInt();
			highlight.transcriptionState = TranscriptionState.fromInt(parcel.readInt());
			if ((int) parcel.readByte() == 1) {
				highlight.isTranscribed = true;
			} else {
				highlight.isTranscribed = false;
			}
			highlight.transcription = parcel.readString();

			return highlight;
		}

		@Override
		public Highlight[] newArray(int size) {
			return new Highlight[size];
		}
	};
}
