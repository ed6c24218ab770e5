/*
 * Binds a cursor of IP test results to list rows. Each row shows the ip column and, by the flag
 * column, either green text with the timeout in milliseconds or red struck-through text with a
 * retest button. The adapter starts with no cursor, so it shows no rows until one is supplied. A
 * retest tap goes to the listener given at construction, with the row's IP as the button's tag.
 */
package net.briterix.client.synchost.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.domain.IpResultDomain;

public class IpResultAdapter extends CursorAdapter {

	private LayoutInflater mLayoutInflater;
	private View.OnClickListener onClickListener;

	public IpResultAdapter(Context context, View.OnClickListener onClickListener) {
		// No cursor and no auto-requery; CursorAdapter reports a count of 0 while the cursor is
		// null.
		super(context, null, false);
		// The context must be an Activity, or this cast throws ClassCastException.
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		this.onClickListener = onClickListener;
	}

	@Override
	public IpResultDomain getItem(int position) {
		// Moves the adapter's own cursor to the row, then builds a domain object from that row.
		mCursor.moveToPosition(position);
		return IpResultDomain.formatCursor(mCursor);
	}

	@Override
	public Cursor getCursor() {
		return super.getCursor();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return mLayoutInflater.inflate(R.layout.testip_list_item, null);
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void bindView(View convertView, Context context, Cursor cursor) {

		// newView sets no tag, so the holder is made on the first bind of each row view and reused
		// afterwards.
		WrapperView wrapperView = getWrapperView(convertView);
		wrapperView.ip_TextView.setText(cursor.getString(cursor.getColumnIndex("ip")));
		
		int flag = cursor.getInt(cursor.getColumnIndex("flag"));
		
		// flag 0: the IP answered, flag 1: the test failed
		if (flag == 0){
			wrapperView.ip_TextView.setTextColor(context.getResources().getColor(R.color.green));
			// setFlags replaces all paint flags, so rebinding a recycled row here also clears a
			// strike-through left by a failed row, and the failed case clears anti-aliasing the
			// same way.
			wrapperView.ip_TextView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			wrapperView.time_out_TextView.setText(cursor.getString(cursor.getColumnIndex("timeout")) + "ms");
			wrapperView.again_test_Button.setVisibility(View.GONE);
		}else if (flag == 1){
			wrapperView.ip_TextView.setTextColor(context.getResources().getColor(R.color.red));
			wrapperView.ip_TextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			wrapperView.time_out_TextView.setText("");
			wrapperView.again_test_Button.setVisibility(View.VISIBLE);
			// The tag is the IP just shown, so the single shared listener can tell which IP to
			// retest from the clicked view.
			wrapperView.again_test_Button.setTag(wrapperView.ip_TextView.getText().toString());
			wrapperView.again_test_Button.setOnClickListener(onClickListener);
		}
	}

	private WrapperView getWrapperView(View view) {
		WrapperView wrapperView = (WrapperView) view.getTag();
		if (wrapperView == null) {
			wrapperView = new WrapperView(view);
			view.setTag(wrapperView);
		}
		return wrapperView;
	}

	static class WrapperView {
		public WrapperView(View view) {
			this.ip_TextView = (TextView) view.findViewById(R.item.ip_TextView);
			this.time_out_TextView = (TextView) view
					.findViewById(R.item.time_out_TextView);
			this.again_test_Button = (Button) view
					.findViewById(R.item.again_test_Button);
		}

		public TextView ip_TextView;
		public TextView time_out_TextView;
		public Button again_test_Button;
	}
}
