/*
 * Tests Dao directly on Robolectric's application context. Progress records are saved, updated and
 * deleted per course id, and course ids and finish flags are listed and cleared. The "lacks"
 * checks are true when nothing is stored for an id.
 */
package com.velrilia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velrilia.entity.DownloadInfo;

/** The downloads table: progress kept per course, and the flags the download screens branch on. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	@Test
	public void progressIsKeptPerCourseUntilDeleted() {
		Dao dao = new Dao(RuntimeEnvironment.getApplication());
		assertTrue(dao.lacksInfors("c1"));
		DownloadInfo info = new DownloadInfo(0, 0, 999, 0, "http://localhost/media/c1.mp4", "c1", "start", "晨间燃脂", "/img/c1.png", "1");
		dao.saveInfos(Arrays.asList(info));
		// Progress 500 and status "paus" replace the saved values, and the record stays a single
		// one.
		dao.updataInfos(500, "c1");
		dao.updataStatus("paus", "c1");

		assertFalse(dao.lacksInfors("c1"));
		// A second Dao instance reads what the first one wrote, so the records persist beyond a
		// single object.
		List<DownloadInfo> kept = new Dao(RuntimeEnvironment.getApplication()).getInfos("c1");
		assertEquals(1, kept.size());
		assertEquals(500, kept.get(0).getCompeleteSize());
		assertEquals("paus", kept.get(0).getStatus());
		assertTrue(dao.getInfos("c2").isEmpty());

		dao.delete("c1");
		assertTrue(dao.lacksInfors("c1"));
	}

	@Test
	public void theListAndFinishedFlagsAreTrueWhileTheCourseIsAbsent() {
		Dao dao = new Dao(RuntimeEnvironment.getApplication());
		dao.saveID("c2");
		dao.saveID("c1");
		// Saving c2 again keeps a single entry in first-saved order: c2, then c1.
		dao.saveID("c2");
		assertEquals(Arrays.asList("c2", "c1"), dao.getIds());
		assertFalse(dao.lacksId("c1"));
		assertTrue(dao.lacksFinish("c1"));

		dao.saveFinish("c1");
		assertFalse(dao.lacksFinish("c1"));
		// Both deletions run; afterwards the finish and id checks report c1 as absent again.
		dao.deleteIds("c1");
		dao.deleteId("c1");
		assertTrue(dao.lacksFinish("c1"));
		assertTrue(dao.lacksId("c1"));
	}
}
