/*
 * Side menu whose item taps either swap the main content fragment, start another activity, or show
 * a toast. The index of the content currently shown is kept in MyApplication.currentMenu. Tapping
 * that same item only sends BR_TOGGLE through the local broadcast manager. Fragment swaps go
 * through switchFragment, which also sets the action bar title from the menu adapter.
 */
package net.briterix.client.synchost.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.umeng.analytics.MobclickAgent;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.EditHostsActivity;
import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.activity.PreferenceActivity;
import net.briterix.client.synchost.adapter.MenuAdapter;
import net.briterix.client.synchost.common.FiledMark;

public class RightMenuFragment extends SherlockFragment {

	private static final String TAG = "RightMenuFragment";

	private ListView listView;
	private MenuAdapter menuAdapter;
	private View view;


	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reset to 0 on every tap, including a tap on the item already shown.
			MainFragmentActivity.count = 0;
			SherlockFragment newContent = null;
			if (position != MyApplication.getInstance().currentMenu) {
				// Only positions 0, 2, 3 and 4 create a fragment. Position 1 opens the system
				// hosts file in the editor, 5 opens preferences and 6 only shows a toast, so
				// currentMenu keeps its old value for those three.
				switch (position) {
				case 0:
					newContent = new UpdateFragment();
					break;
				case 1:
					// 启动hosts编辑界面
					Intent intent = new Intent(getActivity(),
							EditHostsActivity.class);
					intent.putExtra("flag", FiledMark.INTENT_FLAG_EDITHOSTS);
					intent.putExtra("path", FiledMark.SYSTEM_HOSTS_PATH);
					getActivity().startActivity(intent);
					break;
				case 2:
					// 开始测试ip地址
					newContent = new TestIPFragment();
					break;
				case 3:
					// 备份管理界面
					newContent = new BackupManagerFragment();
					break;
				case 4:
					// 方案管理界面
					newContent = new ProgramManagerFragment();
					break;
				case 5:
					// 启动偏好设置
					Intent p_intent = new Intent(getActivity(),
							PreferenceActivity.class);
					getActivity().startActivity(p_intent);
					break;
				case 6:
					Toast.makeText(getActivity(), R.string.toast_not_ready,
							Toast.LENGTH_SHORT).show();
					break;
				}

				// newContent is non-null only for positions 0, 2, 3 and 4, so the extra position
				// checks agree with it. A switched fragment gets no toggle broadcast here. Every
				// other tap sends BR_TOGGLE 150 ms later through a Handler bound to this thread.
				if (newContent != null && position != 1 && position < 5) {
					MyApplication.getInstance().currentMenu = position;
					switchFragment(newContent, position);
				} else { // 需要在这里延时
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MyApplication.BR_TOGGLE));
						}
					}, 150);
				}
			} else {
				MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MyApplication.BR_TOGGLE));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.menu_list, null);
		menuAdapter = new MenuAdapter(getActivity());
		fillView();
		return view;
	}

	/**
	 * 初始化界面
	 */
	private void fillView() {
		listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// 切换主界面内容并更新标题
	private void switchFragment(SherlockFragment fragment, int position) {
		// Nothing happens if the fragment is detached or hosted by another activity type, although
		// the caller has already updated currentMenu.
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof MainFragmentActivity) {
			MainFragmentActivity fca = (MainFragmentActivity) getActivity();
			fca.switchContent(fragment);
			// The title is the adapter item at the same position as the tapped row.
			fca.getSupportActionBar().setTitle(menuAdapter.getItem(position).toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page start and end events are sent to Umeng analytics under TAG while the fragment is
		// visible.
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
}
