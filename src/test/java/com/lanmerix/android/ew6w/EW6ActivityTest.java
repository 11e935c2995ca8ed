/*
 * Runs the game activity with the billing service installed and checks the engine-facing paths: a
 * purchase the engine asks for, the Google check turned off, and message 1 posted to the service's
 * handler.
 */
package com.lanmerix.android.ew6w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EW6ActivityTest extends GameTest {

	@Test
	public void startSetsUpBillingForTheEngine() throws Exception {
		start(true);

		// The engine asks for marketid 5; the purchase screen opens for its SKU and is left unpaid.
		EW6Activity.GooglePurchase(5, "order-1");
		assertEquals("ew6w_medals_1", billing.screenSku);
		billing.finishPurchaseScreen(activity);
		// The cancelled screen reaches the engine as -1 with its order. The broadcast below must
		// then trigger exactly one owned-items query.
		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("-1 order-1")));

		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		waitFor(() -> billing.purchaseQueries == 1);
	}

	@Test
	public void purchaseWithGoogleCheckOffReportsCancelAtOnce() throws Exception {
		ShadowEcNativeLib.googleChecked = false;
		start(true);

		service.GooglePurchaseTask(1, "order-2");

		assertEquals("Can not Connect to Google Play Market!", lastAlert());
		assertNull(billing.screenSku);
		// With the check off, start registered no broadcast receiver either.
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		waitFor(() -> ShadowEcNativeLib.purchaseResults.equals(List.of("-1 order-2")));
	}

	@Test
	public void messageOneShowsErrorDialog() {
		start(true);

		// ecGoogleService is a Handler. Message what 1 carrying a String shows that text in an
		// alert titled Error.
		service.sendMessage(Message.obtain(service, 1, "Server busy"));

		assertEquals("Server busy", lastAlert());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
