/*
 * Shows a filterable list of hosts entries, keeping the shown rows in list and a full copy in
 * saveList taken at construction. The filter matches the query against each entry's name, ignoring
 * case. It searches the full copy or, when the new query extends the previous one, only the rows
 * already shown, then refills list in place. Each row shows the entry's comment, or its name when
 * the comment is empty.
 */
package net.briterix.client.synchost.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.domain.HostsDomain;

public class HostsAdapter extends BaseAdapter implements Filterable {
	private LayoutInflater layoutInflater;
	private List<HostsDomain> list;
	/**
	 * The unfiltered copy; an empty query restores list from it. Its elements are the same objects
	 * as in list, only the container differs.
	 */
	public List<HostsDomain> saveList = new ArrayList<HostsDomain>();
	private Filter mFilter;
	private String preQueryString;
	private Context context;


	public HostsAdapter(Context context, List<HostsDomain> list) {
		this.context = context;
		// Kept by reference, so the filter's clear and addAll also change the list the caller
		// passed in.
		this.list =list;
		layoutInflater = LayoutInflater.from(context);
		saveList.addAll(list);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows have no stable ids.
		return 0;
	}

	/**
	 * Empties the backup too, so a later empty query restores nothing.
	 */
	public void clearData() {
		list.clear();
		saveList.clear();
		this.notifyDataSetChanged();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WrapperView wrapperView;
		HostsDomain hd = list.get(position);
		// The tag holds the found TextView so recycled rows skip findViewById; ip_TextView is
		// never set here.
		if (convertView == null) {
			wrapperView = new WrapperView();
			convertView = layoutInflater.inflate(R.layout.hosts_list_item, null);
			wrapperView.name_TextView = (TextView) convertView.findViewById(R.item.host_TextView);
			convertView.setTag(wrapperView);
		} else {
			wrapperView = (WrapperView) convertView.getTag();
		}
		
		// Display and matching differ: an entry named "a.example" with comment "Foo" shows "Foo"
		// but matches the query "example", not "foo".
		if (TextUtils.isEmpty(hd.getComment())){
			wrapperView.name_TextView.setText(hd.getName());
		}else{
			wrapperView.name_TextView.setText(hd.getComment());
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new MyFilter();
		}
		return mFilter;
	}

	static class WrapperView {
		TextView name_TextView;
		TextView ip_TextView;
	}

	private class MyFilter extends Filter {
		// performFiltering runs on the filter's thread and publishResults on the main thread; both
		// hold the filter's lock, so list is never read while it is being refilled.
		@Override
		protected synchronized FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (TextUtils.isEmpty(constraint)) {
				// Hands back saveList itself; publishResults copies its items into list, which
				// stays a separate container.
				results.values = saveList;
				results.count = saveList.size();
			} else {
				String filterStr = constraint.toString().toLowerCase(Locale.US);
				List<HostsDomain> values = new ArrayList<HostsDomain>();
				// a longer query that holds the previous one narrows the current results, otherwise
				// search everything again
				if (preQueryString != null && filterStr.length() > preQueryString.length()
						&& filterStr.contains(preQueryString.toLowerCase(Locale.US))) {
					for (HostsDomain hd : list) {
						if (!TextUtils.isEmpty(hd.getName())
								&& hd.getName().toLowerCase(Locale.US).indexOf(filterStr) >= 0) {
							values.add(hd);
						}
					}
				} else {
					for (HostsDomain hd : saveList) {
						if (!TextUtils.isEmpty(hd.getName())
								&& hd.getName().toLowerCase(Locale.US).indexOf(filterStr) >= 0) {
							values.add(hd);
						}
					}
				}
				
				results.count = values.size();
				results.values = values;
			}
			return results;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint,
				FilterResults results) {
			// Stores the query as typed; performFiltering lowercases it when comparing. list is
			// cleared and refilled rather than replaced, so the reference shared with the caller
			// stays valid.
			preQueryString = constraint.toString();
			list.clear();
			list.addAll((Collection<? extends HostsDomain>) results.values);
			notifyDataSetChanged();
		}
	}

}
