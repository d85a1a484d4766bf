/*
 * Parses user info from a JSON response. Each element of its subscriptions array is turned into a
 * Subscription through SubscriptionTranslator, and the offers are merged into one feature list and
 * one lowest transcription rate. Each getter calls parseJson while isParsed is false, and the
 * getters read the shared fields parseJson fills.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoTranslator
{
	interface JsonKey
	{
		String SUBSCRIPTIONS = "subscriptions";
	}
	
	private ArrayList<String> allFeatures;
	private Subscription[] subscriptions;
	private Double minTranscriptionRate;
	private JSONObject json;
	private boolean isParsed = false;
	
	public UserInfoTranslator(JSONObject json){
		this.json = json;
	}
	
	public ArrayList<String> getAllFeatures() throws JSONException{
		if (!isParsed){
			parseJson();
		}
		return allFeatures;
	}
	
	public Subscription[] getSubscriptions() throws JSONException{
		if (!isParsed){
			parseJson();
		}
		return subscriptions;
	}
	
	public Double getMinTranscriptionRate() throws JSONException{
		if (!isParsed){
			parseJson();
		}
		return minTranscriptionRate;
	}
	
	public JSONObject getJson(){
		return this.json;
	}
	
	/**
	 * A missing subscriptions array throws JSONException. An empty one yields an empty feature
	 * list, a zero-length array and a null rate.
	 */
	void parseJson() throws JSONException{
		allFeatures = new ArrayList<String>();
		
		JSONArray subTranslators = json.getJSONArray(JsonKey.SUBSCRIPTIONS);
		subscriptions = new Subscription[subTranslators.length()];
		for (int i = 0; i < subscriptions.length; i++){
			SubscriptionTranslator subTranslator = new SubscriptionTranslator(subTranslators.getJSONObject(i));
			Subscription subscription = subTranslator.getSubscription();
			subscriptions[i] = subscription;
			
			for (String feature : subscription.getOffer().getFeatures()){
				// Merges features without duplicates, in first-seen order. For example, offers
				// with [a, b] and [b, c] give [a, b, c].
				if (!allFeatures.contains(feature)){
					allFeatures.add(feature);
				}
			}
			
			// Keep the lowest transcription rate over all subscriptions
			Double rate = subscription.getOffer().getMinTranscriptionRate();
			// Offers without a rate are skipped. For example, rates 0.5, null and 0.3 give 0.3,
			// and all nulls leave the result null.
			if (rate != null){
				if (minTranscriptionRate == null || rate < minTranscriptionRate){
					minTranscriptionRate = rate;
				}
			}
		}

	}

}
