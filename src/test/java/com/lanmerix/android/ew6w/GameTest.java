/*
 * Base class for the game's Robolectric tests. Before each test it clears static state, builds a
 * fresh FakeBillingService and stocks its catalog from ecGoogleService's own SKU list. start()
 * then launches EW6Activity through its lifecycle. waitFor and lastAlert let tests wait on work
 * done off the main thread.
 */
package com.lanmerix.android.ew6w;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.FakeBillingService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game as Android does, with the engine and billing service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	FakeBillingService billing;
	ActivityController<EW6Activity> controller;
	EW6Activity activity;
	ecGoogleService service;

	@Before
	public void reset() throws Exception {
		// The flags are static and outlive one test in the same sandbox, as a process would not.
		for (String flag : new String[] {"mIabServiceUnavailable", "mIabServiceSuccess"}) {
			Field field = ecGoogleService.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		ShadowEcNativeLib.reset();
		billing = new FakeBillingService();
		Field skuItems = ecGoogleService.class.getDeclaredField("skuItems");
		skuItems.setAccessible(true);
		// skuItems is a private static array read by reflection. The SKU at index i gets the price
		// HK$(i+1), so a price names the item's 1-based number: the first item gets HK$1.
		String[] skus = (String[]) skuItems.get(null);
		for (int i = 0; i < skus.length; i++) {
			billing.addSku(skus[i], "HK$" + (i + 1), "item " + (i + 1));
		}
	}

	void start(boolean billingServiceInstalled) {
		// Without install the bind intent resolves to nothing, so billing setup reports
		// unavailable.
		if (billingServiceInstalled) billing.install();
		// setup() drives create, start and resume, so billing setup has begun when this returns.
		controller = Robolectric.buildActivity(EW6Activity.class).setup();
		activity = controller.get();
		service = activity.mGoogleService;
	}

	/** Runs the main looper until the condition holds; the GL thread and the helper's threads run meanwhile. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 500 rounds, each idling the looper and sleeping 10 ms, which is about
		// five seconds; the final assertTrue then fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	static String lastAlert() {
		// Idled first so that dialogs posted to the main looper are shown before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
