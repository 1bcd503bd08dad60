/*
 * Checks that event, exception and timing hits sent through TrackerUtils reach the app tracker in
 * call order, each carrying the configured tracking id and this installation's client id.
 */
package com.quameto.android.contactspoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quameto.android.icm.exception.MatNetworkException;
import com.quameto.android.icm.utils.Installation;
import com.quameto.android.icm.utils.TrackerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Test
	public void eventsExceptionsAndTimingsGoThroughTheAppTracker() {
		Application app = TestHost.app();
		TrackerUtils.sendEvent(app, "icm_service", "added", "contacts", 2);
		TrackerUtils.sendException(app, new MatNetworkException("Added less contacts than found"));
		TrackerUtils.sendTiming(app, "icm_service", 42L, "parser", null);

		// Tracker.send logs each hit under GAv4 as a sorted key=value map, so a parameter such as
		// &ea=added shows up as a plain substring.
		List<String> hits = ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg).collect(Collectors.toList());
		// Exactly three hits are allowed, so hits 0, 1 and 2 match the three sends above in order.
		assertEquals(3, hits.size());
		for (String hit : hits)
			assertTrue(hit, hit.contains("&tid=UA-00000000-1") && hit.contains("&cid=" + Installation.id(app)));
		assertTrue(hits.get(0), hits.get(0).contains("&ea=added") && hits.get(0).contains("&ev=2"));
		assertTrue(hits.get(1), hits.get(1).contains("&t=exception") && hits.get(1).contains("Added less contacts than found"));
		assertTrue(hits.get(2), hits.get(2).contains("&t=timing") && hits.get(2).contains("&utt=42"));
	}
}
