/*
 * Lists backup files in the platform's two-line row: the file name on top and, below it, the
 * last-modified time of the BackupFileDomain item.
 */
package net.briterix.client.synchost.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.briterix.client.synchost.domain.BackupFileDomain;

/**
 * 备份列表：文件名和备份时间
 */
public class BackupManagerAdapter extends ArrayAdapter<BackupFileDomain> {

	public BackupManagerAdapter(Context context, List<BackupFileDomain> list) {
		super(context, android.R.layout.simple_list_item_2, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list has none to recycle; a recycled row already holds
		// both text views.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BackupFileDomain bfd = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(bfd.getFileName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", bfd.getTime()));
		return convertView;
	}
}
