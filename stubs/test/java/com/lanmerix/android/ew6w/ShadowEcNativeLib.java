/*
 * Stand-in for the game engine under Robolectric: a shadow of ecNativeLib that skips loading the
 * engine's library and keeps what the Java side hands it. The engine and its renderer are not
 * rebuilt; the Google check answers true unless a test's own call sets it false.
 */
package com.lanmerix.android.ew6w;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ecNativeLib.class)
public class ShadowEcNativeLib {
	public static final Map<Integer, String> prices = new ConcurrentHashMap<>();
	/** "result order", in the order they came */
	public static final List<String> purchaseResults = new CopyOnWriteArrayList<>();
	/** "productId order", in the order they came */
	public static final List<String> inventoryReports = new CopyOnWriteArrayList<>();
	public static volatile boolean googleChecked = true;

	public static void reset() {
		prices.clear();
		purchaseResults.clear();
		inventoryReports.clear();
		googleChecked = true;
	}

	/**
	 * Robolectric calls this instead of ecNativeLib's own static initializer, so nothing in that
	 * initializer runs for as long as this shadow is active.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static boolean nativeIsGoogleChecked() {
		return googleChecked;
	}

	@Implementation
	protected static void nativeGooglePurchaseFinished(int result, String json, String signature, String order) {
		purchaseResults.add(result + " " + order);
	}

	@Implementation
	protected static void nativeGoogleQueryInventoryFinished(int productId, String json, String signature, String order) {
		inventoryReports.add(productId + " " + order);
	}

	@Implementation
	protected static void nativeSetProductPrice(int id, String price) {
		prices.put(id, price);
	}
}
