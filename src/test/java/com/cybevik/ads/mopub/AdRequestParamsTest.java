/*
 * Checks AdRequestParams.Builder. The ad unit id and the very same Location instance come back
 * unchanged. Keywords come back comma-joined in enum declaration order, because an EnumSet
 * iterates that way whatever order of() was given.
 */
package com.cybevik.ads.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestParamsTest {
	enum Keyword { GAMES, STRATEGY }

	@Test
	public void builderSetsParamsAndJoinsKeywordsInDeclarationOrder() {
		Location location = new Location("gps");

		AdRequestParams params = new AdRequestParams.Builder()
				.adUnitId("unit-1")
				.location(location)
				.keywords(EnumSet.of(Keyword.STRATEGY, Keyword.GAMES))
				.build();

		assertEquals("unit-1", params.getAdUnitId());
		assertSame(location, params.getLocation());
		assertEquals("GAMES,STRATEGY", params.getKeywords());
		// A builder with nothing set gives an empty keyword string, not null.
		assertEquals("", new AdRequestParams.Builder().build().getKeywords());
	}
}
