/*
 * Collects conversations from a list node. Each child named conversation is parsed, and any that
 * parse to null are skipped. The result may be shorter than the number of child nodes, or empty,
 * but is never null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConversationList extends ArrayList<Conversation> {
	private static final long serialVersionUID = 0l;
	
	public static final String XML_TAG_NAME = "conversation_list";

	public static ConversationList parse(Node conversationListNode) {
		ConversationList conversationList = new ConversationList();
		NodeList nodes = conversationListNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (Conversation.XmlTag.BASE.equals(node.getNodeName())) {
				Conversation conversation = Conversation.parse(node);
				if (conversation != null) {
					conversationList.add(conversation);
				}
			}
		}

		return conversationList;
	}
}
