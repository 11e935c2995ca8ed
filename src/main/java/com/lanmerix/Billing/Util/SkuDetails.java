/*
 * Reads productId, price and description from one JSON entry. A malformed entry throws
 * JSONException, and missing fields become empty strings. The price stays the display text the
 * service sent, such as HK$1.
 */
package com.lanmerix.Billing.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the service's DETAILS_LIST.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
