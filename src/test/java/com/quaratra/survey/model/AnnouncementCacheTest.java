package com.quaratra.survey.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The announcements' last update time, saved to their cache, is read back. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementCacheTest {

	@Test
	public void lastUpdateTimeIsReadBack() {
		// pCacheDir is static and shared between tests, so it is restored in the finally block.
		File cacheDir = AnnouncementModel.pCacheDir;
		// A cache directory of the announcements' own, whatever the question model's is
		AnnouncementModel.pCacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "announcements");
		AnnouncementModel.pCacheDir.mkdirs();
		try {
			// Date.equals compares milliseconds, so the saved time must survive to the
			// millisecond.
			Date time = new Date(1370000000000L);
			AnnouncementModelIo.saveLastUpdateTime(time);
			assertEquals(time, AnnouncementModelIo.readLastUpdateTime());
		} finally {
			AnnouncementModel.pCacheDir = cacheDir;
		}
	}
}
