/*
 * Fills the side menu with the titles in R.array.menu_items, one plain text row each, so a row's
 * position equals its index in that array.
 */
package net.briterix.client.synchost.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import net.briterix.client.synchost.R;

/**
 * 侧边菜单，getItem是菜单项的标题
 */
public class MenuAdapter extends ArrayAdapter<String> {

	public MenuAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(R.array.menu_items));
	}
}
