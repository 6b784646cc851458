/*
 * Supplies the rows of a price table to an Android list: getCount reports one header row plus one
 * row per MainActivity.roomSort key, and getView builds or reuses a row view and fills it. getView
 * walks the roomSort key set to the key for its position, parses that key as a row index into
 * myData, and parses each MainActivity.price_Sort key as a column index. The size of price_Sort
 * picks one of four layouts with one to four price columns. A viewInfo holder stored as the view's
 * tag keeps the looked-up TextViews so recycled rows skip findViewById.
 */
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
 * Same row logic as the horizontal adapter, but with the show_shu layouts and text scaled by
 * MainActivity.shu_size. Row 0 is the myData[0] header, and row p shows the p-th roomSort key. The
 * number of price_Sort keys (1 to 4) sets the column count.
 */
public class ShowAdapter_Vertical extends BaseAdapter {
	Context context;
	String[][] myData;

	int yu, count;

	LayoutInflater inflate;

	boolean isLast;
	/**
	 * Counts passes through the two- and three-column fill loops; set to 1 here and in the
	 * constructor, and never reset afterwards.
	 */
	int lm = 1;

	public ShowAdapter_Vertical(Context context, String[][] myData, int yu,
			int count, boolean isLast) {
		this.context = context;
		this.myData = myData;
		this.count = count;
		this.yu = yu;
		this.isLast = isLast;
		lm = 1;
		// The inflater is built once from the given context and reused for every row inflated in
		// getView.
		inflate = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {

		// With an empty roomSort this is 1, so the list still asks for row 0, which then stays
		// blank because getView writes the header only when roomSort has a key.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Walked up to this position's key on each call: row p shows the p-th roomSort key, however
		// often and in whatever order the list asks for its rows.
		Iterator<String> it = MainActivity.roomSort.keySet().iterator();
		// Positions 0 and 1 skip nothing; position 3 runs i = 1 and 2, skipping two keys, so the
		// it.next() below returns the third key. The walk restarts at the first key on every call,
		// so each call costs time in proportion to its position.
		for (int i = 1; i < position; i++)
			it.next();
		// Only sizes 1 to 4 are handled; for any other size no branch runs and null is returned.
		if (MainActivity.price_Sort.size() == 1) {
			// A view is inflated only when none is offered or it has no holder tag; otherwise its
			// stored TextViews are reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflate.inflate(R.layout.show_shu_list0, null);
				viewInfo info = new viewInfo();
				info.text1 = (TextView) convertView
						.findViewById(R.id.house_sort);
				info.text2 = (TextView) convertView.findViewById(R.id.price1);

				info.text1.setTextColor(Color.BLACK);
				info.text2.setTextColor(Color.BLACK);

				// Sizes are set in raw pixels, scaled from 21 by MainActivity.shu_size; a shu_size
				// of 2 gives 42 px.
				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				convertView.setTag(info);
			}
			// After this line info always holds the TextViews, whether just inflated or recycled.
			viewInfo info = (viewInfo) convertView.getTag();
			// The header is written only when roomSort has a key.
			if (it.hasNext()) {
				// The header uses columns 0 to n of myData[0] directly, ignoring the price_Sort
				// keys: getPrice_Type puts the member names there in key order.
				if (position == 0) {
					info.text1.setText(myData[0][0]);
					info.text2.setText(myData[0][1]);
				} else {
					// The roomSort key is the myData row index, so it must be a decimal integer
					// string within myData's bounds; otherwise parseInt or the array access
					// throws.
					int row = Integer.parseInt(it.next());
					Iterator<String> iter = MainActivity.price_Sort.keySet()
							.iterator();
					// The single price_Sort key picks the column: key "4" shows myData[row][4]
					// beside myData[row][0].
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
				convertView = inflate.inflate(R.layout.show_shu_list1, null);
				viewInfo info = new viewInfo();
				info.text1 = (TextView) convertView
						.findViewById(R.id.house_sort);
				info.text2 = (TextView) convertView.findViewById(R.id.price1);
				info.text3 = (TextView) convertView.findViewById(R.id.price2);

				info.text1.setTextColor(Color.BLACK);
				info.text2.setTextColor(Color.BLACK);
				info.text3.setTextColor(Color.BLACK);

				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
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
					// Two keys are consumed per pass, matching the two price columns, so the body
					// runs once. Keys "2","1" show myData[row][2] then myData[row][1], in iteration
					// order.
					while (iter.hasNext()) {
						// Prints the pass counter before each pass of the two-column loop.
						System.out.println(lm + "   拘束");
						info.text1.setText(myData[row][0]);
						info.text2.setText(myData[row][Integer.parseInt(iter
								.next())]);
						info.text3.setText(myData[row][Integer.parseInt(iter
								.next())]);
						// lm grows by one per filled row here and in the three-column case, so it
						// counts rows drawn since construction.
						lm++;
					}
				}
			}
			view = convertView;

		} else if (MainActivity.price_Sort.size() == 3) {
			if (convertView == null || convertView.getTag() == null) {
				// Three price columns use show_shu_list2 and a fourth TextView, price3.
				convertView = inflate.inflate(R.layout.show_shu_list2, null);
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

				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text4.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				convertView.setTag(info);
			}
			viewInfo info = (viewInfo) convertView.getTag();
			if (it.hasNext()) {
				if (position == 0) {
					// As in the smaller layouts, the header reads columns 0 to 3 of myData[0]
					// regardless of which price_Sort keys are present.
					info.text1.setText(myData[0][0]);
					info.text2.setText(myData[0][1]);
					info.text3.setText(myData[0][2]);
					info.text4.setText(myData[0][3]);

				} else {
					int row = Integer.parseInt(it.next());
					Iterator<String> iter = MainActivity.price_Sort.keySet()
							.iterator();
					// Three keys are taken per pass, so with three keys the body runs once: keys
					// "1","2","3" show myData[row][1], [2] and [3].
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
				// Four price columns use show_shu_list3 and a fifth TextView, price4.
				convertView = inflate.inflate(R.layout.show_shu_list3, null);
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

				info.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text4.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
				info.text5.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.shu_size * 21.0F);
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
					// All four keys are taken in one pass, filling text2 to text5 in the key set's
					// iteration order.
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
	 * Holds one row's TextViews: text1 is the room column, always from column 0, and text2 to
	 * text5 are price columns in order. Fields beyond the current layout's column count stay null.
	 */
	class viewInfo {
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		TextView text5;

	}

}
