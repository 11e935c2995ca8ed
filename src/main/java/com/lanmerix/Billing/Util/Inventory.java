/*
 * Maps each SKU to one Purchase. A later purchase of the same SKU replaces the earlier one, and an
 * unknown SKU gives false and null.
 */
package com.lanmerix.Billing.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified items that the user owns, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
