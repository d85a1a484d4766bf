/*
 * Immutable holder pairing a subscription with the single Offer it is for; nothing else is stored.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

/**
 * A user's subscription to an {@link Offer}, as listed in the cloud's subscription info.
 */
public class Subscription {
    private final Offer offer;

    public Subscription(Offer offer) {
        this.offer = offer;
    }

    public Offer getOffer() {
        return offer;
    }
}
