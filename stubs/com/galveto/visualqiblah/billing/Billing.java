package com.galveto.visualqiblah.billing;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service (the code names no billing library). Nothing is
 * ever bought: isPurchased answers false and the purchase flow ends unpaid. Only a test's own call
 * to setPurchasedForTest marks a product as owned.
 */
public final class Billing {
    private static final Set<String> owned = new HashSet<>();

    private Billing() {
    }

    public static boolean isPurchased(String sku) {
        return owned.contains(sku);
    }

    /** The flow ends at once, unpaid: no store is reachable here. */
    public static void launchPurchaseFlow(Activity activity, String sku, String type) {
        Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_SHORT).show();
    }

    public static void setPurchasedForTest(String sku, boolean purchased) {
        if (purchased) owned.add(sku);
        else owned.remove(sku);
    }
}
