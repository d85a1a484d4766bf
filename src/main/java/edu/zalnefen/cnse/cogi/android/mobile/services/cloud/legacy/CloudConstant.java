/*
 * Gathers the string constants shared by the cloud code: log tags, an API key, response status
 * codes, tag names read from cloud responses, and keys for passing results inside the app. The
 * internal keys all share one prefix.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

/**
 * Constants to organize the API values for communicating with the Cloud
 * 
 *
 */
public class CloudConstant {
	public static final String LOG_TAG = "CloudServiceProxy";
	public static final String LOG_TAG_RETROFIT = "CogiRetrofit";
	
	public static final String API_KEY = "YOUR_API_KEY";

	// constants for a response from the cloud
	public static final String STATUS_SUCCESS = "200";
	/**
	 * Status codes are strings, not ints, so any comparison against them must use string equality.
	 */
	public static final String STATUS_BAD_REQUEST = "400";
	public static final String STATUS_NOT_AUTHORIZED = "401";
	/**
	 * This is an array of three codes. A match means testing each entry rather than making one
	 * equals call.
	 */
	public static final String[] STATUS_PAYMENT_FAILED = new String[] {"601", "602", "603"};
	
	 // Keys for cloud response fields
	public static final String XML_TAG_AUDIO_URL = "audio_url";
	public static final String XML_TAG_CONVERSATION_ID = "conversationid";
	public static final String XML_TAG_HISTORY_CODE = "historycode";
	public static final String XML_TAG_CALL_SERVER_SESSION_ID = "callserversessionid";
	public static final String XML_TAG_SERVER_NUMBER = "server_number";
	public static final String XML_TAG_FEATURE = "feature";
	public static final String XML_TAG_EXISTS = "exists";
	public static final String XML_TAG_SESSION_ID = "sessionid";
	public static final String XML_TAG_STATE = "state";
	public static final String XML_TAG_MESSAGE = "msg";
	public static final String XML_TAG_STATUS = "status";
	
	// Keys for internal communication constants
	private static final String PREFIX = "com.cogi.cloud.";
	public static final String KEY_AUDIO_URL = PREFIX + "audioUrl";
	public static final String KEY_CONVERSATION = PREFIX + "conversation";
	public static final String KEY_CONVERSATION_ID = PREFIX + "conversationId";
	public static final String KEY_CONVERSATION_LIST = PREFIX + "conversationList";
	public static final String KEY_HIGHLIGHT_LIST = PREFIX + "highlightList";
	public static final String KEY_FEATURE_LIST = PREFIX + "keyFeatureList";
	public static final String KEY_HISTORY_CODE = PREFIX + "historyCode";
	public static final String KEY_CALL_STATE = PREFIX + "callstate";
	public static final String KEY_SESSION_ID = PREFIX + "keySessionId";
	public static final String KEY_SERVER_NUMBER = PREFIX + "keyServerNumber";
	public static final String KEY_SUCCESS_FLAG = PREFIX + "keySuccessFlag";
	public static final String KEY_RESPONSE_CODE = PREFIX + "keyResponseCode";
	public static final String KEY_RESPONSE_MESSAGE = PREFIX + "keyResponseMessage";
	public static final String KEY_SUBSCRIBER_EXISTS = PREFIX + "keySubscriberExists";
	public static final String KEY_PAYMENT_FAILURE = PREFIX + "keyPaymentFailureFlag";
	
	/**
	 * These are tag names for billing details read from a response. They differ from the JSON keys
	 * that BillingInfo.getBody sends: card_type here against type there.
	 */
	public interface BillingInfoXmlTag {
		public static final String CARD_TYPE = "card_type";
		public static final String CARD_LAST_4 = "card_number_last_4";
		public static final String EXP_MONTH = "exp_month";
		public static final String EXP_YEAR = "exp_year";
	}
}
