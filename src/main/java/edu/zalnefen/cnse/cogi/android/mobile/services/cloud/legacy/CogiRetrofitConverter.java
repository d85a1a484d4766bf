/*
 * Plugs into Retrofit as its body converter. Responses come back unparsed, so callers read the raw
 * TypedInput themselves. Request bodies are built only from HighlightList or BillingInfo, and each
 * of those builds its own body.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

import edu.zalnefen.cnse.android.util.Log;

import java.lang.reflect.Type;

import org.json.JSONException;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Class to handle cases that retrofit doesn't handle.
 * 
 * 
 */
public class CogiRetrofitConverter implements Converter {
	public static final String LOG_TAG = "CogiRetrofitConverter";

	/**
	 * Simply returns the TypedInput passed to it.
	 */
	@Override
	public Object fromBody(TypedInput body, Type type)
			throws ConversionException {
		Log.d(LOG_TAG, "fromBody");
		// No parsing happens here, so the declared response type is ignored. Callers must treat
		// the result as a TypedInput.
		return body;
	}
	
	@Override
	public TypedOutput toBody(Object object) {
		if(object instanceof HighlightList) {
			return ((HighlightList)object).getBody();
		}
		if(object instanceof BillingInfo){
			BillingInfo billingInfo = (BillingInfo)object;
			try {
				return billingInfo.getBody();
			} catch (JSONException e) {
				// The JSON failure is rethrown unchecked because toBody declares no checked
				// exceptions.
				throw new IllegalArgumentException("Couldn't create JSON for BillingInfo, " + billingInfo, e);
			}
		}
		// Any other type ends here. A null object throws NullPointerException from getClass before
		// this exception is built.
		IllegalArgumentException iae = new IllegalArgumentException("Object of type "
				+ object.getClass().getName() + " is not supported.");
		Log.e(LOG_TAG, this.getClass().getSimpleName() + ".toBody() IllegalArgument", iae);
		throw iae;

	}
}
