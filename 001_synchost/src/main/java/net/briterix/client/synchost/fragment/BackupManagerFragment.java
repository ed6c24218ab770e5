/*
 * Shows the backup files found in the backup cache folder and lets the user restore one into the
 * hosts file or delete it. fillView binds the adapter to bfdList and starts backupListTask. That
 * task reads the folder off the UI thread and hands the result to handler 500 ms later. handler is
 * the only place in this class that hides the spinner and redraws the list. Tapping a row opens a
 * popup whose two buttons act on the row index captured when the popup was built.
 */
package net.briterix.client.synchost.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.adapter.BackupManagerAdapter;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.domain.BackupFileDomain;
import net.briterix.client.synchost.utils.CommonUtils;
import net.briterix.client.synchost.view.MyPopupwindow;

/**
 * 备份管理界面
 * 
 */
public class BackupManagerFragment extends SherlockFragment {

	private static final String TAG = "BackupManagerFragment";

	/**
	 * The adapter uses this list as its data, so it is only changed in place (cleared and
	 * refilled, or one item removed) and never replaced.
	 */
	private List<BackupFileDomain> bfdList = new ArrayList<BackupFileDomain>();
	private BackupManagerAdapter adapter;
	private ListView listView;
	private View view;
	private ProgressBar loading_ProgressBar;
	private MyPopupwindow popupWindow;
	/**
	 * A message carrying a list replaces bfdList's contents. A message with no obj, such as the
	 * one sent after a delete, only hides the spinner and redraws. Returning false lets the
	 * Handler's own handleMessage run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			loading_ProgressBar.setVisibility(View.INVISIBLE);
			if (msg.obj != null) {
				bfdList.clear();
				bfdList.addAll((Collection<? extends BackupFileDomain>) msg.obj);
			}
			adapter.notifyDataSetChanged();
			return false;
		}
	});

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			initPop(view, position);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.backup_list, null);
		fillView();
		return view;
	}

	/**
	 * 填充界面
	 */
	private void fillView() {
		listView = (ListView) view.findViewById(R.id.list);
		loading_ProgressBar = (ProgressBar) view.findViewById(R.id.loading);
		// The adapter must exist before the task starts, because handler calls
		// notifyDataSetChanged on it.
		adapter = new BackupManagerAdapter(getActivity(), bfdList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		CommonUtils.executeAsyncTask(new backupListTask());
	}

	/**
	 * 初始化pop样式
	 */
	private void initPop(View v, final int position) {
		// Only one popup at a time: a tap while one is showing is ignored, so the position
		// captured below stays tied to the open popup.
		if (popupWindow != null && popupWindow.isShowing()) {
			return;
		}
		popupWindow = new MyPopupwindow(getActivity(),
				R.layout.backup_click, 2);
		LinearLayout pv = (LinearLayout) popupWindow.getView();
		Button restore_Button = (Button) pv.findViewById(R.id.restore);
		Button del_Button = (Button) pv.findViewById(R.id.delete);

		popupWindow.setOutsideTouchable(true);
		// 获得焦点

		popupWindow.setFocusable(true);

		// 获取窗体宽度，用于横向居中
		int width = popupWindow.getWidth();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Half the space left beside the popup; for example, a 720 px screen and a 600 px popup
		// give 60.
		int xoff = (screenWidth - width) / 2;
		// Distance to lift the popup above the row: the popup's own height plus the row's height.
		int yoff = popupWindow.getHeight();
		yoff += v.getHeight();
		// With more than 9 items and the tapped row within 2 of the last visible one (e.g. last
		// visible 12, row 11), the popup opens above the row with the top background. In every
		// other case it drops below the row.
		if (bfdList.size() > 9
				&& listView.getLastVisiblePosition() - position <= 2) {
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_bg_top));
			popupWindow.showAsDropDown(v, xoff, -yoff);
		} else {
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_bg_down));
			popupWindow.showAsDropDown(v, xoff, 0);
		}

		restore_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackupFileDomain bfd = bfdList.get(position);
				try {
					// If the restore throws, no preference is changed, no broadcast is sent, the
					// popup stays open and only the error toast is shown.
					CommonUtils.restoreToHosts(bfd.getFilePath());
					// 恢复成功之后清除掉程序和服务器的版本信息
					MyApplication.getInstance().sharedPreferences.edit()
							.putString(FiledMark.PREF_NOW_VERSION, "0").commit();
					MyApplication.getInstance().sharedPreferences.edit()
							.putString(FiledMark.PREF_NOW_HOSTS_NAME, "").commit();
					MyApplication.getInstance().sharedPreferences.edit()
							.putInt(FiledMark.PREF_NOW_HOSTS_POSITION, 6666).commit();
					// 通知同步服务器列表的界面更新数据
					getActivity().sendBroadcast(new Intent(FiledMark.BR_RESTORE));
					popupWindow.dismiss();
					Toast.makeText(getActivity(), R.string.toast_restore_ok,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.toast_restore_error,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});

		del_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row is removed from the list whatever delete returns. The empty message then
				// makes handler redraw without reloading the folder.
				BackupFileDomain bfd = bfdList.get(position);
				File file = new File(bfd.getFilePath());
				file.delete();
				bfdList.remove(position);
				handler.sendEmptyMessage(0);
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Loads the backups on a background thread. The result reaches bfdList only through handler,
	 * 500 ms later, and handler also hides the spinner shown in onPreExecute.
	 */
	class backupListTask extends AsyncTask<Void, Void, List<BackupFileDomain>> {

		@Override
		protected void onPreExecute() {
			loading_ProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<BackupFileDomain> doInBackground(Void... params) {
			return CommonUtils.getBackupfiles(CommonUtils.CACHE_BACKUP_PATH);
		}

		@Override
		protected void onPostExecute(List<BackupFileDomain> result) {
			Message msg = Message.obtain();
			msg.obj = result;
			handler.sendMessageDelayed(msg, 500);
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
