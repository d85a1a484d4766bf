/*
 * Turns card details from JSON into a PaymentDetails, formatting the expiry as month and year
 * digits. getBillingInfo builds the result once and caches it under the object lock; with null
 * JSON it returns null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsTranslator {
	
	private PaymentDetails paymentDetails;
	private JSONObject json;
	
	public PaymentDetailsTranslator(JSONObject json)
	{
		this.json = json;
	}
	
	public synchronized PaymentDetails getBillingInfo() throws JSONException
	{
		if(paymentDetails == null && json != null)
		{
			String cardLast4 = json.getString(JSONKeys.CARD_LAST_FOUR);
			String cardType = json.getString(JSONKeys.CARD_TYPE);
			int cardExpMonth = json.getInt(JSONKeys.CARD_EXP_MONTH);
			int cardExpYear = json.getInt(JSONKeys.CARD_EXP_YEAR);
			
			
			// Only get the last 2 digits of the year
			cardExpYear %= 100;
			
			// Both parts are zero-padded to two digits: a month of 7 with a year field of 105
			// becomes "07" and "05", giving "0705".
			String transCardExpMonth;
			if(cardExpMonth < 10)
				transCardExpMonth = "0" + Integer.toString(cardExpMonth, 10);
			else
				transCardExpMonth = Integer.toString(cardExpMonth, 10);
			
			String transCardExpYear;
			if(cardExpYear < 10)
				transCardExpYear = "0" + Integer.toString(cardExpYear, 10);
			else
				transCardExpYear = Integer.toString(cardExpYear, 10);
			
			// Two fields are passed as empty strings, and the expiry is the month digits followed
			// by the year digits.
			paymentDetails = new PaymentDetails(cardLast4, cardType, "", transCardExpMonth + transCardExpYear, "");
		}
		return paymentDetails;
	}
	
	interface JSONKeys
	{
		final static String CARD_LAST_FOUR = "card_last_four";
		final static String CARD_TYPE = "card_type";
		final static String CARD_EXP_YEAR = "card_exp_year";
		final static String CARD_EXP_MONTH = "card_exp_month";
	}
}
