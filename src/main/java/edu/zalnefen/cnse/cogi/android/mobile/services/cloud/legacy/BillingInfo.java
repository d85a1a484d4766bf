/*
 * Holds six card fields, each set once in the constructor, and turns them into a JSON request
 * body. CogiRetrofitConverter calls getBody when a BillingInfo is passed as a request body.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class BillingInfo {
	private String card;
	private String type;
	private String name;
	private String expires;
	private String cvv;
	private String zip;
	
	/**
	 * The parameter order differs from the field order. Card type comes before card number, so
	 * swapping the first two arguments stores the number as the type.
	 */
	public BillingInfo(String cardType, String cardNumber, String cardName, String expirationDate, String cardCode, String zipCode){
		type = cardType;
		card = cardNumber;
		name = cardName;
		expires = expirationDate;
		cvv = cardCode;
		zip = zipCode;
	}
	
	public String getCard(){return card;}
	public String getType(){return type;}
	public String getName(){return name;}
	public String getExpires(){return expires;}
	public String getCvv(){return cvv;}
	public String getZip(){return zip;}
	
	/**
	 * Each field goes in under a short key, "card", "type" and so on, and the JSON text is wrapped
	 * as a TypedString. A field that is null has its key removed by JSONObject.put, so it is left
	 * out of the body.
	 */
	public TypedOutput getBody() throws JSONException {
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("card", card);
		jsonobj.put("type", type);
		jsonobj.put("name", name);
		jsonobj.put("expires", expires);
		jsonobj.put("cvv", cvv);
		jsonobj.put("zip", zip);
		return new TypedString(jsonobj.toString());
	}

	@Override
	public String toString() {
		return "BillingInfo [card=" + card + ", type=" + type + ", name="
				+ name + ", expires=" + expires + ", cvv=" + cvv + ", zip="
				+ zip + "]";
	}
}
