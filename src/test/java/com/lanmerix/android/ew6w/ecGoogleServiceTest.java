/*
 * Exercises ecGoogleService against FakeBillingService: a failed signature, an owned SKU,
 * unavailable billing, inventory and price queries, shutdown, the one-operation rule and the
 * screen's answers. Purchase results reach the engine as the code and the order, with -1 for a
 * cancel and 1 for a failure.
 */
package com.lanmerix.android.ew6w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ecGoogleServiceTest extends GameTest {

	@Test
	public void paidPurchaseFailsAtSignatureCheck() throws Exception {
		start(true);
		// Paying makes the screen return a signed purchase, but one signed with the fake's key
		// rather than the game's. Verification therefore fails, the engine gets 1 and no inventory
		// report follows.
		billing.payForPurchase();

		service.GooglePurchaseTask(2, "order-1");
		billing.finishPurchaseScreen(activity);

		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("1 order-1")));
		assertTrue(ShadowEcNativeLib.inventoryReports.isEmpty());
	}

	@Test
	public void ownedSkuReportsCancelAndQueriesAgain() throws Exception {
		start(true);
		billing.own("ew6w_general_3", "order-0");

		// getBuyIntent refuses an owned SKU with 7, so no screen opens. The engine gets -1, and a
		// purchase query follows.
		service.GooglePurchaseTask(3, "order-1");

		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("-1 order-1")));
		waitFor(() -> billing.purchaseQueries == 1);
		// The owned item is not signed with the game's key, so the query fails.
		waitFor(() -> lastAlert().startsWith("Failed to query inventory"));
		assertTrue(ShadowEcNativeLib.inventoryReports.isEmpty());
	}

	@Test
	public void billingUnavailableReportsCancelAtOnce() throws Exception {
		// No billing service can be bound.
		start(false);
		service.GooglePurchaseTask(1, "order-1");
		assertEquals("Google Play Billing Unavailable!", lastAlert());
		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("-1 order-1")));

		// The service does not support in-app billing.
		reset();
		// isBillingSupported now answers 3, so setup succeeds in binding but reports billing
		// unavailable.
		billing.setBillingSupported(3);
		start(true);
		service.GooglePurchaseTask(1, "order-2");
		assertEquals("Google Play Billing Unavailable!", lastAlert());
		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("-1 order-2")));
		assertNull(billing.screenSku);
	}

	@Test
	public void queryWithNothingOwnedReportsNothingAndClosesDialog() throws Exception {
		start(true);

		service.queryInventory();
		waitFor(() -> billing.purchaseQueries == 1);
		// The dialog is taken once the query has run. It must close even with nothing owned, and
		// the engine hears of no item.
		Dialog dialog = ShadowDialog.getLatestDialog();

		waitFor(() -> !dialog.isShowing());
		assertTrue(ShadowEcNativeLib.inventoryReports.isEmpty());
	}

	@Test
	public void productPricesReachEngineById() throws Exception {
		start(true);

		service.GetProductPrice();

		// The fake refuses a request for more than 20 SKUs, so all 26 prices arriving needs the
		// lookup to ask in batches of at most 20.
		waitFor(() -> ShadowEcNativeLib.prices.size() == 26);
		for (int id = 1; id <= 26; id++) {
			assertEquals("HK$" + id, ShadowEcNativeLib.prices.get(id));
		}
	}

	@Test
	public void closeUnregistersReceiverAndUnbindsService() {
		start(true);
		assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

		// Destroying runs onDestroy, which must unbind one service connection, drop the receiver
		// and clear the helper.
		controller.destroy();

		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertNull(service.getIabHelper());
	}

	@Test
	public void helperRunsOneAsyncOperationAtATime() throws Exception {
		start(true);
		service.GooglePurchaseTask(1, "order-1");

		// The purchase screen is still open.
		service.GooglePurchaseTask(2, "order-2");
		// Both the second purchase and this broadcast's query hit the busy flag. The second
		// purchase fails at once with 1, and the query shows the alert.
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		assertEquals("Error querying inventory. Another async operation in progress.", lastAlert());
		// Closing the first screen unpaid reports a cancel and releases the busy flag.
		billing.finishPurchaseScreen(activity);
		waitFor(() -> ShadowEcNativeLib.purchaseResults.size() == 2);
		assertEquals("1 order-2", ShadowEcNativeLib.purchaseResults.get(0));
		assertTrue(ShadowEcNativeLib.purchaseResults.get(1).startsWith("-1 "));

		service.GooglePurchaseTask(3, "order-3");
		// A third purchase opening its screen shows that the flag was released.
		assertEquals("ew6w_general_3", billing.screenSku);
	}

	@Test
	public void screenAnswerOfUserCancelIsCancelOthersFail() throws Exception {
		start(true);

		service.GooglePurchaseTask(1, "order-1");
		// 10001 is the request code the game's purchase flow is expected to use. A RESULT_OK
		// answer with RESPONSE_CODE 1 must become a cancel (-1), and one with 6 a failure (1).
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		service.GooglePurchaseTask(1, "order-2");
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));

		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("-1 order-1", "1 order-2")));
	}
}
