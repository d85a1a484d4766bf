/*
 * Models subscription plans and holds a fixed catalog of them. Each plan carries a price, cloud
 * storage in MB, a list of feature strings, transcription and call rates, child plans and the
 * payment processes it can be bought through. KnownOffer builds one shared instance per catalog
 * uuid at class load, and fromUuid maps a uuid back to that instance. Two Offers are equal when
 * their uuids match, whatever their other fields. Storage upgrades are answered either from child
 * plans or from a fixed uuid-to-uuid mapping.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import java.util.Arrays;

public class Offer {
    private final String uuid, name;
    private final double cost, cloudMb;
    private final String[] features;
    /**
     * callsAsLowAs is filled from the constructor's baseCallRate argument. The free plan stores
     * Double.NaN in both fields.
     */
    private final Double minTranscriptionRate, callsAsLowAs;
    private final boolean isChild;
    /**
     * Sub-plans searched by getAdditionalStorageOffer; every catalog entry here passes an empty
     * array.
     */
    private final Offer[] children;
    private final String[] paymentProcessUuids;
    private boolean isBillingRequired;

    /**
     * Uuid keys of the catalog entries; the switches in fromUuid and
     * canUpgradeForAdditionalStorage match on these exact strings.
     */
    interface OfferUuid {
        String STANDARD_TRIAL = "f50aa6b1-97a7-48f5-954a-5fd0e76747a7";
        String STANDARD = "937dffb5-594a-4f66-9164-aba8afbfc7b1";
        String STANDARD_IAP = "f9122d4e-5822-4f2d-a97d-0a21f9fd0c21";
        String STANDARD_IAP_NO_BILLING = "cd47f5ce-eb16-4502-8e28-1aad36495851";
        String PRO = "46a41a7f-b8b0-4dbe-8aa2-25bef407324d";
        String PRO_IAP = "91e23576-a3a4-45ab-bf9b-dc924641a6d0";
        String PRO_IAP_NO_BILLING = "68cc3016-eac1-4e78-ac20-72f71e4637fa";
        String PAYG = "09e86b70-0edd-43ef-bdf7-76d48c696dbf";
        String APP_FREE_NO_BILLING = "e532bea7-3d7e-425b-9c5e-c251d3c68d87";
        String LEGACY_GUEST = "424d4102-e146-11e5-b86d-9a79f06e9478";
        String INTERNAL = "55b5093a-36eb-4720-918f-727afeb2dce3";
    }

    /**
     * Ids stored in paymentProcessUuids; canOrderAdditionalStorage looks for LEGACY.
     */
    public interface PaymentProcessUuid {
        String APP_STORE = "5fe446d3-090f-42bc-98dd-41a25154ac2";
        String LEGACY = "5351d28c-d80e-411b-8aff-f78c04d4d491";
    }

    /**
     * Shared catalog instances created once when the class loads. Arguments follow the constructor
     * order: uuid, name, cost, cloud MB, features, min transcription rate, isChild, base call
     * rate, children, payment processes, billing required.
     */
    public static class KnownOffer {
        /**
         * Same terms as STANDARD except that cost is 0.
         */
        public static final Offer STANDARD_TRIAL = new Offer(
                OfferUuid.STANDARD_TRIAL,
                "Standard Trial",
                0,
                50000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                0.025,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.LEGACY},
                true);

        public static final Offer STANDARD = new Offer(
                OfferUuid.STANDARD,
                "Standard",
                14.99,
                50000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                0.025,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.LEGACY},
                true);

        public static final Offer STANDARD_IAP = new Offer(
                OfferUuid.STANDARD_IAP,
                "Standard (In-App Purchase)",
                14.99,
                50000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                0.025,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.APP_STORE},
                true);

        /**
         * Differs from STANDARD_IAP only in its uuid and in listing SCRIBE_PENDING_BILLING instead
         * of SCRIBE. Because matching is exact, hasFeature("SCRIBE") is false for it.
         */
        public static final Offer STANDARD_IAP_NO_BILLING = new Offer(
                OfferUuid.STANDARD_IAP_NO_BILLING,
                "Standard (In-App Purchase)",
                14.99,
                50000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE_PENDING_BILLING"
                },
                0.025,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.APP_STORE},
                true);

        /**
         * Five times the Standard storage (250000 versus 50000 MB) and a lower min transcription
         * rate, 0.02 versus 0.025.
         */
        public static final Offer PRO = new Offer(
                OfferUuid.PRO,
                "Pro",
                39.99,
                250000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                0.02,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.LEGACY},
                true);

        public static final Offer PRO_IAP = new Offer(
                OfferUuid.PRO_IAP,
                "Pro (In-App Purchase)",
                39.99,
                250000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                0.02,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.APP_STORE},
                true);

        public static final Offer PRO_IAP_NO_BILLING = new Offer(
                OfferUuid.PRO_IAP_NO_BILLING,
                "Pro (In-App Purchase)",
                39.99,
                250000,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE_PENDING_BILLING"
                },
                0.02,
                false,
                0,
                new Offer[0],
                new String[]{PaymentProcessUuid.APP_STORE},
                true);

        /**
         * The transcription rate is 1.0 / 30, about 0.0333, the highest among the catalog entries.
         * PAYG is the only entry with a nonzero base call rate, 0.05.
         */
        public static final Offer PAYG = new Offer(
                OfferUuid.PAYG,
                "Pay-As-You-Go",
                0,
                500,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                1.0 / 30,
                false,
                0.05,
                new Offer[0],
                new String[]{PaymentProcessUuid.LEGACY},
                true);

        /**
         * Both rates are NaN, and every comparison with NaN is false, so code that orders or
         * thresholds rates must test Double.isNaN first. Billing is not required, and scribe and
         * phone are both listed as pending billing.
         */
        public static final Offer APP_FREE_NO_BILLING = new Offer(
                OfferUuid.APP_FREE_NO_BILLING,
                "Free",
                0,
                500,
                new String[]{
                        "CLOUD",
                        "SCRIBE_PENDING_BILLING",
                        "PHONE_PENDING_BILLING",
                },
                Double.NaN,
                false,
                Double.NaN,
                new Offer[0],
                new String[]{PaymentProcessUuid.LEGACY},
                false);

        /**
         * Package-private, and it has no features and no payment processes, so hasFeature is false
         * for every name; canUpgradeForAdditionalStorage points it to PAYG.
         */
        static final Offer LEGACY_GUEST = new Offer(
                OfferUuid.LEGACY_GUEST,
                "Legacy Guest",
                0,
                0,
                new String[0],
                0.0,
                false,
                0,
                new Offer[0],
                new String[0],
                false);

        /**
         * 1024*1024 gives 1048576 MB of cloud storage; no payment process is listed.
         */
        public static final Offer INTERNAL = new Offer(
                OfferUuid.INTERNAL,
                "Internal",
                0,
                1024*1024,
                new String[]{
                        "CLOUD",
                        "PHONE",
                        "SCRIBE"
                },
                0.0,
                false,
                0,
                new Offer[0],
                new String[0],
                false);

        /**
         * Returns the shared KnownOffer instance for a uuid, or null for any other string,
         * including the LEGACY_GUEST and INTERNAL uuids, which this switch does not list. A null
         * uuid throws NullPointerException because switching on a String calls its hashCode.
         */
        public static Offer fromUuid(String uuid) {
            Offer offer;
            switch (uuid) {
                case Offer.OfferUuid.STANDARD_TRIAL:
                    offer = Offer.KnownOffer.STANDARD_TRIAL;
                    break;
                case Offer.OfferUuid.STANDARD:
                    offer = Offer.KnownOffer.STANDARD;
                    break;
                case Offer.OfferUuid.STANDARD_IAP:
                    offer = Offer.KnownOffer.STANDARD_IAP;
                    break;
                case Offer.OfferUuid.STANDARD_IAP_NO_BILLING:
                    offer = Offer.KnownOffer.STANDARD_IAP_NO_BILLING;
                    break;
                case Offer.OfferUuid.PRO:
                    offer = Offer.KnownOffer.PRO;
                    break;
                case Offer.OfferUuid.PRO_IAP:
                    offer = Offer.KnownOffer.PRO_IAP;
                    break;
                case Offer.OfferUuid.PRO_IAP_NO_BILLING:
                    offer = Offer.KnownOffer.PRO_IAP_NO_BILLING;
                    break;
                case Offer.OfferUuid.PAYG:
                    offer = Offer.KnownOffer.PAYG;
                    break;
                case Offer.OfferUuid.APP_FREE_NO_BILLING:
                    offer = Offer.KnownOffer.APP_FREE_NO_BILLING;
                    break;
                default:
                    offer = null;
                    break;
            }
            return offer;
        }
    }

    /**
     * Stores the arrays as passed without copying, so getFeatures hands out the same array that
     * the shared catalog instance holds.
     */
    public Offer(String uuid, String name, double cost, double cloudMb, String[] features, Double minTranscriptionRate, boolean isChild, double baseCallRate, Offer[] children, String[] paymentProcessUuids, boolean isBillingRequired) {
        this.uuid = uuid;
        this.name = name;
        this.cost = cost;
        this.cloudMb = cloudMb;
        this.features = features;
        this.minTranscriptionRate = minTranscriptionRate;
        this.isChild = isChild;
        this.callsAsLowAs = baseCallRate;
        this.children = children;
        this.paymentProcessUuids = paymentProcessUuids;
        this.isBillingRequired = isBillingRequired;
    }

    /**
     * Equality, like hashCode, uses only uuid, so two Offers with the same uuid but different
     * prices compare equal and collide in hash sets. uuid must be non-null, or equals and hashCode
     * throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Offer account = (Offer) o;

        if (!uuid.equals(account.uuid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    public String getUuid() {
        return uuid;
    }

    public double getCost() {
        return cost;
    }

    public String getName() {
        return name;
    }

    public String[] getFeatures() {
        return features;
    }

    /**
     * Linear scan with an exact, case-sensitive match; an empty features array gives false.
     */
    public boolean hasFeature(String feature) {
        for (String f : features) {
            if (f.equals(feature)) {
                return true;
            }
        }

        return false;
    }

    public Double getMinTranscriptionRate() {
        return minTranscriptionRate;
    }

    public boolean isChild() {
        return isChild;
    }

    public double getCloudMb() {
        return cloudMb;
    }

    public double getBaseCallRate() {
        return callsAsLowAs;
    }

    /**
     * Leaves out name, cost, children, payment processes and the billing flag.
     */
    @Override
    public String toString() {
        return "Offer{" +
                "uuid='" + uuid + '\'' +
                ", cloudMb=" + cloudMb +
                ", features=" + Arrays.toString(features) +
                ", minTranscriptionRate=" + minTranscriptionRate +
                ", isChild=" + isChild +
                ", callsAsLowAs=" + callsAsLowAs +
                '}';
    }

    /**
     * True only when a CLOUD child plan exists and lists the LEGACY payment process; with no such
     * child the result is false.
     */
    public boolean canOrderAdditionalStorage() {
        Offer additionalStorage = getAdditionalStorageOffer();
        if (additionalStorage == null){
            return false;
        }
        for (String uuid : additionalStorage.paymentProcessUuids) {
            if (PaymentProcessUuid.LEGACY.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child, in array order, whose features contain CLOUD, or null when none
     * does or children is empty.
     */
    public Offer getAdditionalStorageOffer() {
        for (Offer offer : children) {
            if (offer.hasFeature("CLOUD")) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Returns the uuid of the plan to move to for more storage, not the Offer itself: PAYG's uuid
     * for the free and legacy guest plans, and null for every other plan. Passing the result to
     * KnownOffer.fromUuid yields the PAYG instance.
     */
    public String canUpgradeForAdditionalStorage() {
        switch (uuid) {
            case OfferUuid.APP_FREE_NO_BILLING:
                return OfferUuid.PAYG;
            case OfferUuid.LEGACY_GUEST:
                return OfferUuid.PAYG;
            default:
                return null;
        }
    }

    public boolean isBillingRequired() {
        return isBillingRequired;
    }
}
