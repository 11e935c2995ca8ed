/*
 * Connects the game to Google Play in-app billing through IabHelper, then runs purchases,
 * inventory recovery, consumption and price lookup, and reports each outcome to the owning
 * EW6Activity. The constructor records the activity, and GoogleService() must run next to create
 * the helper and start setup. IabSetupFinished then sets the two static flags that every later
 * entry point checks. Calls that cross threads go through this Handler's message queue (inventory
 * query, consumption), the UI thread (dialogs and alerts) or the GL thread (prices). Products are
 * identified by a 1-based id that indexes skuItems and skuList, both of which hold the same 26
 * SKUs in the same order.
 */
package com.lanmerix.android.ew6w;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.lanmerix.Billing.Util.IabBroadcastReceiver;
import com.lanmerix.Billing.Util.IabHelper;
import com.lanmerix.Billing.Util.IabResult;
import com.lanmerix.Billing.Util.Inventory;
import com.lanmerix.Billing.Util.Purchase;
import com.lanmerix.Billing.Util.SkuDetails;
import com.lanmerix.lib.ecLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ecGoogleService extends Handler implements IabBroadcastReceiver.IabBroadcastListener{
	private static final String TAG = "GOOGLE_SERVICE";

	/**
	 * What codes handled by handleMessage: 0 starts an inventory query, 1 shows msg.obj as an
	 * error dialog, and 2 consumes the Purchase carried in msg.obj.
	 */
	private static final int MSG_QUERY_INVENTORY 	= 0;
	private static final int MSG_SHOW_DIALOG 		= 1;
	private static final int MSG_FINISH_PRODUCT 	= 2;
	
	/**
	 * Static, so the value is shared by every instance. It is set when setup throws or billing
	 * reports BILLING_UNAVAILABLE, and it makes purchases and inventory queries stop early with an
	 * alert.
	 */
	private static boolean mIabServiceUnavailable = false;	//Google Billing Service Unavailable
	/**
	 * Static, and true only after setup succeeded, the activity's IsGoogleChecked() passed and the
	 * broadcast receiver was registered. Purchases, queries and onDestroy cleanup all depend on
	 * it.
	 */
	private static boolean mIabServiceSuccess = false;

	/**
	 * Request code handed to launchPurchaseFlow so the purchase result can be matched to this
	 * flow.
	 */
	private static final int RC_REQUEST = 10001; // arbitrary but unique

	/**
	 * Order number from the latest GooglePurchaseTask call. Cancel and failure reports use it
	 * because no Purchase, and so no developer payload, comes back in those cases.
	 */
	private String mTempOrderNum;

	// The helper object
	private IabHelper mIabHelper;		//Google Billing Helper
	/**
	 * Created and registered only at the end of a successful setup, and unregistered in onDestroy.
	 * It calls receivedBroadcast when purchases change outside the app.
	 */
	private IabBroadcastReceiver mBroadcastReceiver;

	// We need to look up product price,We need to store all SKU Items
	private static final String[] skuItems = {

			"ew6w_general_1",				//Admiral VIP package
			"ew6w_general_2",				//Infantry general VIP package
			"ew6w_general_3",				//Artillery general VIP package
			"ew6w_general_4",				//Cavalry general VIP package
			"ew6w_medals_1",				//purchase_128medals
			"ew6w_medals_2",				//purchase_1000medals
			"ew6w_medals_3",				//purchase_3500medals
			"ew6w_medals_4",				//purchase_10000medals
			"ew6w_featured_pack_1",			//Napoleon's treasure
			"ew6w_featured_pack_2",			//Art of war
			"ew6w_featured_pack_3",			//France  care package
			"ew6w_featured_pack_4",			//German care package
			"ew6w_featured_pack_5",			//British care package
			"ew6w_consumable_pack_1",	    //Gold coin package
			"ew6w_consumable_pack_2",	    //Rank upgrade package
			"ew6w_consumable_pack_3",	    //Title upgrade package
			"ew6w_consumable_pack_4",	    //Skill reset package
			"ew6w_consumable_pack_5",	    //Soldier supply package
			"ew6w_consumable_pack_6",	    //Rank upgrade package
			"ew6w_consumable_pack_7",	    //Title upgrade package
			"ew6w_consumable_pack_8",	    //Skill reset package
			"ew6w_featured_pack_6",			//Advanced strategy package
			"ew6w_featured_pack_7",			//Princess's dowry
			"ew6w_featured_pack_8",			//Medal of valor
			"ew6w_featured_pack_9",			//Japanese general package
			"ew6w_featured_pack_10",		//Soviet Russian general package
	};

	/**
	 * Same SKUs as skuItems in the same order, filled by the constructor. GetProductPrice sends
	 * this list in batches and maps each returned SKU back to its index plus one.
	 */
	private ArrayList<String> skuList = new ArrayList<>();

	private Context mContext;
	private EW6Activity gameActivity;

	//Public Key
	private static String GetPublicKey()
	{
		//Put Your's Game Public Key Here
		return "BASE64_PUBLIC_KEY_PLACEHOLDER";
	}

	//In Game Item ID
	private static final String      SKU_General_1 		= "ew6w_general_1";		//Admiral VIP package
	private static final String      SKU_General_2 		= "ew6w_general_2";		//Infantry general VIP package
	private static final String      SKU_General_3 		= "ew6w_general_3";		//Artillery general VIP package
	private static final String      SKU_General_4 		= "ew6w_general_4";		//Cavalry general VIP package
	private static final String      SKU_128medals      = "ew6w_medals_1";		//purchase_128medals
	private static final String      SKU_1000medals 	= "ew6w_medals_2";		//purchase_1000medals
	private static final String      SKU_3500medals 	= "ew6w_medals_3";		//purchase_3500medals
	private static final String      SKU_10000medals    = "ew6w_medals_4";		//purchase_10000medals
	private static final String      SKU_FeaturedPack1  = "ew6w_featured_pack_1";//Napoleon's treasure
	private static final String      SKU_FeaturedPack2  = "ew6w_featured_pack_2";//Art of war
	private static final String      SKU_FeaturedPack3  = "ew6w_featured_pack_3";//France  care package
	private static final String      SKU_FeaturedPack4  = "ew6w_featured_pack_4";//German care package
	private static final String      SKU_FeaturedPack5  = "ew6w_featured_pack_5";//British care package
	private static final String      SKU_ConsumablePack1= "ew6w_consumable_pack_1";//Gold coin package
	private static final String      SKU_ConsumablePack2= "ew6w_consumable_pack_2";//Rank upgrade package
	private static final String      SKU_ConsumablePack3= "ew6w_consumable_pack_3";//Title upgrade package
	private static final String      SKU_ConsumablePack4= "ew6w_consumable_pack_4";//Skill reset package
	private static final String      SKU_ConsumablePack5= "ew6w_consumable_pack_5";//Soldier supply package
	private static final String      SKU_ConsumablePack6= "ew6w_consumable_pack_6";//Rank upgrade package
	private static final String      SKU_ConsumablePack7= "ew6w_consumable_pack_7";//Title upgrade package
	private static final String      SKU_ConsumablePack8= "ew6w_consumable_pack_8";//Skill reset package
	private static final String      SKU_FeaturedPack6  = "ew6w_featured_pack_6";//Advanced strategy package
	private static final String      SKU_FeaturedPack7  = "ew6w_featured_pack_7";//Princess's dowry
	private static final String      SKU_FeaturedPack8  = "ew6w_featured_pack_8";//Medal of valor
	private static final String      SKU_FeaturedPack9  = "ew6w_featured_pack_9";//Japanese general package
	private static final String      SKU_FeaturedPack10  = "ew6w_featured_pack_10";//Soviet Russian general package

	/**
	 * Result codes passed as the first argument of gameActivity.GooglePurchaseFinished.
	 */
	private static final int PURCHASE_RESULT_CANCEL = -1;
	private static final int PURCHASE_RESULT_SUCCESS = 0;
	private static final int PURCHASE_RESULT_FAILED = 1;
	private static final int PURCHASE_RESULT_UNKNOWN = -2;


	/**
	 * Returns null before GoogleService() has run and after onDestroy has disposed the helper.
	 */
	IabHelper getIabHelper()
	{
		return mIabHelper;
	}

	/**
	 * The activity must be an EW6Activity, or the cast throws ClassCastException. No billing work
	 * starts here, because GoogleService() must be called separately to create the helper.
	 */
	ecGoogleService(Activity activity)
	{
		gameActivity =(EW6Activity)activity;
		mContext = activity;
		skuList.add(SKU_General_1);
		skuList.add(SKU_General_2);
		skuList.add(SKU_General_3);
		skuList.add(SKU_General_4);
		skuList.add(SKU_128medals);
		skuList.add(SKU_1000medals);
		skuList.add(SKU_3500medals);
		skuList.add(SKU_10000medals);
		skuList.add(SKU_FeaturedPack1);
		skuList.add(SKU_FeaturedPack2);
		skuList.add(SKU_FeaturedPack3);
		skuList.add(SKU_FeaturedPack4);
		skuList.add(SKU_FeaturedPack5);
		skuList.add(SKU_ConsumablePack1);
		skuList.add(SKU_ConsumablePack2);
		skuList.add(SKU_ConsumablePack3);
		skuList.add(SKU_ConsumablePack4);
		skuList.add(SKU_ConsumablePack5);
		skuList.add(SKU_ConsumablePack6);
		skuList.add(SKU_ConsumablePack7);
		skuList.add(SKU_ConsumablePack8);
		skuList.add(SKU_FeaturedPack6);
		skuList.add(SKU_FeaturedPack7);
		skuList.add(SKU_FeaturedPack8);
		skuList.add(SKU_FeaturedPack9);
		skuList.add(SKU_FeaturedPack10);
	}


	/**
	 * Builds the IabHelper and starts its asynchronous setup, whose outcome is handled in
	 * IabSetupFinished. The two sanity checks throw before the try block, so those
	 * RuntimeExceptions reach the caller. An exception from startSetup is caught instead, and it
	 * marks billing unavailable.
	 */
	void GoogleService()
	{
		String packageName = gameActivity.getPackageName();

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = GetPublicKey();

		// Some sanity checks on the public key and the package name
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}
		if (packageName.startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		mIabHelper = new IabHelper(gameActivity, base64EncodedPublicKey);

		// If setup fails here, mIabServiceUnavailable makes later purchases report
		// PURCHASE_RESULT_CANCEL right away rather than touch the helper.
		try {
			// test setup
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					IabSetupFinished(result);
				}
			});
		} catch(Exception e){
			e.printStackTrace();
			mIabServiceUnavailable = true;
			mIabServiceSuccess = false;
		}
	}

	/**
	 * Decides the two static flags once setup ends. The API-version-3 "inapp" support check runs
	 * before result.isSuccess() is read, so BILLING_UNAVAILABLE wins over any other outcome. A
	 * RemoteException from that check is only printed, and the method goes on to the result. If
	 * IsGoogleChecked() is false, it returns with mIabServiceSuccess unchanged, so purchases are
	 * then refused with "Can not Connect to Google Play Market!".
	 */
	private void IabSetupFinished(IabResult result)
	{
		ecLogUtil.ecLogDebug(TAG, "Setup finished.");
		// Billing API version 3 not supported for in-app items
		try {
			int ret = mIabHelper.getService().isBillingSupported(3, gameActivity.getPackageName(), "inapp");
			if (ret == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
				mIabServiceUnavailable = true;
				mIabServiceSuccess = false;
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			complain("Problem setting up in-app billing: " + result);
			// mIabServiceUnavailable stays false on this path, so later calls show the connection
			// message instead of the unavailable one.
			mIabServiceSuccess = false;
			return;
		}

		// Have we been disposed of in the meantime? If so, quit.
		if (mIabHelper == null) return;

		if(!gameActivity.IsGoogleChecked())
			return;

		// Important: Dynamically register for broadcast messages about updated purchases.
		mBroadcastReceiver = new IabBroadcastReceiver(this);
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		gameActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
		// Set last, so the flag is true only when the receiver is registered too. onDestroy relies
		// on this when it unregisters.
		mIabServiceSuccess = true;
	}

	/**
	 * Cleanup runs only when setup fully succeeded. Setting mIabHelper to null makes any later
	 * billing callback hit its null check and return without touching a disposed helper.
	 */
	void onDestroy()
	{
		if(mIabServiceSuccess)
		{
			ecLogUtil.ecLogDebug(TAG, "Destroying IabHelper.");
			if (mBroadcastReceiver != null) {

				gameActivity.unregisterReceiver(mBroadcastReceiver);
			}
			if (mIabHelper != null) {
				mIabHelper.disposeWhenFinished();
				mIabHelper = null;
			}
		}
	}

	/**
	 * Runs on the looper of the thread that constructed this Handler, which orders inventory
	 * queries and consumptions that were posted from billing callbacks.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what) {
			// If billing is neither unavailable nor set up, the query is dropped silently. The
			// progress dialog is shown before the async call and hidden in
			// OnGoogleQueryInventoryFinished, or here if the call throws.
			case MSG_QUERY_INVENTORY:
					if (mIabServiceUnavailable) {
						complain("Google Play Billing Unavailable!");
					}
					else if (mIabServiceSuccess) {
						//Query Product
						ShowQueryDialog();
						try {
							mIabHelper.queryInventoryAsync(mGotInventoryListener);
						} catch (Exception e) {
							HideQueryDialog();
						}
					}
					break;
			case MSG_SHOW_DIALOG:
				// msg.obj must be non-null, since toString() is called on it.
				String message = msg.obj.toString();
				gameActivity.ShowDialog("Error",message, false);
				break;
			case MSG_FINISH_PRODUCT:
				// Consumption is done here, posted by FinishProduct, so that it runs after the
				// inventory callback that found the purchase has returned.
				Purchase data = (Purchase)msg.obj;
				OnFinishProductAsync(data);
				break;
		}
	}

	//Purchase
	void GooglePurchaseTask(int marketid, String order)
	{
		// Each early exit still reports PURCHASE_RESULT_CANCEL with the caller's order, so the
		// game always gets an answer for this order.
		if(mIabServiceUnavailable) {
			complain("Google Play Billing Unavailable!");
			gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,"","",order);
			return;
		}
		else if(!mIabServiceSuccess) {
			complain("Can not Connect to Google Play Market!");
			gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,"","",order);
			return;
		}
		if (mIabHelper == null){
			gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,"","",order);
			return;
		}
		//To Show Product Information
		ShowPurchaseDialog();
		try
		{
			// Stored before the flow starts so the cancel and failure branches of
			// OnGooglePurchaseFinished can report this order.
			mTempOrderNum = order;
			// marketid is 1-based. For example, 1 buys skuItems[0] "ew6w_general_1" and 26 buys
			// "ew6w_featured_pack_10". A value outside 1..26 throws
			// ArrayIndexOutOfBoundsException, which this catch does not handle. The order is also
			// passed as the developer payload, which the success path reads back from the
			// Purchase.
			mIabHelper.launchPurchaseFlow(gameActivity, skuItems[marketid-1], RC_REQUEST, mPurchaseFinishedListener, order);
		}
		catch (IabHelper.IabAsyncInProgressException e) {
			gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED,"","",order);
			HidePurchaseDialog();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					OnGoogleQueryInventoryFinished(result,inventory);
				}
			};

	/**
	 * Runs when queryInventoryAsync finishes, whether it was started by handleMessage or
	 * receivedBroadcast. It reports every owned SKU to the game with the same 1-based id as a
	 * purchase and queues each one for consumption. The blocks below are checked in skuItems
	 * order, so several owned items are reported and queued in that order.
	 */
	private void OnGoogleQueryInventoryFinished(IabResult result, Inventory inventory)
	{
		ecLogUtil.ecLogDebug(TAG, "Query inventory finished.");

		// Hidden before the null and failure checks so the dialog never stays up when the method
		// returns early.
		HideQueryDialog();
		// Have we been disposed of in the meantime? If so, quit.
		if (mIabHelper == null) return;

		// Is it a failure?
		if (result.isFailure()) {
			complain("Failed to query inventory: " + result);
			return;
		}

		// From here on, every owned SKU follows the same steps: report the JSON, signature and
		// developer payload to the game, then post a MSG_FINISH_PRODUCT message, since
		// IsNeedConsume always returns true.
		ecLogUtil.ecLogDebug(TAG, "Query inventory was successful.");

		// Report and consume every owned item


		if (inventory.hasPurchase(skuItems[0]))//SKU_General_1
		{
			String sku = skuItems[0];
			// isShowDialog always returns false, so this alert is never shown.
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			// The developer payload holds the order number passed to launchPurchaseFlow when the
			// item was bought, which lets the game match a recovered purchase to its order.
			String orderid = mPurchase.getDeveloperPayload();
			// The id is the array index plus one, matching the marketid used by GooglePurchaseTask
			// and the index used by GetProductPrice, so skuItems[0] is reported as 1.
			gameActivity.GoogleQueryInventoryFinished(1, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[1]))//SKU_General_2
		{
			String sku = skuItems[1];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(2, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[2]))//SKU_General_3
		{
			String sku = skuItems[2];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(3, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[3]))//SKU_General_4
		{
			String sku = skuItems[3];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(4, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[4]))//SKU_128medals
		{
			String sku = skuItems[4];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			// skuItems[4] "ew6w_medals_1" is reported as id 5, the same id GetProductPrice uses
			// for its price.
			gameActivity.GoogleQueryInventoryFinished(5, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[5]))//SKU_1000medals
		{
			String sku = skuItems[5];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(6, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[6]))//SKU_3500medals
		{
			String sku = skuItems[6];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(7, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[7]))//SKU_10000medals
		{
			String sku = skuItems[7];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(8, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[8]))//SKU_FeaturedPack1
		{
			String sku = skuItems[8];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(9, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[9]))//SKU_FeaturedPack2
		{
			String sku = skuItems[9];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(10, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[10]))//SKU_FeaturedPack3
		{
			String sku = skuItems[10];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(11, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[11]))//SKU_FeaturedPack4
		{
			String sku = skuItems[11];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(12, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[12]))//SKU_FeaturedPack5
		{
			String sku = skuItems[12];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(13, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[13]))//SKU_ConsumablePack1
		{
			String sku = skuItems[13];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			// skuItems[13] "ew6w_consumable_pack_1" is reported as id 14.
			gameActivity.GoogleQueryInventoryFinished(14, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[14]))//SKU_ConsumablePack2
		{
			String sku = skuItems[14];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(15, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[15]))//SKU_ConsumablePack3
		{
			String sku = skuItems[15];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(16, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[16]))//SKU_ConsumablePack4
		{
			String sku = skuItems[16];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(17, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[17]))//SKU_ConsumablePack5
		{
			String sku = skuItems[17];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(18, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[18]))//SKU_ConsumablePack6
		{
			String sku = skuItems[18];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(19, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[19]))//SKU_ConsumablePack7
		{
			String sku = skuItems[19];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(20, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[20]))//SKU_ConsumablePack8
		{
			String sku = skuItems[20];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(21, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[21]))//SKU_FeaturedPack6
		{
			String sku = skuItems[21];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			// skuItems[21] is "ew6w_featured_pack_6", which comes after the consumable packs in
			// the array, so featured pack 6 is reported as id 22, not 14.
			gameActivity.GoogleQueryInventoryFinished(22, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[22]))//SKU_FeaturedPack7
		{
			String sku = skuItems[22];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(23, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[23]))//SKU_FeaturedPack8
		{
			String sku = skuItems[23];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(24, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[24]))//SKU_FeaturedPack9
		{
			String sku = skuItems[24];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			gameActivity.GoogleQueryInventoryFinished(25, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}
		if (inventory.hasPurchase(skuItems[25]))//SKU_FeaturedPack10
		{
			String sku = skuItems[25];
			if(isShowDialog())
				alert("Query:" + sku);
			Purchase mPurchase = inventory.getPurchase(sku);
			String jsondata = mPurchase.getOriginalJson();
			String signature = mPurchase.getSignature();
			String orderid = mPurchase.getDeveloperPayload();
			// The last SKU, skuItems[25], is reported as id 26, the highest id, which equals the
			// length of both skuItems and skuList.
			gameActivity.GoogleQueryInventoryFinished(26, jsondata, signature, orderid);
			if(IsNeedConsume(mPurchase))
				FinishProduct(mPurchase);
		}

	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			OnGooglePurchaseFinished(result,purchase);
		}

	};

	//If the Product is already owned (response 7),report a cancel and query the inventory again
	private void OnGooglePurchaseFinished(IabResult result, Purchase purchase)
	{
		// Handles the purchase flow started by GooglePurchaseTask. It hides the wait dialog, then
		// reports exactly one of cancel, failure or success to the game, and on success sends
		// tracking and consumes the item.
		ecLogUtil.ecLogDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		HidePurchaseDialog();

		// This check comes before the failure test, so an already-owned item is reported as
		// cancelled, not failed. The follow-up inventory query then reports and consumes the owned
		// purchase.
		if (result.getResponse() == 7){
			gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,"","",mTempOrderNum);
			queryInventory();//Query Inventory...
			return;
		}

		// A null helper is treated as failure even when the result succeeded. In that case
		// isCanceled() is false, so PURCHASE_RESULT_FAILED is sent.
		if (mIabHelper == null ||result.isFailure()) {
			if (result.isCanceled()) {
				gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,"","",mTempOrderNum);
			} else {
				gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED,"","",mTempOrderNum);
			}
			return;
		}
		
		// The order comes from the purchase's own developer payload, not from mTempOrderNum, so
		// the success report carries the order that was attached to this purchase.
		String orderid = purchase.getDeveloperPayload();
		String jsondata = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// Tracking runs before the game is told of the success.
		appsflyer(jsondata);
		gameActivity.GooglePurchaseFinished(PURCHASE_RESULT_SUCCESS,jsondata,signature,orderid);
		// Here the item is consumed directly, not through a posted message as in the inventory
		// path, because no other helper callback is running at this point.
		if(IsNeedConsume(purchase))
			OnFinishProductAsync(purchase);
	}

	/**
	 * Sends a named AppsFlyer event for the purchased SKU, followed by an af_purchase event with a
	 * fixed per-SKU revenue in HKD. The SKU is read from the "productId" field of the purchase
	 * JSON.
	 */
	private void appsflyer(String jsondata) {
		int revenue = 0;
		// This default is kept when the JSON cannot be parsed or has no "productId". That purchase
		// is then tracked as "ew6w_general_1", with its named event and revenue 30.
		String sku = SKU_General_1;
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			sku = jsonObject.getString("productId");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A productId not listed here skips the named event, leaves revenue at 0 and still sends
		// af_purchase with revenue 0.
		switch (sku) {
			case SKU_General_1://Admiral VIP package
				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Admiral VIP package", null);
				ecLogUtil.ecLogInfo("Admiral VIP package","");
				revenue = 30;
				break;
			case SKU_General_2://Infantry general VIP package
				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Infantry general VIP package", null);
				ecLogUtil.ecLogInfo("Infantry general VIP package","");
				revenue = 36;
				break;
			case SKU_General_3://Artillery general VIP package
				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Artillery general VIP package", null);
				ecLogUtil.ecLogInfo("Artillery general VIP package","");
				revenue = 60;
				break;
			case SKU_General_4://Cavalry general VIP package
				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Cavalry general VIP package", null);
				ecLogUtil.ecLogInfo("Cavalry general VIP package","");
				revenue = 66;
				break;
			// For example, "ew6w_medals_2" falls to the next case, sends "purchase_1000medals" and
			// sets revenue to 42, which then goes into af_revenue.
			case SKU_128medals:

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "purchase_128medals", null);
				ecLogUtil.ecLogInfo("128medals","");
				revenue = 6;
				break;
			case SKU_1000medals:

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "purchase_1000medals", null);
				ecLogUtil.ecLogInfo("1000medals","");
				revenue = 42;
				break;
			case SKU_3500medals:

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "purchase_3500medals", null);
				ecLogUtil.ecLogInfo("3500medals","");
				revenue = 128;
				break;
			case SKU_10000medals:

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "purchase_10000medals", null);
				ecLogUtil.ecLogInfo("10000medals","");
				revenue = 328;
				break;
			case SKU_FeaturedPack1://Napoleon's treasure

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Napoleon's treasure", null);
				ecLogUtil.ecLogInfo("Napoleon's treasure","");
				revenue = 24;
				break;
			case SKU_FeaturedPack2://Art of war

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Art of war", null);
				ecLogUtil.ecLogInfo("Art of war","");
				revenue = 6;
				break;
			case SKU_FeaturedPack3://France  care package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "France  care package", null);
				ecLogUtil.ecLogInfo("France  care package","");
				revenue = 24;
				break;
			case SKU_FeaturedPack4://German care package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "German care package", null);
				ecLogUtil.ecLogInfo("German care package","");
				revenue = 12;
				break;
			case SKU_FeaturedPack5://British care package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "British care package", null);
				ecLogUtil.ecLogInfo("British care package","");
				revenue = 18;
				break;
			case SKU_ConsumablePack1://Gold coin package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Gold coin package", null);
				ecLogUtil.ecLogInfo("Gold coin package","");
				revenue = 6;
				break;
			case SKU_ConsumablePack2://Rank upgrade package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Rank upgrade package", null);
				ecLogUtil.ecLogInfo("Rank upgrade package","");
				revenue = 6;
				break;
			case SKU_ConsumablePack3://Title upgrade package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Title upgrade package", null);
				ecLogUtil.ecLogInfo("Title upgrade package","");
				revenue = 6;
				break;
			case SKU_ConsumablePack4://Skill reset package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Skill reset package", null);
				ecLogUtil.ecLogInfo("Skill reset package","");
				revenue = 6;
				break;
			case SKU_ConsumablePack5://Soldier supply package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Soldier supply package", null);
				ecLogUtil.ecLogInfo("Soldier supply package","");
				revenue = 6;
				break;
			// Uses the same event name as ew6w_consumable_pack_2, so the two SKUs can only be told
			// apart by af_content_id in af_purchase.
			case SKU_ConsumablePack6://Rank upgrade package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Rank upgrade package", null);
				ecLogUtil.ecLogInfo("Rank upgrade package","");
				revenue = 6;
				break;
			case SKU_ConsumablePack7://Title upgrade package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Title upgrade package", null);
				ecLogUtil.ecLogInfo("Title upgrade package","");
				revenue = 6;
				break;
			// Same event name as ew6w_consumable_pack_4. Likewise pack 7 repeats pack 3's name.
			case SKU_ConsumablePack8://Skill reset package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Skill reset package", null);
				ecLogUtil.ecLogInfo("Skill reset package","");
				revenue = 6;
				break;
			case SKU_FeaturedPack6://Advanced strategy package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Advanced strategy package", null);
				ecLogUtil.ecLogInfo("Advanced strategy package","");
				revenue = 18;
				break;
			case SKU_FeaturedPack7://Princess's dowry

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Princess's dowry", null);
				ecLogUtil.ecLogInfo("Princess's dowry","");
				revenue = 12;
				break;
			case SKU_FeaturedPack8://Medal of valor

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Medal of valor", null);
				ecLogUtil.ecLogInfo("Medal of valor","");
				revenue = 6;
				break;
			case SKU_FeaturedPack9://Japanese general package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Japanese general package", null);
				ecLogUtil.ecLogInfo("Japanese general package","");
				revenue = 24;
				break;
			case SKU_FeaturedPack10://Soviet Russian general package

				AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "Soviet Russian general package", null);
				ecLogUtil.ecLogInfo("Soviet Russian general package","");
				revenue = 30;
				break;

		}

		// Both content type and content id carry the SKU string. Revenue is an Integer, the value
		// chosen in the switch above.
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_revenue", revenue);
		eventValues.put("af_content_type", sku);
		eventValues.put("af_content_id", sku);
		eventValues.put("af_currency", "HKD");
		AppsFlyerLib.getInstance().trackEvent(EW6Activity.GetContext(), "af_purchase", eventValues);
	}

	// Called when consumption is complete
	private void onGoogleConsumeFinished(Purchase purchase, IabResult result) {
		ecLogUtil.ecLogInfo(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		// if we were disposed of in the meantime, quit.
		if (mIabHelper == null) return;

		if (result.isSuccess()) {
			ecLogUtil.ecLogDebug(TAG, "OnConsumeFinishedListener isSuccess");
		} else {
			ecLogUtil.ecLogError(TAG, ""+result);
		}
	}
	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			onGoogleConsumeFinished(purchase,result);
		}
	};

	/**
	 * Shows the message under the app's R.string.title_error title. Like every alert, it can be
	 * called from any thread.
	 */
	private void complain(String message) {
		alert(gameActivity.getString(R.string.title_error), message);
	}
	private void alert(String message) {
		alert("Information",message);
	}

	/**
	 * Posts the dialog to the UI thread, so callers on billing or handler threads can use it. The
	 * dialog is built on mContext, the activity passed to the constructor, and has one positive
	 * button that only closes it.
	 */
	private void alert(final String title, final String message) {

		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
				bld.setMessage(message);
				bld.setTitle(title);
				bld.setPositiveButton(gameActivity.getString(R.string.btn_positive), null);
				ecLogUtil.ecLogDebug(TAG, "Showing alert dialog: " + message);
				bld.create().show();
			}
		});
	}

	/**
	 * Defers consumption to handleMessage instead of calling consumeAsync inside the inventory
	 * callback that found the purchase.
	 */
	private void FinishProduct(Purchase purchase) {
		Message message = new Message();
		message.what = MSG_FINISH_PRODUCT;
		message.obj = purchase;
		this.sendMessage(message);
	}

	//Send A MSG To Query The Inventory
	void queryInventory(){
		Message message = new Message();
		message.what = MSG_QUERY_INVENTORY;
		this.sendMessage(message);
	}

	//Consume The Purchased Product
	private void OnFinishProductAsync(Purchase purchase) {
		try {
			mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error consuming product. Another async operation in progress.");
		}
	}

	/**
	 * Fetches localized prices for every SKU and hands each one to native code on the GL thread,
	 * indexed by its 1-based id. It needs GoogleService() to have run, because mIabHelper is used
	 * without a null check. The service-null test comes before the unavailable test.
	 */
	void GetProductPrice() {
		ecLogUtil.ecLogInfo(TAG,"skuList.size():" + skuList.size());

		IInAppBillingService service = mIabHelper.getService();
		if(service == null){
			return;
		}
		if(mIabServiceUnavailable)
			return;

		Bundle querySkus = new Bundle();
		ArrayList<String> skuDetails = new ArrayList<>();
		ArrayList<String> responseList;

		//QueryMaxSkuCount
		int maxQuerySkuCount = 20;
		try {
			for (int i = 0; i < skuList.size(); i += maxQuerySkuCount) {
				int toIndex = (i + maxQuerySkuCount) > skuList.size() ? skuList.size() : (i + maxQuerySkuCount);
				// The same Bundle is reused, and each batch overwrites ITEM_ID_LIST. A copy of the
				// subList is put in, not the view itself.
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>((skuList.subList(i, toIndex))));
				responseList = service.getSkuDetails(3, EW6Activity.GetContext().getPackageName(), "inapp", querySkus).getStringArrayList("DETAILS_LIST");
				if (responseList != null && responseList.size() > 0)
					skuDetails.addAll(responseList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (skuDetails.size() == 0)
			return;
		for (String thisResponse : skuDetails) {
			try {
				SkuDetails details = new SkuDetails(thisResponse);
				// Matches the returned SKU against skuList to find its index. A returned SKU that
				// is not in the list sets no price.
				for (int i = 0; i < skuList.size(); i++) {
					if (skuList.get(i).equals(details.getSku())) {

						final String price = details.getPrice();
						final int idx = i;
						ecLogUtil.ecLogInfo(TAG, "Item[" + i + "]:" + details.getDescription() + "->" + price);

						// The index and price are copied into final locals so the Runnable can
						// carry them to the GL thread. For example, "ew6w_medals_2" at index 5 is
						// set as product 6.
						EW6Activity.mGLView.queueEvent(new Runnable() {
							public void run() {
								ecNativeLib.nativeSetProductPrice(idx + 1, price);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called by IabBroadcastReceiver when purchases change. Unlike MSG_QUERY_INVENTORY, it checks
	 * no flags and shows no progress dialog, and the result goes through the same
	 * OnGoogleQueryInventoryFinished handling.
	 */
	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		ecLogUtil.ecLogDebug(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mIabHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * Always false, so the per-SKU "Query:" alerts in the inventory handler are never shown.
	 */
	private boolean isShowDialog(){
		return false;
	}

	/**
	 * Always true, so every purchase found or completed is consumed and can be bought again.
	 */
	private boolean IsNeedConsume(Purchase purchase)
	{
		return true;
	}

	/**
	 * Creates the dialog lazily on the UI thread, and only calls show() if it is not already
	 * showing, so repeated calls don't stack dialogs. It cannot be cancelled, so it stays until
	 * HideQueryDialog dismisses it.
	 */
	private void ShowQueryDialog(){
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mQueryDialog == null){
					mQueryDialog = new ProgressDialog(gameActivity);
					mQueryDialog.setIndeterminate(true);
					mQueryDialog.setCancelable(false);
					mQueryDialog.setMessage("Query Product from Google Play...");
				}
				if(!mQueryDialog.isShowing())
					mQueryDialog.show();
			}
		});
	}

	/**
	 * Same lazy, non-cancelable pattern as ShowQueryDialog, but for the purchase flow.
	 * HidePurchaseDialog closes it.
	 */
	private void ShowPurchaseDialog(){
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mPurchaseDialog == null){
					mPurchaseDialog = new ProgressDialog(gameActivity);
					mPurchaseDialog.setIndeterminate(true);
					mPurchaseDialog.setCancelable(false);
					mPurchaseDialog.setMessage("Please wait...");
				}
				if(!mPurchaseDialog.isShowing())
					mPurchaseDialog.show();
			}
		});
	}

	/**
	 * Both dialogs are created and dismissed only inside Runnables posted to the UI thread. They
	 * are set back to null after dismissal, so the next Show call builds a new one.
	 */
	private ProgressDialog mQueryDialog = null;
	private ProgressDialog mPurchaseDialog = null;

	/**
	 * Blocks the calling thread for 1.5 seconds before the dismissal is posted, so the query
	 * dialog stays visible for at least that long after the query ends.
	 */
	private void HideQueryDialog(){
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mQueryDialog != null) {
					if (mQueryDialog.isShowing()) {
						mQueryDialog.dismiss();
						mQueryDialog = null;
					}
				}
			}
		});
	}

	/**
	 * Blocks the calling thread for 1 second before posting the dismissal. The dialog is nulled
	 * only if it was showing, so a dialog that was never shown is kept for reuse.
	 */
	private void HidePurchaseDialog(){
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPurchaseDialog != null) {
					if (mPurchaseDialog.isShowing()) {
						mPurchaseDialog.dismiss();
						mPurchaseDialog = null;
					}
				}
			}
		});
	}
}
