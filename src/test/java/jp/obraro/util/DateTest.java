/*
 * Checks Date's text and day difference with the default zone set to New York. The previous
 * default is restored after each test, so other tests keep their zone.
 */
package jp.obraro.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The day-only date in a zone west of UTC with daylight saving.
 */
public class DateTest {
	private TimeZone zone;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void toStringPrintsTheSameDay() {
		assertEquals("2024-01-10", new Date(2024, 1, 10).toString());
	}

	@Test
	public void diffCountsTheDayOfTheSpringForward() {
		// Clocks went forward on 2024-03-10, so that day has 23 hours.
		assertEquals(1, new Date(2024, 3, 11).diff(new Date(2024, 3, 10)));
		// diff is the receiver's day minus the argument's, counted in whole days whatever the
		// hours in between.
		assertEquals(-1, new Date(2024, 3, 10).diff(new Date(2024, 3, 11)));
	}
}
