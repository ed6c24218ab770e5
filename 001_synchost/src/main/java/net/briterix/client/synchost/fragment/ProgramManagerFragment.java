/*
 * Lists the user's saved hosts programs and lets the user add, apply, delete or edit them. Each
 * program is a database record reached through CommonDao, plus its own file of hosts content.
 * fillView starts ProgramListTask to load the records, and the add menu item opens a name dialog
 * that starts AddProgramTask. Both tasks post their results to handler after 500 ms, and the
 * message code decides whether the list is replaced or appended to. Each row's popup applies the
 * program's file to the hosts file, deletes the file and its record, or opens the file in
 * EditHostsActivity.
 */
package net.briterix.client.synchost.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.EditHostsActivity;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.adapter.ProgramManagerAdapter;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.db.dao.CommonDao;
import net.briterix.client.synchost.domain.ProgramInfoDomain;
import net.briterix.client.synchost.utils.CommonUtils;
import net.briterix.client.synchost.view.MyPopupwindow;

/**
 * 方案管理界面
 * 
 */
public class ProgramManagerFragment extends SherlockFragment {

	private static final String TAG = "ProgramManagerFragment";

	/**
	 * The adapter uses this list as its data, so it is only changed in place.
	 */
	private List<ProgramInfoDomain> pidList = new ArrayList<ProgramInfoDomain>();
	private ProgramManagerAdapter adapter;
	private ListView listView;
	private View view;
	private CommonDao commonDao;
	private ProgressBar loading_ProgressBar;
	/**
	 * Reflected handle to the dialog's mShowing field, looked up again on every dialog button
	 * click.
	 */
	private Field field;
	private MyPopupwindow popupWindow;

	/**
	 * what == 2 is sent only by ProgramListTask and makes the message replace the whole list. Any
	 * other message keeps the current rows, appends obj if present, and redraws. That covers
	 * AddProgramTask's one-item list (what left at 0 by Message.obtain) and the empty message sent
	 * after a delete.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 2) {
				pidList.clear();
			}
			if (msg.obj != null) {
				pidList.addAll((Collection<? extends ProgramInfoDomain>) msg.obj);
			}
			adapter.notifyDataSetChanged();
			loading_ProgressBar.setVisibility(View.INVISIBLE);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonDao = new CommonDao(MyApplication.getContext());
		// Without this, the options menu callbacks below are not called for this fragment.
		setHasOptionsMenu(true);
	}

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
		adapter = new ProgramManagerAdapter(getActivity(), pidList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		CommonUtils.executeAsyncTask(new ProgramListTask());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		inflater.inflate(R.menu.menu_program, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add item is handled, but true is returned for every item.
		if (item.getItemId() == R.menuId.menu_add) {
			View view = LayoutInflater.from(MyApplication.getContext())
					.inflate(R.layout.program_add_dialog, null);
			final EditText name_EditText = (EditText) view
					.findViewById(R.dialog.name);
			final CheckBox addHosts_CheckBox = (CheckBox) view
					.findViewById(R.dialog.addHosts_CheckBox);
			// 通过反射修改mShowing，控制点击按钮后对话框是否关闭
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setView(view)
					.setTitle(R.string.menu_add_program_title)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// mShowing is looked up on the superclass of the dialog's
										// runtime class. If it is not found there, the
										// NoSuchFieldException branch only prints the trace and
										// nothing else happens on this click.
										field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										String input = name_EditText.getText()
												.toString();
										// An empty name sets the dialog superclass's mShowing to
										// false, so this click does not close the dialog and the
										// user can retype. Only a non-empty name starts the task,
										// and sets it back to true so that this click closes it.
										if (!TextUtils.isEmpty(input)) {
											field.setAccessible(true);
											field.set(dialog, true);
											CommonUtils
													.executeAsyncTask(new AddProgramTask(
															input,
															addHosts_CheckBox
																	.isChecked()));
										} else {
											field.setAccessible(true);
											field.set(dialog, false);
											Toast.makeText(getActivity(),
													R.string.toast_check_input,
													Toast.LENGTH_SHORT).show();
										}
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
								}
							})
					.setNegativeButton(R.string.dialog_cancel_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// Sets mShowing back to true, so Cancel closes the dialog
										// even after an empty-name click set it to false.
										field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									}
								}
							}).create();
			dialog.show();

		}
		return true;
	}

	/**
	 * 初始化pop样式
	 */
	private void initPop(View v, final int position) {
		// Only one popup at a time: a tap while one is showing is ignored, so pid and position
		// stay tied to the open popup.
		if (popupWindow != null && popupWindow.isShowing()) {
			return;
		}
		// The item is read once here, and all three button listeners act on this same pid.
		final ProgramInfoDomain pid = pidList.get(position);
		popupWindow = new MyPopupwindow(getActivity(),
				R.layout.program_click, 3);
		LinearLayout pv = (LinearLayout) popupWindow.getView();
		Button apply_Button = (Button) pv.findViewById(R.id.apply);
		Button del_Button = (Button) pv.findViewById(R.id.delete);
		Button edit_Button = (Button) pv.findViewById(R.id.edit);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_bg_down));
		popupWindow.setOutsideTouchable(true);
		// 获得焦点

		popupWindow.setFocusable(true);

		// 获取窗体宽度，用于横向居中
		int width = popupWindow.getWidth();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Half the space left beside the popup; for example, a 720 px screen and a 600 px popup
		// give 60.
		int xoff = (screenWidth - width) / 2;
		int yoff = popupWindow.getHeight();
		yoff += v.getHeight();
		// Same placement rule as the backup list: with more than 9 programs and the row within 2
		// of the last visible one, the popup is lifted by its height plus the row height and uses
		// the top background.
		if (pidList.size() > 9
				&& listView.getLastVisiblePosition() - position <= 2) {
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_bg_top));
			popupWindow.showAsDropDown(v, xoff, -yoff);
		} else {
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_bg_down));
			popupWindow.showAsDropDown(v, xoff, 0);
		}

		apply_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// If the copy throws, no preference changes, no broadcast is sent and the
					// popup stays open with the error toast.
					CommonUtils.restoreToHosts(pid.getLocalPath());
					// 恢复成功之后清除掉程序和服务器的版本信息
					MyApplication.getInstance().sharedPreferences.edit()
							.putString(FiledMark.PREF_NOW_VERSION, "0").commit();
					MyApplication.getInstance().sharedPreferences.edit()
							.putString(FiledMark.PREF_NOW_HOSTS_NAME, "").commit();
					MyApplication.getInstance().sharedPreferences.edit()
							.putInt(FiledMark.PREF_NOW_HOSTS_POSITION, 6666).commit();
					// 更新使用的方案
					MyApplication.getInstance().sharedPreferences.edit()
							.putString(FiledMark.PREF_NOW_PROGRAM_NAME, pid.getProgramName())
							.commit();
					// 通知同步服务器列表的界面更新数据
					getActivity().sendBroadcast(new Intent(FiledMark.BR_APPLY_PROGRAM));
					popupWindow.dismiss();
					Toast.makeText(
							getActivity(),
							MyApplication.getStringFormat(
									R.string.toast_program_apply_ok,
									pid.getProgramName()), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(getActivity(),
							R.string.toast_program_apply_error,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});

		del_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 把文件删除了，而且数据库也需要删除
				File file = new File(pid.localPath);
				// The file, the in-memory row and the database record are all removed before
				// handler is asked to redraw. delete's return value is not used.
				file.delete();
				pidList.remove(position);
				commonDao.delProgramInfo(pid);
				handler.sendEmptyMessage(0);
				popupWindow.dismiss();
			}
		});

		edit_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						EditHostsActivity.class);
				// The editor receives this program's own file path, not the system hosts path used
				// by the side menu.
				intent.putExtra("flag", FiledMark.INTENT_FLAG_EDITOTHER);
				intent.putExtra("path", pid.getLocalPath());
				getActivity().startActivity(intent);
				popupWindow.dismiss();
			}
		});

	}

	/**
	 * Reads every program record from the database off the UI thread. what = 2 tells handler to
	 * replace the list rather than append.
	 */
	class ProgramListTask extends
			AsyncTask<Void, Void, List<ProgramInfoDomain>> {

		@Override
		protected void onPreExecute() {
			loading_ProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<ProgramInfoDomain> doInBackground(Void... params) {
			return commonDao.getProgramList();
		}

		@Override
		protected void onPostExecute(List<ProgramInfoDomain> result) {
			Message msg = Message.obtain();
			msg.obj = result;
			msg.what = 2;
			handler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * 新建方案
	 * 
	 */
	class AddProgramTask extends AsyncTask<Void, Void, ProgramInfoDomain> {

		private String programName;
		private boolean isAdd;

		public AddProgramTask(String programName, boolean isAdd) {
			super();
			this.programName = programName;
			this.isAdd = isAdd;
		}

		@Override
		protected void onPreExecute() {
			loading_ProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ProgramInfoDomain doInBackground(Void... params) {
			ProgramInfoDomain pid = new ProgramInfoDomain();
			pid.programName = programName;
			// The file name is the current time in milliseconds as text, and the file sits
			// directly under CACHE_PROGRAM_PATH.
			pid.fileName = String.valueOf(System.currentTimeMillis());
			pid.localPath = CommonUtils.CACHE_PROGRAM_PATH + "/"
					+ pid.fileName;
			// isAdd comes from the dialog's checkbox. When it is set, the current hosts content is
			// copied into the new file; otherwise an empty file is created. A failure in either
			// branch is only printed, and the record is still saved and returned.
			if (isAdd) {
				try {
					CommonUtils.hostsToBackup(pid.localPath, "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				File file = new File(pid.localPath);
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			commonDao.addProgramInfo(pid);
			return pid;
		}

		@Override
		protected void onPostExecute(ProgramInfoDomain result) {
			// Wrapped in a one-item list and sent with what left at 0, so handler appends the new
			// program instead of reloading the list.
			Message msg = Message.obtain();
			List<ProgramInfoDomain> list = new ArrayList<ProgramInfoDomain>();
			list.add(result);
			msg.obj = list;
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
