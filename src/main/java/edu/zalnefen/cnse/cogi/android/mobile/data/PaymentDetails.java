/*
 * Holds a stored card's display data (last four digits, card type, name, expiration, zip) and
 * moves it through Android Parcels and a JSON string. writeToParcel and CREATOR use the same
 * five-string order, and marshal and unmarshal use the JsonField keys. CardType infers a card
 * brand from the leading digits of a number and maps brand names to the short labels that
 * getCardSummary prints.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PaymentDetails implements Parcelable {
    private static final int SERIALIZATION_VERRSION = 1;

    public String lastFourCardNumber, cardType, nameOnCard, expiration, zip;

    /**
     * Reads the five strings in the exact order writeToParcel writes them; changing one without
     * the other would swap fields.
     */
    public static final Parcelable.Creator<PaymentDetails> CREATOR = new Parcelable.Creator<PaymentDetails>() {
        @Override
        public PaymentDetails createFromParcel(Parcel source) {
            return new PaymentDetails(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()
            );
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            return new PaymentDetails[size];
        }
    };

    public PaymentDetails(String lastFourCardNumber, String cardType, String nameOnCard, String expiration, String zip) {
        this.lastFourCardNumber = lastFourCardNumber;
        this.cardType = cardType;
        this.nameOnCard = nameOnCard;
        this.expiration = expiration;
        this.zip = zip;
    }

    /**
     * For example, cardType Visa with last four 1234 gives "VISA: **** **** **** 1234". An unknown
     * type prints as it is, and a null type prints as "null".
     */
    public String getCardSummary() {
        return CardType.getCardTypeText(cardType) + ": **** **** **** " + lastFourCardNumber;
    }

    public String getExpirationSummary() {
        return getExpirationMonth() + "/" + getExpirationYear();
    }

    /**
     * Expects expiration as MMYY with a two-digit month and drops a leading zero, so "0427" gives
     * "4" and "1130" gives "11". A value shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    public String getExpirationMonth() {
        if (expiration.startsWith("0")) {
            // Month is a single digit
            return expiration.substring(1, 2);
        } else {
            // Month is two digits
            return expiration.substring(0, 2);
        }
    }

    /**
     * Characters 2 and 3, so "1130" gives "30" and the summary "11/30"; this needs at least four
     * characters.
     */
    public String getExpirationYear() {
        return expiration.substring(2, 4);
    }

    public String getLastFourCardNumber() {
        return lastFourCardNumber;
    }

    /**
     * org.json leaves out a key whose value is null, so only objects with all five fields non-null
     * survive a marshal then unmarshal round trip.
     */
    public String marshal() throws JSONException {
        JSONObject o = new JSONObject();
        o.put(JsonField.LAST_FOUR, lastFourCardNumber);
        o.put(JsonField.CARD_TYPE, cardType);
        o.put(JsonField.NAME, nameOnCard);
        o.put(JsonField.EXPIRATION, expiration);
        o.put(JsonField.ZIP, zip);
        return o.toString();
    }

    /**
     * Throws ClassCastException if the top-level JSON value is not an object, and JSONException if
     * any of the five keys is missing.
     */
    public static PaymentDetails unmarshal(String json) throws JSONException {
        JSONObject o = (JSONObject) new JSONTokener(json).nextValue();
        return new PaymentDetails(
                o.getString(JsonField.LAST_FOUR),
                o.getString(JsonField.CARD_TYPE),
                o.getString(JsonField.NAME),
                o.getString(JsonField.EXPIRATION),
                o.getString(JsonField.ZIP)
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastFourCardNumber);
        dest.writeString(cardType);
        dest.writeString(nameOnCard);
        dest.writeString(expiration);
        dest.writeString(zip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PaymentDetails [lastFourCardNumber=" + lastFourCardNumber
                + ", cardType=" + cardType
                + ", nameOnCard=" + nameOnCard + ", expiration="
                + expiration + ", zip=" + zip + "]";
    }

    private interface JsonField {
        String LAST_FOUR = "lastFour";
        String CARD_TYPE = "cardType";
        String NAME = "name";
        String EXPIRATION = "expiration";
        String ZIP = "zip";
    }

    public static abstract class CardType {
        public static final String VISA = "Visa";
        public static final String MASTER_CARD = "MasterCard";
        public static final String DISCOVER = "Discover";
        public static final String AMEX = "Amex";

        /**
         * Returns VISA, AMEX, MASTER_CARD, DISCOVER or null from the leading digits. The Discover
         * check parses the first eight characters as an int; for example "62212612..." gives
         * 62212612, which lies inside 62212600..62292599, so the result is DISCOVER. Numbers
         * shorter than eight characters in that branch give null. Non-digit characters in the
         * parsed positions throw NumberFormatException.
         */
        public static String typeFromCardNumber(String pan) {
            String cardType;
            // Card types and card number prefixes that we recognize
            // Amex 34xxxx or 37xxxx
            // MasterCard 5[1-5]xxxx
            // Visa 4xxxxx
            // Discover 6011xx or 65xxxx or 622126-622925
            if (pan.startsWith("4")) {
                cardType = VISA;
            } else if (pan.startsWith("34") || pan.startsWith("37")) {
                cardType = AMEX;
            } else if (pan.startsWith("5")) {
                // "52..." gives MasterCard, while "56..." or a lone "5" gives null.
                if (pan.length() >= 2) {
                    // MasterCard Range 5[1-5]0000 - 5[1-5]9999
                    int second = Integer.parseInt(pan.substring(1, 2));
                    if (second >= 1 && second <= 5) {
                        cardType = MASTER_CARD;
                    } else {
                        cardType = null;
                    }
                } else {
                    cardType = null;
                }
            } else {
                if (pan.length() >= 8) {
                    // Discover: 6011xx or 65xxxx or 622126 - 622925
                    int firstEight = Integer.parseInt(pan.substring(0, 8));
                    if (firstEight >= 60110000 && firstEight <= 60119999 ||
                            firstEight >= 65000000 && firstEight <= 65999999 ||
                            firstEight >= 62212600 && firstEight <= 62292599) {
                        cardType = DISCOVER;
                    } else {
                        cardType = null;
                    }
                } else {
                    cardType = null;
                }
            }

            return cardType;
        }

        /**
         * Types it does not recognise, and null, pass through unchanged.
         */
        public static String getCardTypeText(String cardType) {
            if (VISA.equals(cardType)) {
                return "VISA";
            }
            if (MASTER_CARD.equals(cardType)) {
                return "MC";
            }
            if (DISCOVER.equals(cardType)) {
                return "DISC";
            }
            if (AMEX.equals(cardType)) {
                return "AMEX";
            }

            return cardType;
        }
    }
}
