/*
 * Describes the product offered for the pro upgrade. getCurrentPromotion always returns the same
 * non-promotional product, with equal id and standard id and a finishAt of -1. getStartTime stores
 * the time of its first call in default shared preferences and returns that stored value on later
 * calls.
 */
package com.prilenex.worldtv.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Promotions {
    public static class Product {
        public final String standardProductId;
        public final String id;
        public final boolean isPromotion;
        public final long finishAt;

        public Product(String id, String standardProductId, boolean isPromotion, long finishAt) {
            this.id = id;
            this.standardProductId = standardProductId;
            this.isPromotion = isPromotion;
            this.finishAt = finishAt;
        }

        public long getRemainingDays() {
            // Whole days between now and finishAt, taken as an absolute value so past and future
            // both count, with anything over 30 falling back to 7. For example, finishAt -1 yields
            // days since 1970, so the result is 7.
            long days = Math.abs((System.currentTimeMillis() - finishAt) / (1000 * 60 * 60 * 24));
            if (days > 30) {
                days = 7;
            }
            return days;
        }

        @Override
        public String toString() {
            return "{id: " + id + ", isPromotion: " + isPromotion + "}";
        }
    }

    private static final String PREF_PROMOTION_CHECK_START_AT = "promotion_check_start_at";

    private static long getStartTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks that nothing is stored yet. apply then saves the new value without blocking the
        // caller.
        long startAt = pref.getLong(PREF_PROMOTION_CHECK_START_AT, -1);

        if (startAt == -1) {
            startAt = System.currentTimeMillis();
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(PREF_PROMOTION_CHECK_START_AT, startAt);
            editor.apply();
        }
        return startAt;
    }

    public static Product getCurrentPromotion(Context context) {
        return new Product("proversion_ot_nc_standard", "proversion_ot_nc_standard", false, -1);
    }
}
