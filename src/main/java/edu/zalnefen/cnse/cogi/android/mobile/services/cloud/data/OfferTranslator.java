/*
 * Parses an offer description from JSON into an Offer, including nested child offers. getOffer
 * parses on its first call and caches the result. parseOffer recurses through a new translator for
 * each child, so a whole offer tree is built at once. Missing uuid, name, cost, cloud_mb, features
 * or is_billing_required throws JSONException, while the optional fields fall back to null, NaN or
 * empty arrays.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OfferTranslator {

    
    /**
     * Null until the first getOffer; a failed parse leaves it null, so the next call parses again.
     */
    private Offer offer;
    
    
    private JSONObject json;
    
    
    OfferTranslator(JSONObject json) {
        this.json = json;
    }
    
    
    public Offer getOffer() throws JSONException {
        if (this.offer == null) {
            this.parseOffer();
        }
        return this.offer;
    }
    
    
    private void parseOffer() throws JSONException {
        // Features sit one level down, in an object under features that holds an array also named
        // features.
        final JSONArray featuresArray = this.json.getJSONObject(OfferTranslator.JsonKey.FEATURES).
                getJSONArray(OfferTranslator.JsonKey.FEATURES);
        final String[] features = new String[featuresArray.length()];
        for (int i = 0; i < features.length; i++) {
            features[i] = featuresArray.getString(i);
        }
        Double transcriptionCostPerSec = null;
        // Keeps the lowest cost_per_sec across all rates. For rates 0.03, 0.015 and 0.02 the
        // result is 0.015; an absent, null or empty list leaves it null.
        if (this.json.has(OfferTranslator.JsonKey.TRANSCRIPTION_RATES) && 
                !this.json.isNull(OfferTranslator.JsonKey.TRANSCRIPTION_RATES)) {
            JSONArray transcriptionRatesArray = this.json.getJSONArray(
                    OfferTranslator.JsonKey.TRANSCRIPTION_RATES);
            for (int i = 0; i < transcriptionRatesArray.length(); i++) {
                double costPerSec = transcriptionRatesArray.getJSONObject(i).getDouble(
                        OfferTranslator.JsonKey.COST_PER_SEC);
                if ((transcriptionCostPerSec == null) || (costPerSec < transcriptionCostPerSec.
                                doubleValue())) {
                    transcriptionCostPerSec = costPerSec;
                }
            }
        }
        // NaN marks an unknown starting cost. isNull is true for an absent key as well as for JSON
        // null, so both leave NaN.
        double startingSMSCostPerMinute = Double.NaN;
        if (!this.json.isNull(OfferTranslator.JsonKey.CALL_RATE_TABLE)) {
            JSONObject callRateTableJson = this.json.getJSONObject(
                    OfferTranslator.JsonKey.CALL_RATE_TABLE);
            if (!callRateTableJson.isNull(OfferTranslator.JsonKey.COST_AS_LOW_AS)) {
                startingSMSCostPerMinute = callRateTableJson.getDouble(
                        OfferTranslator.JsonKey.COST_AS_LOW_AS);
            }
        }
        Offer[] children;
        // Each child is parsed by its own translator, recursing to any depth; a child that fails
        // to parse aborts the whole offer.
        if (this.json.has(OfferTranslator.JsonKey.CHILDREN) && 
                !this.json.isNull(OfferTranslator.JsonKey.CHILDREN)) {
            JSONArray childrenJsonArray = this.json.getJSONArray(OfferTranslator.JsonKey.CHILDREN);
            children = new Offer[childrenJsonArray.length()];
            for (int childIdx = 0; childIdx < children.length; childIdx++) {
                children[childIdx] = new OfferTranslator(
                        childrenJsonArray.getJSONObject(childIdx)).getOffer();
            }
        } else {
            children = new Offer[0];
        }
        String[] paymentProcesses;
        if (this.json.has(OfferTranslator.JsonKey.PAYMENT_PROCESSES) && 
                !this.json.isNull(OfferTranslator.JsonKey.PAYMENT_PROCESSES)) {
            JSONArray paymentProcessUuidArray = this.json.getJSONArray(
                    OfferTranslator.JsonKey.PAYMENT_PROCESSES);
            paymentProcesses = new String[paymentProcessUuidArray.length()];
            for (int i = 0; i < paymentProcesses.length; i++) {
                JSONObject uuidJson = paymentProcessUuidArray.getJSONObject(i);
                // An entry without uuid leaves a null slot, so the array length always equals the
                // JSON array length.
                if (uuidJson.has(OfferTranslator.JsonKey.UUID)) {
                    paymentProcesses[i] = uuidJson.getString(OfferTranslator.JsonKey.UUID);
                }
            }
        } else {
            paymentProcesses = new String[0];
        }
        // The parent flag is true whenever parent_id is present and not null, whatever its value.
        this.offer = new Offer(this.json.getString(OfferTranslator.JsonKey.UUID), 
                this.json.getString(OfferTranslator.JsonKey.NAME),
                this.json.getDouble(OfferTranslator.JsonKey.COST),
                this.json.getDouble(OfferTranslator.JsonKey.CLOUD_MB), features, 
                transcriptionCostPerSec, !this.json.isNull(OfferTranslator.JsonKey.PARENT_ID),
                startingSMSCostPerMinute, children, paymentProcesses, 
                this.json.getBoolean(OfferTranslator.JsonKey.IS_BILLING_REQUIRED));
    }
    
    
    interface JsonKey {
        
        public static final String UUID = "uuid";
        
        public static final String CALL_RATE_TABLE = "call_rate_table";
        
        public static final String FEATURES = "features";
        
        public static final String CLOUD_MB = "cloud_mb";
        
        public static final String COST = "cost";
        
        public static final String COST_AS_LOW_AS = "cost_as_low_as";
        
        public static final String NAME = "name";
        
        public static final String COST_PER_SEC = "cost_per_sec";
        
        public static final String CHILDREN = "children";
        
        public static final String PAYMENT_PROCESSES = "payment_processes";
        
        public static final String PARENT_ID = "parent_id";
        
        public static final String TRANSCRIPTION_RATES = "transcription_rates";
        
        public static final String IS_BILLING_REQUIRED = "is_billing_required";
    }
}
