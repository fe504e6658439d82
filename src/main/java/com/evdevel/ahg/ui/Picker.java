package com.evdevel.ahg.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evdevel.ahg.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list screen the checkout pickers share (store_sel): title bar, an optional action at the
 * bottom, rows of tick, title, sub line and right text (store_sel_item), and an empty line.
 */
public abstract class Picker extends Activity {
	protected ListView list;

	/** Lays the screen out; the action shows when onAction is given. */
	protected void open(String title, String action, View.OnClickListener onAction) {
		setContentView(R.layout.store_sel);
		((TextView) findViewById(R.id.message_title_name)).setText(title);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		if (onAction != null) {
			TextView button = (TextView) findViewById(R.id.picker_action);
			button.setText(action);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(onAction);
		}
		list = (ListView) findViewById(R.id.picker_list);
	}

	protected static Map<String, Object> row(boolean selected, String title, String sub, String right) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("sel", selected ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
		row.put("title", title);
		row.put("sub", sub);
		row.put("right", right);
		return row;
	}

	/** Shows the rows; with none, the empty line tells emptyText (when one is given). */
	protected void show(List<Map<String, Object>> rows, String emptyText) {
		if (emptyText != null) {
			TextView empty = (TextView) findViewById(R.id.picker_empty);
			empty.setText(emptyText);
			empty.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.store_sel_item, new String[] {"sel", "title", "sub", "right"},
				new int[] {R.id.picker_sel, R.id.picker_title, R.id.picker_sub, R.id.picker_right}));
	}
}
