/*
 * Stand-in for the Play Store's billing service (billing is not rebuilt here). Billing is
 * supported, but no purchase can be paid: a buy request answers 1 (not paid) unless the item is
 * owned, and an item is owned only when a test calls own().
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_PAID = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Set<String> owned = new LinkedHashSet<String>();

    public void own(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // No BUY_INTENT is ever added here, unlike the Play Store, which returns one for unowned
        // items.
        result.putInt("RESPONSE_CODE", owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_NOT_PAID);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(owned);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : skus) {
            data.add("{\"productId\":\"" + sku + "\"}");
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return result;
    }
}
