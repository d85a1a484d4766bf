/*
 * Holds highlights read from a list node and turns them back into a form-encoded request body.
 * parse keeps each child named highlight. getXml wraps every highlight's own XML in a
 * highlight_list element, and getBody sends that XML as one form field for the converter.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import edu.zalnefen.cnse.android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit.mime.FormUrlEncodedTypedOutput;
import retrofit.mime.TypedOutput;

public class HighlightList extends ArrayList<Highlight> {
	private static final long serialVersionUID = 1L;

	public static final String XML_NODE_NAME = "highlight_list";

	public HighlightList() {
		super();
	}

	public HighlightList(int capacity) {
		super(capacity);
	}

	public static HighlightList parse(Node highlightListNode) {
		HighlightList highlightList = new HighlightList();
		NodeList nodes = highlightListNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (Highlight.XmlTag.BASE.equals(node.getNodeName())) {
				Highlight highlight = Highlight.parse(node);
				// Highlight.parse never returns null, so every highlight child ends up in the
				// list.
				if (highlight != null) {
					highlightList.add(highlight);
				}
			}
		}
		return highlightList;
	}

	/**
	 * Elements appear in list order. An empty list still produces
	 * <highlight_list></highlight_list>.
	 */
	public String getXml() {
		StringBuilder xml = new StringBuilder();
		xml.append("<" + HighlightList.XML_NODE_NAME + ">");
		for (Highlight highlight : this) {
			xml.append(highlight.getXml());
		}
		xml.append("</" + HighlightList.XML_NODE_NAME + ">");
		return xml.toString();
	}
	
	/**
	 * Method returns a FormUrlEncodedTypedOutput which wraps the expected field
	 * response for the HighlightList update API.
	 */
	public TypedOutput getBody() {
		
		String body = getXml();
		Log.d(CogiRetrofitConverter.LOG_TAG, "Body: " + body);

		FormUrlEncodedTypedOutput urlEncodedTypedString = new FormUrlEncodedTypedOutput();
		// The whole XML string goes into a single field named highlightsXML. Form encoding escapes
		// its angle brackets and other reserved characters.
		urlEncodedTypedString.addField("highlightsXML", body);
		
		return urlEncodedTypedString;
	}
}
