/*
 * Checks that the Extras version getters return the manifest's name and code as strings, and that
 * the free-space figure matches the partition holding a temporary folder.
 */
package com.evritro.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionComesFromTheManifest() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// The version code comes back as the text "3", not as a number.
		assertEquals("1.2.0", Extras.GetAppVersion(activity));
		assertEquals("3", Extras.GetAppVersionCode(activity));
	}

	@Test
	public void freeSpaceIsWholeMegabytesOfThePathsPartition() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		String path = folder.getRoot().getPath();
		// Free space can change while the call runs, so the result only has to fall between
		// whole-megabyte readings taken before and after it. Integer division truncates, so
		// 1,572,864 bytes counts as 1 MB.
		long before = folder.getRoot().getFreeSpace() / (1024 * 1024);
		int mb = Extras.getFreeSpaceAtMB(activity, path);
		long after = folder.getRoot().getFreeSpace() / (1024 * 1024);
		assertTrue(mb >= Math.min(before, after) && mb <= Math.max(before, after));
	}
}
