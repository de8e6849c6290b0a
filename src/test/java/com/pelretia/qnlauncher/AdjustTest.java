/*
 * Launches the game through Host and checks that the advertising ID starts empty and, after
 * initializeAdjust succeeds, is filled with AdIdStandIn.AD_ID through both getters.
 */
package com.pelretia.qnlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelretia.host.AdIdStandIn;
import com.pelretia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest
{
	@Test
	public void adjustDeliversTheAdvertisingId() throws Exception
	{
		qnlauncher game = Host.launch().get();
		assertEquals("", game.getGoogleAdvertisingId());

		assertTrue(game.initializeAdjust("2fm9gkqubvpc", true));
		// The ID arrives later, so the test idles until it is no longer empty; a false result
		// means the wait ended without it.
		assertTrue(Host.idleUntil(() -> !game.getGoogleAdvertisingId().isEmpty()));

		assertEquals(AdIdStandIn.AD_ID, game.getGoogleAdvertisingId());
		assertEquals(AdIdStandIn.AD_ID, game.getAdvertisingID());
	}
}
