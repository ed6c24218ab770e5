/*
 * Shows each ProgramInfoDomain as a single text row holding its program name.
 */
package net.briterix.client.synchost.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.briterix.client.synchost.domain.ProgramInfoDomain;

/**
 * 方案列表：方案名称
 */
public class ProgramManagerAdapter extends ArrayAdapter<ProgramInfoDomain> {

	public ProgramManagerAdapter(Context context, List<ProgramInfoDomain> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or recycles the row and fills it with the item's toString; the
		// program name is then written over that text.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getProgramName());
		return view;
	}
}
