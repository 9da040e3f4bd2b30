package com.evdario.module;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import me.misavex.library.newconceptuu.R;

/**
 * List adapter that shows one text and one checkbox per row, with check states kept by position.
 */
public class ChecklistAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<String> items;
	/**
	 * Static: getCheckedStates returns the map of the most recently built adapter. Each adapter
	 * shows its own map (states), so an older list keeps reading the map sized for it.
	 */
	private static HashMap<Integer, Boolean> checkedStates;
	private HashMap<Integer, Boolean> states;
	private Context context;

	/**
	 * 构造函数
	 * 
	 * @param items
	 *            List集合对象
	 */
	public ChecklistAdapter(ArrayList<String> items, Context context) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		checkedStates = states = new HashMap<Integer, Boolean>();
		initCheckedStates();
	}

	/**
	 * 初始化所有项的状态
	 */
	private void initCheckedStates() {
		// Keys are positions 0..size-1, all unchecked. The map is sized only here, so getView
		// needs the list to keep its length.
		for (int i = 0; i < items.size(); i++) {
			states.put(i, false); // 默认初始化为false
		}
	}

	/*
	 * 获得List集合的长度
	 * 
	 * @return 返回总项数
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * 获取数据项
	 * 
	 * @param i
	 *            项的位置
	 * @return 数据项
	 */
	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	/**
	 * 获取项的ID
	 * 
	 * @param i
	 *            项的位置
	 * @return 项的位置
	 */
	@Override
	public long getItemId(int i) {
		// The ID is the position.
		return i;
	}

	/**
	 * 获取View控件
	 * 
	 * @param position
	 *            项的位置
	 * @param convertView
	 *            控件对象
	 * @param parent
	 *            控件所在组
	 * @return 控件对象
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A view is inflated only when none is recycled. Its children are cached in the tag to
		// avoid repeated findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.checklistview_item, null);

			holder.textView = (TextView) convertView.findViewById(R.id.item_tv);
			holder.textView.setBackgroundColor(Color.WHITE);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setBackgroundColor(Color.WHITE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both values are set on every call, because recycled views still hold the previous row's
		// text and state.
		holder.textView.setText(items.get(position));
		holder.checkBox.setChecked(states.get(position));
		return convertView;
	}

	public static HashMap<Integer, Boolean> getCheckedStates() {
		return checkedStates;
	}
}
