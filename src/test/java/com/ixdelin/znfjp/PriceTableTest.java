package com.ixdelin.znfjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The price table, its refresh and the price data version. */
public class PriceTableTest extends HotelBoard {

	private void serve(String prices) throws Exception {
		reply("getmembertype", "1--门市价#2--会员价");
		reply("getroomtype", "1--标准间#2--大床房#3--套房");
		reply("getprice", prices);
	}

	static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < MainActivity.show_list.getChildCount(); i++)
			rows.add(Start.rowText(MainActivity.show_list.getChildAt(i)));
		return rows;
	}

	private static boolean waitForRows(final List<String> expected) throws Exception {
		return waitFor(25, new Until() {
			boolean done() {
				return rows().equals(expected);
			}
		});
	}

	@Test
	public void tableShowsHeaderAndRoomsInBothOrientations() throws Exception {
		serve("1--1--288#1--2--258#2--1--328#2--2--298#3--1--588#3--2--528");
		List<String> table = Arrays.asList("房型 | 门市价 | 会员价", "标准间 | 288 | 258", "大床房 | 328 | 298", "套房 | 588 | 528");
		MainActivity main = open(PORTRAIT);
		assertTrue(rows().toString(), waitForRows(table));
		assertTrue(MainActivity.show_list.getAdapter() instanceof ShowAdapter_Vertical);
		assertEquals(View.VISIBLE, main.findViewById(R.id.linear3).getVisibility());
		assertEquals(table.get(2), Start.rowText(MainActivity.show_list.getAdapter().getView(2, null, MainActivity.show_list)));
		open(LANDSCAPE);
		assertTrue(rows().toString(), waitForRows(table));
		assertTrue(MainActivity.show_list.getAdapter() instanceof ShowAdapter_Horizontal);
		assertEquals(table.get(2), Start.rowText(MainActivity.show_list.getAdapter().getView(2, null, MainActivity.show_list)));
	}

	@Test
	public void headerNamesTheMemberTypeOfEachPriceColumn() throws Exception {
		serve("1--1--288#1--2--258#2--1--328#2--2--298#3--1--588#3--2--528");
		reply("getmembertype", "2--会员价#1--门市价");
		open(PORTRAIT);
		assertTrue(rows().toString(), waitForRows(Arrays.asList("房型 | 门市价 | 会员价", "标准间 | 288 | 258", "大床房 | 328 | 298", "套房 | 588 | 528")));
	}

	@Test
	public void emptyPriceReplyShowsNoTable() throws Exception {
		serve("");
		MainActivity main = open(PORTRAIT);
		runFor(3);
		assertNull(MainActivity.show_list.getAdapter());
		assertEquals(View.GONE, main.findViewById(R.id.linear3).getVisibility());
	}

	@Test
	public void newDataVersionIsStoredAndRedrawsThePrices() throws Exception {
		serve("1--1--288#1--2--258#2--1--328#2--2--298#3--1--588#3--2--528");
		reply("getver", "7--100--1--1--1--1");
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		assertTrue(waitForRows(Arrays.asList("房型 | 门市价 | 会员价", "标准间 | 288 | 258", "大床房 | 328 | 298", "套房 | 588 | 528")));
		assertEquals("7", version("price"));

		serve("1--1--200#1--2--180#2--1--300#2--2--280#3--1--500#3--2--480");
		reply("getver", "8--100--1--1--1--1");
		assertTrue(rows().toString(), waitForRows(Arrays.asList("房型 | 门市价 | 会员价", "标准间 | 200 | 180", "大床房 | 300 | 280", "套房 | 500 | 480")));
		assertEquals("8", version("price"));
		assertEquals(3, ((ShowAdapter_Vertical) MainActivity.show_list.getAdapter()).count);
	}
}
