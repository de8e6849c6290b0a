package com.pelretia.qnlauncher;

import com.pelretia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts qnlauncher in Robolectric as Android starts it, and prints what the engine stand-in
 * reported: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	@Test
	public void launch()
	{
		qnlauncher game = Host.launch().get();
		System.out.println("qnlauncher started: " + game.getLocalClassName());
		// Prints the log lines under the tag "qngame"; nothing is asserted.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("qngame"))
		{
			System.out.println("engine stand-in: " + item.msg);
		}
	}
}
