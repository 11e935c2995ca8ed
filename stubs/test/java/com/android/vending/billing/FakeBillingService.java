/*
 * Stand-in for Google Play's billing service under Robolectric, for the tests and the start. It
 * keeps a catalog that its caller fills, the owned items and the last purchase screen, and signs
 * purchases with a throwaway key pair of its own. It answers unpaid: the purchase screen cancels
 * unless a test's own call has paid for it.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FakeBillingService extends IInAppBillingService.Stub {
	private final Map<String, String> catalog = new ConcurrentHashMap<>();
	/** sku -> purchase data, signature, token */
	private final Map<String, String[]> owned = new ConcurrentHashMap<>();
	private final KeyPair keys;
	private int billingSupported = 0;
	private boolean paid;
	private String screenPayload;
	private int orders;
	public volatile String screenSku;
	public volatile int purchaseQueries;

	public FakeBillingService() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	/** Registers this service with Robolectric for the billing bind intent. */
	public void install() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), this);
	}

	public void addSku(String sku, String price, String description) throws Exception {
		catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("price", price).put("description", description).toString());
	}

	public void setBillingSupported(int response) {
		billingSupported = response;
	}

	public void payForPurchase() {
		paid = true;
	}

	/** Makes the item owned, as a paid purchase does, and returns its data and signature. */
	public String[] own(String sku, String developerPayload) throws Exception {
		String token = "token-" + (++orders);
		String data = new JSONObject().put("orderId", "GPA.fake-" + orders).put("productId", sku)
				.put("purchaseToken", token).put("developerPayload", developerPayload).put("purchaseState", 0).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		String[] purchase = {data, Base64.getEncoder().encodeToString(signer.sign()), token};
		owned.put(sku, purchase);
		return purchase;
	}

	/** The purchase screen closes and hands its result to the activity that opened it. */
	public void finishPurchaseScreen(Activity activity) throws Exception {
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		if (!paid) {
			shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			return;
		}
		paid = false;
		String[] purchase = own(screenSku, screenPayload);
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? billingSupported : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		Bundle answer = new Bundle();
		if (skus.size() > 20) {
			answer.putInt("RESPONSE_CODE", 5);
			return answer;
		}
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus) {
			if (catalog.containsKey(sku)) details.add(catalog.get(sku));
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		int response = !catalog.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0;
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		if (response == 0) {
			screenSku = sku;
			screenPayload = developerPayload;
			// This intent opens nothing, and the screen's result comes only from
			// finishPurchaseScreen, unlike the Play service, whose intent shows its purchase
			// dialog.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			skus.add(item.getKey());
			data.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		purchaseQueries++;
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			if (item.getValue()[2].equals(purchaseToken)) {
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}
}
