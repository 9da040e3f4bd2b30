package com.evdario.module;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Row views of a checklist item, kept in the row's tag.
 */
public class ViewHolder {
	public TextView textView;
	public CheckBox checkBox;
}
