/*
 * Shows the entries of a hosts file whose path comes from the launching intent, and lets the user
 * add, edit, comment out, delete and bulk-replace them. LoadDataTask reads the file into hostList
 * off the UI thread, and the handler then builds a HostsAdapter over that list. Later changes go
 * to both hostList and the adapter's saveList, with saveList addressed through each entry's
 * getIndex value, and saveTask writes saveList back to the file. The add, edit and replace dialogs
 * share the EditText fields and the reflective field handle, so a dialog's buttons read the views
 * of whichever dialog was built last.
 */
package net.briterix.client.synchost.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.adapter.HostsAdapter;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.domain.HostsDomain;
import net.briterix.client.synchost.utils.CommonUtils;
import net.briterix.client.synchost.view.MyPopupwindow;

/** 编辑以及备份Hosts的UI */
public class EditHostsActivity extends SherlockActivity implements SearchView.OnQueryTextListener {

	/**
	 * Reflective handle on the dialog's mShowing flag, looked up again in every button handler and
	 * shared by all dialogs of this activity.
	 */
	private Field field;
	private ListView listView;
	private View dialogView;
	private Dialog dialog;
	/**
	 * Caller-supplied mode; only compared with INTENT_FLAG_EDITHOSTS to decide whether the replace
	 * dialog offers a backup.
	 */
	private int flag;
	private EditText ip_EditText;
	private EditText hosts_EditText;
	private RadioGroup check_radioGroup;
	private EditText newIp_editText;
	private CheckBox backup_checkBox;
	private HostsAdapter hostsAdapter;
	private ProgressBar loading_ProgressBar;
	/**
	 * Hosts file this screen reads and writes; set in fillView and needed before LoadDataTask
	 * starts.
	 */
	private String editFilePath;
	private MyPopupwindow popupWindow;
	/**
	 * Entries the list shows; entries of saveList are reached through each item's getIndex value,
	 * so indices in the two lists differ once items are removed or filtered.
	 */
	private List<HostsDomain> hostList = new ArrayList<HostsDomain>();
	private SearchView searchView;

	/**
	 * 回调加载Hosts任务，并加载到 Adapter
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A fresh adapter is built on each load, so it always wraps the hostList object that
			// LoadDataTask assigned last.
			hostsAdapter = new HostsAdapter(MyApplication.getContext(),
					hostList);
			listView.setAdapter(hostsAdapter);
			loading_ProgressBar.setVisibility(View.GONE);
			return false;
		}
	});

	/** 读取hosts文件线程 */
	class LoadDataTask extends AsyncTask<Void, Void, Void> {
		private String path;

		public LoadDataTask(String path) {
			this.path = path;
		}

		@Override
		protected void onPostExecute(Void v) {
			// onPostExecute already runs on the UI thread; posting a message defers building the
			// adapter to the handler's next turn.
			handler.sendEmptyMessageDelayed(0, 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The list is cleared before reading, and the field is then replaced by whatever
				// readHosts returns; on IOException it keeps the emptied list.
				hostList.clear();
				hostList = CommonUtils.readHosts(path, hostList);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			loading_ProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes saveList to editFilePath, optionally taking a backup first and optionally rewriting
	 * the IP of matching entries in list before saving.
	 */
	class saveTask extends AsyncTask<Void, Void, Void> {

		private boolean result;
		private boolean isBackup = false;
		private long startTime;
		/**
		 * Either ip_radioButton (exact IP match) or domain_radioButton (substring match); any
		 * other id falls into the domain branch.
		 */
		private int currentMark;
		private String param;
		private String newIP;
		/**
		 * Number of entries rewritten, shown in the finishing toast together with the elapsed
		 * milliseconds.
		 */
		private int count;
		private List<HostsDomain> list;

		public saveTask() {
		}

		public saveTask(boolean isBackup, long startTime, int currentMark,
				String param, String newIP, List<HostsDomain> list) {
			this.isBackup = isBackup;
			this.startTime = startTime;
			this.currentMark = currentMark;
			this.param = param;
			this.newIP = newIP;
			this.list = list;
		}

		@Override
		protected void onPostExecute(Void result) {
			hostsAdapter.notifyDataSetChanged();
			loading_ProgressBar.setVisibility(View.GONE);
			if (!this.result) {
				Toast.makeText(EditHostsActivity.this,
						R.string.toast_save_hosts_error, Toast.LENGTH_SHORT)
						.show();
			}
			// Only replace runs are built with a list, so only they report the count; e.g. 3
			// matches finishing 120 ms after startTime reports 3 and 120.
			if (list != null) {
				long end = System.currentTimeMillis() - startTime;
				Toast.makeText(
						EditHostsActivity.this,
						MyApplication
								.getStringFormat(R.string.toast_replace_count,
										count, end), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The backup box decides the backup only; a task built with a list rewrites matching
			// entries, and the no-argument constructor just saves saveList as it stands.
			if (isBackup) {
				try {
					// Each backup gets its own file name from the current time, so earlier backups
					// are not overwritten.
					CommonUtils.hostsToBackup(CommonUtils.CACHE_BACKUP_PATH,
							"/hosts" + System.currentTimeMillis());
				} catch (Exception e) {
					// doInBackground runs off the UI thread, so the toast is posted to it; the
					// save below still runs after a failed backup.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(EditHostsActivity.this,
									R.string.toast_backup_error, Toast.LENGTH_SHORT)
									.show();
						}
					});
					e.printStackTrace();
				}
			}
			if (list != null) {
				if (currentMark == R.dialog.ip_radioButton) {
					for (int i = 0; i < list.size(); i++) {
						HostsDomain hd = list.get(i);
						String str = hd.getName();
						if (str.startsWith("#") || !CommonUtils.isIp(str)) {
							continue;
						}
						// Entries that start with "#" or that CommonUtils.isIp rejects were
						// skipped above, so only those lines reach the split.
						String itemIp = CommonUtils.splitIpAndHost(str)[0];
						if (itemIp.equals(param)) {
							count++;
							// String.replace swaps every occurrence of the old IP in the line, not
							// just the leading one.
							str = str.replace(itemIp, newIP);
							// The same new text goes to the full list, which is what gets saved,
							// and to the shown list, so both stay in step.
							hostsAdapter.saveList.get(hd.getIndex()).name = str;
							list.get(i).name = str;
						}
					}
				} else {
					for (int i = 0; i < list.size(); i++) {
						HostsDomain hd = list.get(i);
						String str = hd.getName();
						if (str.startsWith("#") || !CommonUtils.isIp(str)) {
							continue;
						}
						if (str.toLowerCase().contains(param.toLowerCase())) {
							count++;
							String itemIp = CommonUtils.splitIpAndHost(str)[0];
							str = str.replace(itemIp, newIP);
							hostsAdapter.saveList.get(hd.getIndex()).name = str;
							list.get(i).name = str;
						}
					}
				}
			}
			// The whole of saveList is written in every case, including edits, deletes and comment
			// toggles made before the task started; a false result leads to the error toast.
			this.result = CommonUtils.saveHosts(hostsAdapter.saveList,
					editFilePath);
			return null;
		}

		@Override
		protected void onPreExecute() {
			loading_ProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/** 广播接收者 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On a reset broadcast the adapter's data is emptied so the list stops showing the old
			// entries.
			if (FiledMark.BR_RESET.equals(intent.getAction())) {
				hostsAdapter.clearData();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hosts_list);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FiledMark.BR_RESET);
		// Registered on the application's local broadcast manager and removed in onDestroy, so the
		// receiver lives exactly as long as this activity.
		MyApplication.getInstance().getLocalBroadcastManager()
				.registerReceiver(broadcastReceiver, intentFilter);

		fillView();

		// fillView must run first, because it sets editFilePath, listView and loading_ProgressBar,
		// all of which the task uses.
		CommonUtils.executeAsyncTask(new LoadDataTask(editFilePath));
	}

	private void fillView() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// 读取传入的文件路径和标志
		editFilePath = getIntent().getStringExtra("path");
		// INTENT_FLAG_EDITHOSTS is the default when the caller passes no flag; createReplaceView
		// shows the backup checkbox only for this value.
		flag = getIntent().getIntExtra("flag", FiledMark.INTENT_FLAG_EDITHOSTS);
		// 绑定控件
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(onItemClickListener);
		loading_ProgressBar = (ProgressBar) findViewById(R.id.loading);

		getSupportActionBar().setTitle(R.string.arrays_edit_hosts);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// happens while typing.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (hostsAdapter != null) {
			// The adapter does not exist until the first load finishes, so typing before then
			// filters nothing.
			hostsAdapter.getFilter().filter(newText);
		}
		return true;
	}

	private void setupSearchMenuItem(Menu menu) {
		MenuItem searchItem = menu.findItem(R.menuId.menu_search);
		if (searchItem != null) {
			SearchView searchView = (SearchView) searchItem.getActionView();

			if (searchView != null) {
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				searchView.setSearchableInfo(searchManager
						.getSearchableInfo(getComponentName()));
				searchView.setOnQueryTextListener(this);
			}
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing the search view filters with an empty string so the full list
					// shows again.
					if (hostsAdapter != null) {
						hostsAdapter.getFilter().filter("");
					}
					return true;
				}

			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.menu_hosts, menu);
		setupSearchMenuItem(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.menuId.menu_add: // 添加
			// Without root the menu item is consumed silently and no dialog opens.
			if (!CommonUtils.isGetRoot()) {
				return true;
			}
			dialogView = LayoutInflater.from(this).inflate(
					R.layout.hosts_add_dialog, null);
			ip_EditText = (EditText) dialogView.findViewById(R.dialog.ip);
			hosts_EditText = (EditText) dialogView.findViewById(R.dialog.hosts);
			dialog = new AlertDialog.Builder(this)
					.setView(dialogView)
					.setTitle(R.string.dialog_add_hosts_title)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							try {
								// The field is declared on the dialog's superclass, hence
								// getSuperclass before the lookup.
								field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								if (CommonUtils.isValid(
										ip_EditText.getText().toString(),
										hosts_EditText.getText()
										.toString())) {
									// set back to true, so that valid input closes the dialog
									field.setAccessible(true);
									field.set(dialog, true);
									String name = ip_EditText.getText()
											.toString()
											+ " "
											+ hosts_EditText.getText()
											.toString();
									// The new entry's index is the current saveList size, so it
									// points at the slot it is about to take, e.g. index 12 in a
									// 12-entry list.
									HostsDomain hd = new HostsDomain(
											name, null,
											hostsAdapter.saveList
											.size());
									hostsAdapter.saveList.add(hd);
									hostList.add(hd);
									try {
										// Adding writes the line to the file directly instead of
										// saving saveList through saveTask.
										CommonUtils.AddHosts(name, editFilePath);
									} catch (Exception e) {
										Toast.makeText(
												EditHostsActivity.this,
												R.string.toast_add_hosts_error,
												Toast.LENGTH_SHORT)
												.show();
										e.printStackTrace();
									}
								} else {
									field.setAccessible(true);
									// With mShowing false, the dismiss that follows the button
									// click does nothing, so the dialog stays open for the user to
									// correct the input.
									field.set(dialog, false);
									Toast.makeText(
											EditHostsActivity.this,
											R.string.toast_check_input,
											Toast.LENGTH_SHORT)
											.show();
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
										// The flag is set back to true so Cancel always closes,
										// even after a rejected OK press left it false.
										field = dialog
												.getClass()
												.getSuperclass()
												.getDeclaredField(
												"mShowing");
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
			break;
		case R.menuId.menu_replace: // 替换
			dialog = new AlertDialog.Builder(this)
					.setView(createReplaceView(this))
					.setTitle(R.string.dialog_replace_title)
					.setPositiveButton(R.string.dialog_confirm_button,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							try {
								field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								// true unless the input below is refused, so that valid input
								// closes the dialog
								field.set(dialog, true);
								final String newIP = newIp_editText.getText().toString();
								final boolean isBackup = backup_checkBox.isChecked();
								if (check_radioGroup
										.getCheckedRadioButtonId() == R.dialog.ip_radioButton) {
									String ip = ip_EditText.getText()
											.toString();
									// IP mode needs both the old and the new value to pass isIp; a
									// rejected input returns before any task starts and the dialog
									// stays open.
									if (!CommonUtils.isIp(ip) || !CommonUtils.isIp(newIP)) {
										field.set(dialog, false);
										Toast.makeText(
												EditHostsActivity.this,
												R.string.toast_check_input,
												Toast.LENGTH_SHORT).show();
										return;
									}
									// hostList is passed as the list to search, so only entries in
									// it are rewritten.
									CommonUtils.executeAsyncTask(new saveTask(
											isBackup,
											System.currentTimeMillis(),
											R.dialog.ip_radioButton, ip,
											newIP, hostList));
								} else {
									String domain = hosts_EditText.getText()
											.toString();
									// Domain mode needs only a non-empty search text, but the
									// replacement still has to be a valid IP.
									if (TextUtils.isEmpty(domain)
											|| !CommonUtils.isIp(newIP)) {
										field.set(dialog, false);
										Toast.makeText(
												EditHostsActivity.this,
												R.string.toast_check_input,
												Toast.LENGTH_SHORT).show();
										return;
									}
									CommonUtils.executeAsyncTask(new saveTask(
											isBackup,
											System.currentTimeMillis(),
											R.dialog.domain_radioButton,
											domain, newIP, hostList));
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
								public void onClick(
										DialogInterface dialog,
										int which) {
									try {
										field = dialog
												.getClass()
												.getSuperclass()
												.getDeclaredField(
												"mShowing");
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
			break;
		}
		return true;
	}
	
	private View createReplaceView(Context context){
		View view = LayoutInflater.from(context).inflate(R.layout.hosts_replace_dialog, null);
		// These assignments overwrite the fields the add and edit dialogs use, so the replace
		// buttons read this view's inputs.
		check_radioGroup = (RadioGroup) view.findViewById(R.dialog.check_radioGroup);
		hosts_EditText = (EditText) view.findViewById(R.dialog.hosts_editText);
		ip_EditText = (EditText) view.findViewById(R.dialog.ip_editText);
		newIp_editText = (EditText) view.findViewById(R.dialog.newIp_editText);
		backup_checkBox = (CheckBox) view.findViewById(R.dialog.backup_checkBox);
		// The backup option stays at its layout default unless flag is INTENT_FLAG_EDITHOSTS.
		if (flag == FiledMark.INTENT_FLAG_EDITHOSTS) {
			backup_checkBox.setVisibility(View.VISIBLE);
		}
		check_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching the radio button shows only the input that the chosen mode reads when
				// OK is pressed.
				switch (group.getCheckedRadioButtonId()) {
				case R.dialog.ip_radioButton:
					ip_EditText.setVisibility(View.VISIBLE);
					hosts_EditText.setVisibility(View.GONE);
					break;
				case R.dialog.domain_radioButton:
					hosts_EditText.setVisibility(View.VISIBLE);
					ip_EditText.setVisibility(View.GONE);
					break;
				}
			}
		});
		return view;
	}

	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			initPop(view, position);
		}
	};

	private void initPop(View v, final int position) {
		// A new popup is built only when none is on screen, so a tap while one is showing does
		// nothing.
		if (popupWindow == null || !popupWindow.isShowing()) {
			final HostsDomain hd = hostList.get(position);
			// A line starting with "#" counts as disabled, so the comment button offers to enable
			// it instead.
			final boolean isEnabled = !hd.getName().startsWith("#");
			/* 设置显示界面及菜单项ID */
			popupWindow = new MyPopupwindow(EditHostsActivity.this,
					R.layout.long_click, 4);
			LinearLayout pv = (LinearLayout) popupWindow.getView();
			Button edit_Button = (Button) pv.findViewById(R.id.edit);
			Button del_Button = (Button) pv.findViewById(R.id.delete);
			Button comment_Button = (Button) pv.findViewById(R.id.comment);
			if (!isEnabled) {
				comment_Button.setText(R.string.comment_button_enable);
			}

			/* 设置popupWindow出现位置 */
			int width = popupWindow.getWidth();
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// Centres the popup horizontally, e.g. a 1080-pixel screen and a 600-pixel popup give
			// an offset of 240.
			int xoff = (screenWidth - width) / 2;
			// Upward offset past the popup and the tapped row, e.g. a 300-pixel popup over a
			// 100-pixel row gives 400.
			int yoff = popupWindow.getHeight() + v.getHeight();

			// 显示弹窗
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			// Below the row when the list has at most 15 entries or more than 3 visible rows
			// follow the tapped one; otherwise above it with the upward offset.
			if (hostList.size() <= 15
					|| (listView.getLastVisiblePosition() - position) > 3) {
				popupWindow.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.popup_bg_down));
				popupWindow.showAsDropDown(v, xoff, 0);
			} else {
				popupWindow.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.popup_bg_top));
				popupWindow.showAsDropDown(v, xoff, -yoff);
			}
			edit_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (CommonUtils.isGetRoot()) {
						dialogView = LayoutInflater.from(
								EditHostsActivity.this).inflate(
										R.layout.hosts_add_dialog, null);
						ip_EditText = (EditText) dialogView
								.findViewById(R.dialog.ip);
						hosts_EditText = (EditText) dialogView
								.findViewById(R.dialog.hosts);
						String[] strs;
						// A non-empty comment fills the dialog from the comment with its "#"
						// characters stripped; otherwise from the entry's name.
						if (TextUtils.isEmpty(hd.getComment())) {
							strs = CommonUtils.splitIpAndHost(hd.getName());
						} else {
							strs = CommonUtils.splitIpAndHost(hd.getComment().replace("#", ""));
						}
						ip_EditText.setText(strs[0]);
						hosts_EditText.setText(strs[1]);
						dialog = new AlertDialog.Builder(EditHostsActivity.this)
						.setView(dialogView)
						.setTitle(R.string.dialog_amend_hosts)
						.setPositiveButton(
								R.string.dialog_confirm_button,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										try {
											field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											// The entry is fetched again by position when OK is
											// pressed rather than taken from the popup's captured
											// one.
											HostsDomain hd = hostList
													.get(position);
											if (CommonUtils.isValid(
													ip_EditText
													.getText()
													.toString(),
													hosts_EditText
													.getText()
													.toString())) {
												// set back to true, so that valid input closes
												// the dialog
												field.setAccessible(true);
												field.set(dialog, true);
												String name = ip_EditText
														.getText()
														.toString()
														+ " "
														+ hosts_EditText
														.getText()
														.toString();
												// The edited line replaces the name in both lists;
												// the no-argument saveTask then writes saveList
												// unchanged apart from this.
												hostsAdapter.saveList
												.get(hd.getIndex())
												.name = name;
												hostList.get(position)
												.name = name;
												CommonUtils.executeAsyncTask(new saveTask());
											} else {
												field.setAccessible(true);
												field.set(dialog, false);
												Toast.makeText(
														EditHostsActivity.this,
														R.string.toast_check_input,
														Toast.LENGTH_SHORT)
														.show();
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
								.setNegativeButton(
										R.string.dialog_cancel_button,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													field = dialog
															.getClass()
															.getSuperclass()
															.getDeclaredField(
																	"mShowing");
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
					popupWindow.dismiss();
				}
			});
			del_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The saveList entry is only flagged, not removed, so the indices other
					// entries hold through getIndex still point at the right slots.
					hostsAdapter.saveList.get(hd.getIndex()).isRemove = true;
					hostList.remove(position);
					CommonUtils.executeAsyncTask(new saveTask());
					popupWindow.dismiss();
				}
			});
			comment_Button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String str;
					if (!isEnabled) {
						// Enabling removes every "#" in the line, not only the leading one;
						// disabling prepends a single "#".
						str = hd.getName().replace("#", "");
					} else {
						str = "#" + hd.getName();
					}
					hostsAdapter.saveList.get(hd.getIndex()).name = str;
					hostList.get(position).name = str;
					CommonUtils.executeAsyncTask(new saveTask());
					popupWindow.dismiss();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy pairs with the registration in onCreate on the same
		// local broadcast manager.
		MyApplication.getInstance().getLocalBroadcastManager()
		.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told about each resume, and onPause reports the matching pause,
		// so each visible period is paired.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Adapter data is cleared and hostList dropped before leaving; any later use of hostList
		// in this instance would hit null. There is no adapter yet while the first load runs.
		if (hostsAdapter != null) {
			hostsAdapter.clearData();
		}
		hostList = null;
		super.onBackPressed();
	}
}
