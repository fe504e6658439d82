/*
 * Checks the price and time helpers: UiUtils.divide splits a price into an integer part and a
 * two-digit decimal part, addDouble and subDouble give exact decimal sums, and TwoZero pads to two
 * decimals.
 */
package com.evdevel.ahg.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Test
	public void pricesSplitIntoTwoDecimalsAndMoneyIsExact() {
		assertArrayEquals(new String[] { "12", "50" }, UiUtils.divide(12.5));
		assertArrayEquals(new String[] { "199", "00" }, UiUtils.divide(199));
		// 0.1 + 0.2 is slightly above 0.3 as a double, yet it still splits to "30".
		assertArrayEquals(new String[] { "0", "30" }, UiUtils.divide(0.1 + 0.2));
		assertEquals(0.3, UiUtils.addDouble(0.1, 0.2), 0);
		assertEquals(250.1, UiUtils.subDouble(300.3, 50.2), 0);
		assertEquals("250.50", new TwoZero(250.5).SaveTwoZero());
	}

	@Test
	public void datesAndCountdowns() throws ParseException {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 1, 13, 5, 9);
		assertEquals(c.getTimeInMillis(), UiUtils.dateToStamp("2024-03-01 13:05:09"));
		try {
			UiUtils.dateToStamp("");
			fail("an empty date must not parse");
		} catch (ParseException expected) {
		}
		// 26 h 1 min 5 s plus 999 ms gives "26:01:05": hours do not wrap at 24 and milliseconds
		// are dropped.
		assertEquals("26:01:05", TimeTools.getCountTimeByLong((26 * 3600 + 65) * 1000L + 999));
	}
}
