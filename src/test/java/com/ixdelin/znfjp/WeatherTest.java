/*
 * Checks the tips line and the three forecast slots against weather rows served under getweather.
 * Each test builds rows with serveDays, opens the portrait screen, then polls until the tips text
 * is non-empty before reading any view.
 */
package com.ixdelin.znfjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tips line and the three-day forecast. */
public class WeatherTest extends HotelBoard {
	/**
	 * Indexed by day offset, so serveDays takes only days 0 to 3; a larger last throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] SKY = { "晴", "多云", "小雨", "阴" };

	/** Rows for the days from first to last after today: city, time, sky, weekday, high, low, sky. */
	private void serveDays(int first, int last) throws Exception {
		StringBuilder rows = new StringBuilder();
		// Day 1 gives 成都,8:00,多云,weekday(1),21,11,多云#, high before low.
		for (int day = first; day <= last; day++)
			rows.append("成都,8:00,").append(SKY[day]).append(',').append(weekday(day)).append(',').append(20 + day)
					.append(',').append(10 + day).append(',').append(SKY[day]).append("#\n");
		reply("getweather", rows.toString());
	}

	private static boolean waitForTips() throws Exception {
		return waitFor(5, new Until() {
			boolean done() {
				return MainActivity.tips.getText().length() > 0;
			}
		});
	}

	@Test
	public void tipsAndForecastShowTodayAndTheNextTwoDays() throws Exception {
		serveDays(0, 3);
		open(PORTRAIT);
		assertTrue(waitForTips());
		assertEquals("成都  8:00  晴 " + weekday(0), MainActivity.tips.getText().toString());
		// Each slot expects low then high, the reverse of the row order: day 0's 20 and 10 show as
		// 10°C~20°C.
		assertEquals("晴 10°C~20°C | 多云 11°C~21°C | 小雨 12°C~22°C",
				MainActivity.wea1.getText() + " " + MainActivity.tem1.getText() + " | " + MainActivity.wea2.getText()
						+ " " + MainActivity.tem2.getText() + " | " + MainActivity.wea3.getText() + " "
						+ MainActivity.tem3.getText());
	}

	@Test
	public void noRowForTodayShowsTheWelcome() throws Exception {
		serveDays(1, 3);
		open(PORTRAIT);
		assertTrue(waitForTips());
		// Without a day-0 row the tips line shows a fixed greeting and the first slot stays empty.
		assertEquals("WELCOME     欢迎光临", MainActivity.tips.getText().toString());
		assertEquals("", MainActivity.wea1.getText().toString());
	}
}
