package com.ixdelin.znfjp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Iterator;

/**
 * Fills a table of rows from myData. Row 0 is a header taken from myData[0], and each later row is
 * the myData row named by the key of MainActivity.roomSort at its position. The size of
 * MainActivity.price_Sort (1 to 4) picks the layout and how many price columns each row shows.
 */
public class ShowAdapter_Horizontal extends BaseAdapter {
	Context context;
	String[][] myData;

	int yu, count;

	LayoutInflater inflate;

	boolean isLast;
	int lm = 1;

	public ShowAdapter_Horizontal(Context context, String[][] myData, int yu,
			int count, boolean isLast) {
		this.context = context;
		this.myData = myData;
		this.count = count;
		this.yu = yu;
		this.isLast = isLast;
		lm = 1;
		inflate = LayoutInflater.from(context);

	}

	/**
	 * One header row plus one row per roomSort key, so three keys give 4 rows.
	 */
	@Override
	public int getCount() {

		return (MainActivity.roomSort.size() + 1);
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	/**
	 * Returns null when price_Sort holds 0 or more than 4 keys, since no branch covers those
	 * sizes.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Walked up to this position's key on each call: row p shows the p-th roomSort key, however
		// often and in whatever order the list asks for its rows.
		Iterator<String> it = MainActivity.roomSort.keySet().iterator();
		for (int i = 1; i < position; i++)
			it.next();
		if (MainActivity.price_Sort.size() == 1) {
			// Reuse checks only that a tag is present, so a recycled row must come from the layout
			// for the current price_Sort size. A viewInfo from a smaller layout has null fields
			// for the extra columns.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflate.inflate(R.layout.show_heng_list0, null);
				viewInfo info = new viewInfo();
				info.text1 = (TextView) convertView
						.findViewById(R.id.house_sort);
				info.text2 = (TextView) convertView.findViewById(R.id.price1);

				info.text1.setTextColor(Color.BLACK);
				info.text2.setTextColor(Color.BLACK);

				// Size is in raw pixels scaled by heng_size: heng_size 1.5 gives 31.5 px.
				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				convertView.setTag(info);
			}
			viewInfo info = (viewInfo) convertView.getTag();
			// Even the header row is written only when roomSort has a key.
			if (it.hasNext()) {
				// The header reads fixed columns 0 to n of myData[0], not the price_Sort keys:
				// getPrice_Type puts the member names there in key order.
				if (position == 0) {
					info.text1.setText(myData[0][0]);
					info.text2.setText(myData[0][1]);
				} else {
					// roomSort keys must be decimal strings, or NumberFormatException is thrown.
					// The value is a row index, so it must be below myData.length.
					int row = Integer.parseInt(it.next());
					Iterator<String> iter = MainActivity.price_Sort.keySet()
							.iterator();
					// Each price_Sort key is a column index into myData[row]. With the single key
					// "2", the row shows myData[row][0] and myData[row][2], and this body runs once.
					while (iter.hasNext()) {
						int column = Integer.parseInt(iter.next());
						info.text1.setText(myData[row][0]);
						info.text2.setText(myData[row][column]);
					}
				}
			}
			view = convertView;
		}

		else if (MainActivity.price_Sort.size() == 2) {
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflate.inflate(R.layout.show_heng_list1, null);
				viewInfo info = new viewInfo();
				info.text1 = (TextView) convertView
						.findViewById(R.id.house_sort);
				info.text2 = (TextView) convertView.findViewById(R.id.price1);
				info.text3 = (TextView) convertView.findViewById(R.id.price2);

				info.text1.setTextColor(Color.BLACK);
				info.text2.setTextColor(Color.BLACK);
				info.text3.setTextColor(Color.BLACK);

				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				info.text3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				convertView.setTag(info);
			}
			viewInfo info = (viewInfo) convertView.getTag();
			if (it.hasNext()) {
				if (position == 0) {
					info.text1.setText(myData[0][0]);
					info.text2.setText(myData[0][1]);
					info.text3.setText(myData[0][2]);
				} else {
					int row = Integer.parseInt(it.next());
					Iterator<String> iter = MainActivity.price_Sort.keySet()
							.iterator();
					// Each pass takes two keys, one per price column, so with two keys the body
					// runs exactly once. Keys "1","3" show myData[row][1] and myData[row][3], in the
					// key set's iteration order.
					while (iter.hasNext()) {
						System.out.println(lm + "   拘束");
						info.text1.setText(myData[row][0]);
						info.text2.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text3.setText(myData[row][Integer.parseInt(iter
								.next())]);
						lm++;
					}
				}
			}
			view = convertView;

		} else if (MainActivity.price_Sort.size() == 3) {
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflate.inflate(R.layout.show_heng_list2, null);
				viewInfo info = new viewInfo();
				info.text1 = (TextView) convertView
						.findViewById(R.id.house_sort);
				info.text2 = (TextView) convertView.findViewById(R.id.price1);
				info.text3 = (TextView) convertView.findViewById(R.id.price2);
				info.text4 = (TextView) convertView.findViewById(R.id.price3);

				info.text1.setTextColor(Color.BLACK);
				info.text2.setTextColor(Color.BLACK);
				info.text3.setTextColor(Color.BLACK);
				info.text4.setTextColor(Color.BLACK);

				// This layout scales by 35 rather than 21: heng_size 2 gives 70 px.
				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.heng_size * 35);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.heng_size * 35);
				info.text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.heng_size * 35);
				info.text4.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.heng_size * 35);
				convertView.setTag(info);
			}
			viewInfo info = (viewInfo) convertView.getTag();
			if (it.hasNext()) {
				if (position == 0) {
					info.text1.setText(myData[0][0]);
					info.text2.setText(myData[0][1]);
					info.text3.setText(myData[0][2]);
					info.text4.setText(myData[0][3]);

				} else {
					int row = Integer.parseInt(it.next());
					Iterator<String> iter = MainActivity.price_Sort.keySet()
							.iterator();
					// Three keys are taken per pass, so a single pass fills all three price
					// columns.
					while (iter.hasNext()) {
						info.text1.setText(myData[row][0]);
						info.text2.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text3.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text4.setText(myData[row][Integer.parseInt(iter
								.next())]);
						lm++;
					}
				}
			}
			view = convertView;

		} else if (MainActivity.price_Sort.size() == 4) {
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflate.inflate(R.layout.show_heng_list3, null);
				viewInfo info = new viewInfo();
				info.text1 = (TextView) convertView
						.findViewById(R.id.house_sort);
				info.text2 = (TextView) convertView.findViewById(R.id.price1);
				info.text3 = (TextView) convertView.findViewById(R.id.price2);
				info.text4 = (TextView) convertView.findViewById(R.id.price3);
				info.text5 = (TextView) convertView.findViewById(R.id.price4);
				
				info.text1.setTextColor(Color.BLACK);
				info.text2.setTextColor(Color.BLACK);
				info.text3.setTextColor(Color.BLACK);
				info.text4.setTextColor(Color.BLACK);
				info.text5.setTextColor(Color.BLACK);

				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				info.text3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MainActivity.heng_size * 21.0F);
				info.text4.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.heng_size * 21.0F);
				info.text5.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.heng_size * 21.0F);
				
				convertView.setTag(info);
			}
			viewInfo info = (viewInfo) convertView.getTag();
			if (it.hasNext()) {
				if (position == 0) {
					info.text1.setText(myData[0][0]);
					info.text2.setText(myData[0][1]);
					info.text3.setText(myData[0][2]);
					info.text4.setText(myData[0][3]);
					info.text5.setText(myData[0][4]);

				} else {
					int row = Integer.parseInt(it.next());
					Iterator<String> iter = MainActivity.price_Sort.keySet()
							.iterator();
					// Four keys are taken per pass, so a single pass fills all four price columns
					// from myData[row].
					while (iter.hasNext()) {
						info.text1.setText(myData[row][0]);
						info.text2.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text3.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text4.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text5.setText(myData[row][Integer.parseInt(iter
								.next())]);
					}
				}
			}
			view = convertView;

		}
		return view;
	}

	/**
	 * Holder kept in the row's tag, so findViewById runs only when a row is inflated. text1 is
	 * house_sort, and text2 to text5 are price1 to price4. Fields beyond the layout's column count
	 * stay null.
	 */
	class viewInfo {
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		TextView text5;
		
	}

}
