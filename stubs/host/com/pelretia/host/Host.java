// The host's part, as a device does it, for Robolectric, qnlauncher's Android host here; shared
// by the launch example and the tests. A device grants the declared normal permissions (INTERNET)
// and has an ANDROID_ID; Robolectric has neither until this sets them.
package com.pelretia.host;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.pelretia.qnlauncher.qnlauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public final class Host
{
	public static final String ANDROID_ID = "5f3c9a2e7b1d4c08";

	private Host()
	{
	}

	/** Prepares the device and launches qnlauncher through create, start and resume. */
	public static ActivityController<qnlauncher> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		return Robolectric.buildActivity(qnlauncher.class).create().start().resume();
	}
}
