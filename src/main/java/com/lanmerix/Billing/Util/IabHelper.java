/*
 * Wraps the billing service's binder so the game can buy, list and consume in-app items.
 * startSetup binds it, and the other calls need mService. Each async call first takes the busy
 * flag in flagStartAsync and gives it back through flagEndAsync. A purchase holds the flag until
 * handleActivityResult sees the screen's answer; a query or consume holds it until its AsyncJob
 * posts back to mHandler. disposeWhenFinished unbinds now or at the next flagEndAsync.
 */
package com.lanmerix.Billing.Util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API 3). One async operation runs at a time:
 * a purchase flow until its result comes back, or a query or consume, which runs off the main
 * thread and reports on it. Every purchase is verified against the public key given here.
 */
public class IabHelper {
	/**
	 * 0, 1 and 3 are answers of the billing service. The negative codes are made by this helper
	 * for failures with no service answer, such as a thrown call (-1001) or a bad signature
	 * (-1003).
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_ERROR = -1001;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper whichever thread builds the helper, so AsyncJob results always reach
	 * listeners on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared on disconnect or dispose. A call made while it is
	 * null throws inside the try blocks and comes back as IABHELPER_ERROR.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mDisposed;
	private boolean mDisposeAfterAsync;
	private boolean mAsyncInProgress;
	private String mAsyncOperation;
	/**
	 * mRequestCode and mPurchaseListener are set only when a purchase screen actually starts, and
	 * handleActivityResult needs both to match.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the billing service and, once connected, checks in-app support. When no billing
	 * service can be bound, the failure is reported before this returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any exception from the binder counts as IABHELPER_ERROR. An answer of 3, for
					// example, gives a failed result reading "Error checking for billing v3
					// support. (response: 3)".
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When either check fails, mServiceConn is cleared so that dispose does not unbind a
		// connection that was never made.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * The bound billing service, or null when none is bound.
	 */
	public IInAppBillingService getService() {
		return mService;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
		// Throws before touching the service when another operation runs, and in that case the
		// listener is not called.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts. If starting it throws, the catch path below
				// clears the listener again.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			result = new IabResult(IABHELPER_ERROR, "Failed to launch purchase flow: " + e);
		}
		// On failure the flag is released before the listener runs, so the listener may start a
		// new operation. It runs on the caller's thread.
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the purchase screen's result from the activity's onActivityResult. Returns true when
	 * the result was the purchase screen's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign result, or one that arrives with no purchase pending, is left to the activity
		// and leaves the busy flag alone.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Released before the listener runs, so that a consume started from inside the callback is
		// not refused as busy.
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// Any result code other than RESULT_OK is reported as a user cancel. The service's own
		// code is read only after RESULT_OK. There, RESPONSE_CODE 1 gives response 1, so
		// isCanceled holds, while 6 is a plain failure with response 6.
		if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_ERROR, "Null data in purchase result.");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		// Created before the thread starts and handed to the listener whatever the result, so a
		// failed query can still carry the items added before the failure.
		final Inventory inventory = new Inventory();
		new Thread(new AsyncJob() {
			IabResult work() throws Exception {
				return queryPurchases(inventory);
			}

			void report(IabResult result) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new AsyncJob() {
			IabResult work() throws Exception {
				int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
			}

			void report(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		}).start();
	}

	/**
	 * Unbinds the service now, or once the running async operation ends.
	 */
	public synchronized void disposeWhenFinished() {
		// Synchronized with the flag methods, so a job ending on the main thread cannot slip in
		// between this check and setting mDisposeAfterAsync.
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	/**
	 * Called only from synchronized methods. Once mService is nulled, later calls fail as
	 * IABHELPER_ERROR.
	 */
	private void dispose() {
		mDisposed = true;
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mService = null;
		mPurchaseListener = null;
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private synchronized void flagEndAsync() {
		mAsyncInProgress = false;
		if (mDisposeAfterAsync) dispose();
	}

	/**
	 * Does its work off the main thread, then ends the async operation and reports on the main
	 * thread, unless the helper was disposed.
	 */
	private abstract class AsyncJob implements Runnable {
		abstract IabResult work() throws Exception;

		abstract void report(IabResult result);

		@Override
		public void run() {
			IabResult result;
			try {
				// Runs on the job's own thread. Any exception, including one from a null mService,
				// becomes IABHELPER_ERROR, so a result is always posted.
				result = work();
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Error talking to the billing service: " + e);
			}
			final IabResult done = result;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Ends the operation on the main thread before reporting. If
					// disposeWhenFinished was called while the job ran, flagEndAsync disposes
					// here, report is skipped and the listener never hears back.
					flagEndAsync();
					if (!mDisposed) report(done);
				}
			});
		}
	}

	/**
	 * Adds each owned item that verifies; one that does not is left out and fails the query.
	 */
	private IabResult queryPurchases(Inventory inventory) throws Exception {
		boolean verificationFailed = false;
		String continueToken = null;
		// Pages through the owned items. Each answer may carry INAPP_CONTINUATION_TOKEN for the
		// next call, and a null or empty token ends the loop.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are read in parallel, signature i for data i. A missing list throws,
			// and the job then reports IABHELPER_ERROR.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					// Parsing happens only after the signature checks out, and bad JSON then
					// throws out of the loop. Items are keyed by SKU, so a later item with the
					// same SKU replaces the earlier one.
					inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					verificationFailed = true;
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		// Example: three owned items, one with a bad signature, leave two in the inventory and
		// return IABHELPER_VERIFICATION_FAILED.
		if (verificationFailed) {
			return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Checks the purchase data's SHA1withRSA signature against the public key. Data, a signature
	 * or a key that can't be read verify nothing.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every call. Bad base64 or a null argument throws and is caught
			// below as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// A null bundle or a missing code counts as OK. Any Number is accepted, so Integer 6 and
		// Long 6L both give 6, while another type throws ClassCastException.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}
}
