// The host's part, as a device does it, for Robolectric, qnlauncher's Android host here; shared
// by the launch example and the tests. A device grants the declared normal permissions (INTERNET),
// has an ANDROID_ID, has Google Play (com.android.vending) installed and answers its services;
// Robolectric has none of these until this sets them.
package com.pelretia.host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import com.pelretia.qnlauncher.qnlauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host
{
	/**
	 * Fixed for every run; on a device it varies by device, user and signing key.
	 */
	public static final String ANDROID_ID = "5f3c9a2e7b1d4c08";

	private Host()
	{
	}

	/** Prepares the device and launches qnlauncher through create, start and resume. */
	public static ActivityController<qnlauncher> launch()
	{
		return launch(null);
	}

	/** As launch(), with billing, when not null, answering as Google Play's billing service. */
	public static ActivityController<qnlauncher> launch(BillingStandIn billing)
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(vending);
		Intent adId = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adId,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdIdStandIn());
		if (billing != null)
		{
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			ResolveInfo service = new ResolveInfo();
			service.serviceInfo = new ServiceInfo();
			service.serviceInfo.packageName = "com.android.vending";
			service.serviceInfo.name = "InAppBillingService";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), billing);
		}
		return Robolectric.buildActivity(qnlauncher.class).create().start().resume();
	}

	/**
	 * Runs the main looper, where bound services connect and callbacks land, until done holds
	 * or ten seconds pass; work on other threads goes on meanwhile.
	 */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}
}
