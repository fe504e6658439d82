package com.evdevel.ahg.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.view.View;
import android.widget.ListView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Test
	public void pricesSplitIntoTwoDecimalsAndMoneyIsExact() {
		assertArrayEquals(new String[] { "12", "50" }, UiUtils.divide(12.5));
		assertArrayEquals(new String[] { "199", "00" }, UiUtils.divide(199));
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
		assertEquals("26:01:05", TimeTools.getCountTimeByLong((26 * 3600 + 65) * 1000L + 999));
	}

	@Test
	public void autoRefreshBeforeTheListenerRunsItOnceAndShowsTheHeader() {
		SmartRefreshLayout layout = new SmartRefreshLayout(RuntimeEnvironment.getApplication());
		layout.addView(new ListView(RuntimeEnvironment.getApplication()));
		WaterDropHeader header = new WaterDropHeader(RuntimeEnvironment.getApplication());
		layout.setRefreshHeader(header);
		final int[] calls = new int[1];
		layout.autoRefresh();
		layout.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh(RefreshLayout refreshLayout) {
				calls[0]++;
			}
		});
		ShadowLooper.idleMainLooper();
		assertEquals(1, calls[0]);
		assertEquals(View.VISIBLE, header.getVisibility());
		layout.finishRefresh();
		assertEquals(View.GONE, header.getVisibility());
	}
}
