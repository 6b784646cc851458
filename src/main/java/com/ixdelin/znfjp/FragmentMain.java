package com.ixdelin.znfjp;

import android.widget.BaseAdapter;

import java.util.List;
import java.util.Timer;

/**
 * 价格表：MainActivity.handler（case 291）把表格行交给它，由它放到 show_list 上。
 */
public class FragmentMain {
	static FragmentMain hotel_type_list = new FragmentMain();
	private List<List<String>> rows;

	// 保存价格表的行（第0列为房型，其后为各会员类型的价格）
	void AddList(List<List<String>> list) {
		rows = list;
	}

	/**
	 * Puts the table on show_list, with a new adapter on each call. Then Show_Timer brings the list
	 * to its top row (case 305).
	 */
	void ShowList() {
		BaseAdapter adapter;
		if (MainActivity.isScreenOriatation)// 竖屏
			adapter = new ShowAdapter_Vertical(MainActivity.context, MainActivity.myData, 0, rows.size(), true);
		else
			adapter = new ShowAdapter_Horizontal(MainActivity.context, MainActivity.myData, 0, rows.size(), true);
		MainActivity.show_list.setAdapter(adapter);
		MainActivity.Sum_Page = adapter.getCount();
		if (MainActivity.Show_Timer != null)
			MainActivity.Show_Timer.cancel();
		MainActivity.Show_Timer = new Timer();
		MainActivity.Show_Timer.schedule(new MainActivity.Show_Data(), 0);
	}
}
