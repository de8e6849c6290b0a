/*
 * Launches qnlauncher through Host, then checks that the activity's content holds exactly one
 * child view group and that exactly one "qngame" log reports reading all of data.jpg.
 */
package com.pelretia.qnlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.view.ViewGroup;

import com.pelretia.host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startSetsTheSdlLayoutAndHandsDataJpgToTheEngine() throws Exception
	{
		qnlauncher game = Host.launch().get();

		ViewGroup content = game.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof ViewGroup);

		long length;
		// The expected byte count comes from the packaged asset's own length, not a fixed number.
		try (AssetFileDescriptor asset = game.getAssets().openFd("data.jpg")) {
			length = asset.getLength();
		}
		List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("qngame");
		assertEquals(1, reports.size());
		// The logged message doubles as the failure text, so a mismatch shows what was read.
		assertTrue(reports.get(0).msg, reports.get(0).msg.startsWith(
				"initStorageMetrics: read " + length + " of " + length + " bytes"));
	}
}
