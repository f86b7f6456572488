// Stand-in for Google Play Billing (com.android.billingclient.api): there is no store on this device, so
// the billing service is unavailable and nothing is ever bought. Consuming a purchase answers OK, so a test
// may hand the app's PurchasesUpdatedListener a Purchase. Written from the app's calls only.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final JSONObject purchase;

    // json: the purchase as the store reports it, e.g.
    // {"orderId":"GPA.1234-5678","purchaseToken":"token-1","productIds":["tier1"]};
    // the signature is not checked here.
    public Purchase(String json, String signature) throws JSONException {
        this.purchase = new JSONObject(json);
    }

    public String getOrderId() {
        return purchase.optString("orderId");
    }

    public String getPurchaseToken() {
        return purchase.optString("purchaseToken");
    }

    public List<String> getProducts() {
        return getSkus();
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = purchase.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        }
        return products;
    }
}
