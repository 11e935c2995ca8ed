/*
 * Parses the purchase JSON once, at construction. Malformed JSON throws JSONException, and a
 * missing productId, purchaseToken or developerPayload becomes an empty string, never null.
 */
package com.lanmerix.Billing.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the service's purchase data JSON and kept with its signature.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// The raw string is kept, not a re-serialized JSONObject, because the signature covers
		// these exact bytes.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
