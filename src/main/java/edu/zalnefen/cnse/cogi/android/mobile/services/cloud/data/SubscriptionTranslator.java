/*
 * Lazily turns a received subscription object into a Subscription by passing its required offer
 * object to OfferTranslator; the result is cached after the first successful parse.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTranslator
{
	interface JsonKey{
		String OFFER = "offer";
	}
	
	private Subscription subscription;
	private JSONObject json;
	
	public SubscriptionTranslator(JSONObject json){
		this.json = json;
	}
	
	public Subscription getSubscription() throws JSONException{
		if (subscription == null){
			parseJson();
		}
		return subscription;
	}
	
	/**
	 * Throws JSONException when the offer key is missing or is not an object, and leaves
	 * subscription null so the next call tries again.
	 */
	void parseJson() throws JSONException{
		this.subscription = new Subscription(new OfferTranslator(json.getJSONObject(JsonKey.OFFER)).getOffer());
	}
}
