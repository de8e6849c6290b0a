/*
 * Each test gets a game that Host.launch has already started, and drives it through the same
 * methods the game calls, checking the results in Robolectric's shadows.
 */
package com.pelretia.qnlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.pelretia.host.Host;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Permissions, device facts, the browser and quit, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

	/**
	 * JUnit makes a new instance for each test, so every test starts with its own freshly launched
	 * game.
	 */
	private final qnlauncher game = Host.launch().get();

	@Test
	public void permissionChecksFollowThePackageManager()
	{
		assertTrue(game.IsPermissionGranted(Manifest.permission.INTERNET));
		assertFalse(game.IsPermissionGranted(CAMERA));

		assertFalse(game.ShouldShowPermissionRationale(CAMERA));
		// Only after the shadow package manager is told to show a rationale does the game's check
		// turn true, showing that it asks the package manager rather than caching.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		assertTrue(game.ShouldShowPermissionRationale(CAMERA));
	}

	@Test
	public void permissionRequestsEndAsTheHostAnswersThem()
	{
		// Request ids are handed out in order from 0, so this test expects 0, 1 and 2 for its
		// three requests.
		assertEquals(0, game.RequestPermission(new String[] { CAMERA }));
		Intent first = shadowOf(game).getNextStartedActivityForResult().intent;
		// The request stays WAITING until a result for its started intent is delivered.
		assertEquals(qnlauncher.PERMISSIONRESULT_WAITING, game.GetPermissionRequestResult(0));

		// asked while the first is open: the framework answers it with empty arrays
		assertEquals(1, game.RequestPermission(new String[] { AUDIO }));
		assertEquals(qnlauncher.PERMISSIONRESULT_CANCELED, game.GetPermissionRequestResult(1));

		// Granting the only permission asked for turns request 0 into SUCCESS.
		answer(first, new String[] { CAMERA }, PackageManager.PERMISSION_GRANTED);
		assertEquals(qnlauncher.PERMISSIONRESULT_SUCCESS, game.GetPermissionRequestResult(0));

		assertEquals(2, game.RequestPermission(new String[] { CAMERA, AUDIO }));
		answer(shadowOf(game).getNextStartedActivityForResult().intent, new String[] { CAMERA, AUDIO },
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		// Granting one permission and denying the other makes the whole request FAILURE.
		assertEquals(qnlauncher.PERMISSIONRESULT_FAILURE, game.GetPermissionRequestResult(2));

		// An id that was never handed out reads as WAITING, not as an error.
		assertEquals(qnlauncher.PERMISSIONRESULT_WAITING, game.GetPermissionRequestResult(7));
	}

	/** The permission screen's result, as the device delivers it for the started request. */
	private void answer(Intent request, String[] permissions, int... grants)
	{
		// Delivers the result to the game for that started intent, with the names and grants in
		// the extras that the permission screen uses.
		shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
	}

	@Test
	public void deviceFactsFollowTheLocaleAndTheDevice()
	{
		Locale before = Locale.getDefault();
		try {
			// Country and currency come from the default locale, so Japan gives "JP" and "JPY".
			Locale.setDefault(Locale.JAPAN);
			assertEquals("JP", game.getCountryCode());
			assertEquals("JPY", game.getCurrencyCode());
		} finally {
			// The previous locale is restored even when an assertion fails, so later tests don't
			// run under Japan.
			Locale.setDefault(before);
		}
		assertEquals(Host.ANDROID_ID, game.getDeviceID());
	}

	@Test
	public void externalBrowserStartsAViewIntent()
	{
		// true asks for the external browser, which shows up as a started ACTION_VIEW intent
		// carrying the URL.
		assertTrue(game.openBrowser("https://example.com/news", true));

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/news"), started.getData());
	}

	@Test
	public void internalBrowserLiesOverTheGameUntilClosed()
	{
		assertTrue(game.openBrowser("https://example.com/help", false));

		// 256 is the id of the web view laid over the game and 257 its close control; after the
		// click, no view with id 256 is left.
		WebView page = game.findViewById(256);
		assertEquals("https://example.com/help", shadowOf(page).getLastLoadedUrl());
		game.findViewById(257).performClick();
		assertNull(game.findViewById(256));
	}

	@Test
	public void forceQuitFinishesTheActivity()
	{
		game.ForceQuit();
		assertTrue(game.isFinishing());
	}
}
