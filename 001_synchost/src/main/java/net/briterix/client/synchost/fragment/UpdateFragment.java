/*
 * Lets the user pick host-list sources shown as checkboxes, refresh that list from a selected
 * mirror, and rewrite the device hosts file from the checked sources, either replacing it or
 * merging them with its current entries. A version check fetches JSON, stores the version and
 * source list in the database and preferences, and rebuilds the checkboxes, whose checked state is
 * mirrored in checkedList keyed by view id. Writing needs a successful check on the mirror still
 * selected, root access and an optional backup; then each checked source is downloaded or read in
 * the background into a temporary cache file. Sources report finish messages to the handler, which
 * counts them, unchecks failures and after the last one copies the cache into the hosts file and
 * stores the names used. Local broadcasts for restore, reset and program apply refresh the label
 * and checkboxes.
 */
package net.briterix.client.synchost.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.db.dao.CommonDao;
import net.briterix.client.synchost.domain.HostsDomain;
import net.briterix.client.synchost.domain.UpdateDomain;
import net.briterix.client.synchost.utils.CommonUtils;
import net.briterix.client.synchost.utils.MyJsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets, request callbacks, background tasks and the handler all share checkedList, errors and
 * updateCount; only SaveHostsTask's background step runs off the main thread.
 */
@SuppressLint("NewApi")
public class UpdateFragment extends SherlockFragment {

	/**
	 * Request code for the chooser started by showChooser; onActivityResult acts only on results
	 * carrying it.
	 */
	private static final int REQUEST_CODE = 6384;
	private static final String TAG = "UpdateFragment";
	private Button	update_Button;
	private Button	change_Button;
	private Button	mergerChange_Button;
	private Spinner	url_Spinner;
	private RadioGroup	hosts_group;
	private RadioGroup check_radioGroup;
	private ProgressDialog	loadingDialog;
	private TextView	local_version_TextView;
	private View	view;
	private ViewStub log_viewStub;
	private LocalBroadcastManager localBroadcastManager;
	private RequestQueue rQueue;
	private CommonDao commonDao;
	/**
	 * Reflection handle to the dialog's inherited mShowing flag, reused by both buttons of the add
	 * dialog.
	 */
	private Field	field;
	/**
	 * Last stored remote list version as a decimal string; "0" means no version check has
	 * succeeded yet, and changeHosts refuses to run while it stays so.
	 */
	private String	netVersion;
	/**
	 * HTML change log taken from the last version response whose version differed from netVersion.
	 */
	private String	log;
	/**
	 * Source entries backing the checkboxes, loaded from the database and extended by the add
	 * dialog.
	 */
	private List<UpdateDomain> updateList = new ArrayList<UpdateDomain>();
	/**
	 * Checked sources keyed by checkbox id; its size is how many finish messages the handler waits
	 * for in a run.
	 */
	private HashMap<Integer, UpdateDomain> checkedList = new HashMap<Integer, UpdateDomain>();
	/**
	 * Mirror position at the last version check or at view setup; both change buttons compare it
	 * with the spinner.
	 */
	private int now_urlSpinner_position;
	/**
	 * Comma-separated checkbox ids of failed sources, for example "7,12,"; changeHosts creates it
	 * fresh before each run and the handler sets it to null when a run ends with failures.
	 */
	private StringBuffer errors;
    /**
     * Finish messages received in the current run; reset on every button click.
     */
    private int updateCount = 0;
    /**
     * Both fields are set by createReplaceView each time the add dialog is built; the Add button
     * reads them and onActivityResult writes the chosen file path into url_EditText.
     */
    private EditText name_EditText;
    private EditText url_EditText;
	
	/**
	 * Runs on the main thread that created the fragment, so it may touch views; what 0 reports a
	 * failed source and any other value counts one finished source.
	 */
	private Handler handler = new Handler( new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Only closes the loading dialog; the failed source also sends its own finish
				// message, so counting goes on.
				Toast.makeText(getActivity(), R.string.toast_update_hosts_error, Toast.LENGTH_SHORT).show();
				loadingDialog.dismiss();
				break;

			default:
				updateCount++;
				// For example, with three boxes checked, the third finish message triggers the
				// write. Every SaveHostsTask and every failed download sends exactly one such message.
				if (updateCount == checkedList.size()) {
					String[] temp = null;
					// Splitting "7,12," gives ["7","12"], because split drops the trailing empty
					// string.
					if (!TextUtils.isEmpty(errors.toString())) {
						temp = errors.toString().split(",");
					}
					// Some but not all failed: with three checked and errors "7," there is one key
					// and 3 > 1, so box 7 is unchecked; its listener drops it from checkedList,
					// leaving two names for the stored list.
					if (temp!=null&&checkedList.size()>temp.length) {
						for (String key : temp) {
							CheckBox rb = (CheckBox)hosts_group.findViewById(Integer.valueOf(key));
							rb.setChecked(false);
						}
						errors = null;
					}else if (temp!=null&&checkedList.size()==temp.length) {
						// Every checked source failed, so nothing is written and the run ends
						// here.
						Toast.makeText(getActivity(), R.string.toast_update_not_true_url_error, Toast.LENGTH_LONG).show();
						loadingDialog.dismiss();
						errors = null;
						break;
					}
					// Clearing the program name makes fillView and the broadcast label show hosts
					// names instead of a program.
					MyApplication.getInstance()
							.sharedPreferences
							.edit()
							.putString(FiledMark.PREF_NOW_PROGRAM_NAME, "")
							.commit();
					// Builds "a,b," from the checked entries left; setAdapter later splits this
					// string to restore which boxes start checked.
					Iterator<Map.Entry<Integer, UpdateDomain>> iter = checkedList.entrySet().iterator();
					StringBuffer sb = new StringBuffer();
					while (iter.hasNext()) {
						Map.Entry<Integer, UpdateDomain> entry = iter.next();
						sb.append(entry.getValue().getName()).append(",");
					}
					MyApplication.getInstance()
					.sharedPreferences
					.edit()
					.putString(FiledMark.PREF_NOW_HOSTS_NAME, sb.toString())
					.commit();
					local_version_TextView.setText(MyApplication.getStringFormat(R.string.local_hosts, sb.toString()));
					local_version_TextView.setVisibility(View.VISIBLE);
					// Copies the cache file into the device hosts; the toast tells whether that
					// worked and the loading dialog closes either way.
					if (CommonUtils.saveToHosts(CommonUtils.CACHE_TEMP)) {
						Toast.makeText(MyApplication.getContext(), R.string.toast_update_ok, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(MyApplication.getContext(), R.string.toast_save_hosts_error, Toast.LENGTH_SHORT).show();
					}
					loadingDialog.dismiss();
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	/**
	 * Keeps checkedList in step with the boxes; it also fires when code calls setChecked, as
	 * setAdapter and the handler do.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The tag holds the UpdateDomain attached when the box was created.
				checkedList.put(buttonView.getId(), (UpdateDomain) buttonView.getTag());
			}else {
				if (checkedList.containsKey(buttonView.getId())) {
					checkedList.remove(buttonView.getId());
				}
			}
		}
	};
	
	/**
	 * Deleting removes the entry from the database, from the stored PREF_NOW_HOSTS_NAME string,
	 * from checkedList and from the group.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {
			// The entry is removed only when the delete button of this confirmation is pressed.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title)
					.setMessage(R.string.dialog_del_hosts_msg)
					.setPositiveButton(R.string.dialog_del_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							commonDao.delHosts((UpdateDomain) v.getTag());
							String hostsNames = MyApplication.sharedPreferences.getString(FiledMark.PREF_NOW_HOSTS_NAME, "");
							// Removes "name," from the stored list so a rebuilt list does not
							// check it again; "a,b," loses "b," and becomes "a,".
							MyApplication.getInstance()
							.sharedPreferences
							.edit()
							.putString(FiledMark.PREF_NOW_HOSTS_NAME, hostsNames.replace(((UpdateDomain) v.getTag()).getName() + ",", ""))
							.commit();
							// Dropping the id keeps the handler's expected count right for the
							// next run.
							checkedList.remove(v.getId());
							hosts_group.removeView(v);
						}
					}).setNegativeButton(R.string.dialog_cancel_button, null).create().show();
			// Returning false leaves the long press unconsumed.
			return  false;
		}
	};
	
	/**
	 * Error path of the version check request: closes the loading dialog if shown and shows a
	 * generic toast.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (error != null) {
				Toast.makeText(MyApplication.getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		}
	};

	public AdapterView.OnItemSelectedListener	onItemSelectedListener	= new AdapterView.OnItemSelectedListener()
															{

																@Override
																public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
																{
																}

																@Override
																public void onNothingSelected(AdapterView<?> parent)
																{
																}

															};

	private View.OnClickListener	onClickListener	= new View.OnClickListener()
											{

												@SuppressWarnings("deprecation")
												@Override
												public void onClick(View v)
												{
													// Each click starts a new count of finish messages.
													updateCount = 0;
													switch (v.getId())
													{
													case R.main.update_Button:
														loadingDialog.show();
														// Remembers which mirror this check used, so the
														// change buttons can tell if the selection moved
														// since.
														now_urlSpinner_position = url_Spinner.getSelectedItemPosition();
														getCheckVersion(0);
														break;

													case R.main.change_Button:
														// Changing after switching mirrors without a new
														// check is refused, since the listed entries came
														// from the earlier mirror.
														if (now_urlSpinner_position != url_Spinner.getSelectedItemPosition()) {
															Toast.makeText(getActivity(), R.string.toast_update_mirror_info, Toast.LENGTH_SHORT).show();
														}else {
															if (checkedList.size()==0) {
																Toast.makeText(getActivity(), R.string.toast_select_hosts, Toast.LENGTH_SHORT).show();
															}else {
																// For mirror position 1 the request cache is cleared
																// so the downloads are fetched anew instead of
																// served from cache.
																if (url_Spinner.getSelectedItemPosition() == 1) {
																	rQueue.getCache().clear();
																}
																// The write goes ahead only when isGetRoot reports
																// true; 0 asks changeHosts to replace, 1 to merge.
																if (CommonUtils.isGetRoot()) {
																	changeHosts(0);
																}
															}
														}
														break;
														
													case R.main.mergeChange_Button:
														if (now_urlSpinner_position != url_Spinner.getSelectedItemPosition()) {
															Toast.makeText(getActivity(), R.string.toast_update_mirror_info, Toast.LENGTH_SHORT).show();
														}else if (checkedList.size()==0) {
															// as for change: with nothing checked no source would ever finish
															Toast.makeText(getActivity(), R.string.toast_select_hosts, Toast.LENGTH_SHORT).show();
														}else {
															if (url_Spinner.getSelectedItemPosition() == 1) {
																rQueue.getCache().clear();
															}
															if (CommonUtils.isGetRoot()) {
																// Merge mode: changeHosts first seeds the cache with
																// the current hosts entries.
																changeHosts(1);
															}
														}
														break;
													default:
														break;
													}
												}
												
												

											};
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Restore and reset change the hosts file elsewhere, so the label is emptied and the
			// boxes rebuilt from the stored names.
			if (FiledMark.BR_RESTORE.equals(action)||FiledMark.BR_RESET.equals(action)) {
				local_version_TextView.setText(MyApplication.getStringFormat(R.string.local_hosts, ""));
				setAdapter();
			} else if (FiledMark.BR_APPLY_PROGRAM.equals(action)) {
				// Applying a program shows its stored name in the label.
				local_version_TextView.setText(MyApplication.getStringFormat(R.string.local_program, MyApplication.sharedPreferences.getString(FiledMark.PREF_NOW_PROGRAM_NAME, "")));
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// One loading dialog is created here and reused by every request and run.
		loadingDialog = CommonUtils.getLoading(getActivity());
		localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getContext());
		// One request queue per fragment; onDestroy stops it.
		rQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FiledMark.BR_RESTORE);
		intentFilter.addAction(FiledMark.BR_RESET);
		intentFilter.addAction(FiledMark.BR_APPLY_PROGRAM);
		// Registered here and unregistered in onDestroy.
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent; the view field is also used by getCheckVersion to find the
		// log stub.
		view = inflater.inflate(R.layout.update_main, null);
		fillView();
		return view;
	}

	private void fillView() {
		update_Button = (Button) view.findViewById(R.main.update_Button);
		change_Button = (Button) view.findViewById(R.main.change_Button);
		mergerChange_Button = (Button) view.findViewById(R.main.mergeChange_Button);
		local_version_TextView = (TextView) view.findViewById(R.main.local_version_TextView);
		hosts_group = (RadioGroup) view.findViewById(R.main.hosts_group);
		url_Spinner = (Spinner) view.findViewById(R.main.url_Spinner);
		update_Button.setOnClickListener(onClickListener);
		change_Button.setOnClickListener(onClickListener);
		mergerChange_Button.setOnClickListener(onClickListener);
		commonDao = new CommonDao(MyApplication.getContext());
		// Only after a successful check, a version above 0, are stored sources shown; otherwise
		// the list stays empty until the user checks.
		netVersion = MyApplication.sharedPreferences.getString(FiledMark.PREF_NET_VERSION, "0");
		// Restores the mirror used by the last check that changed the list.
		url_Spinner.setSelection(MyApplication.sharedPreferences.getInt(FiledMark.PREF_NOW_UPDATE_URL, 0));
		if (Integer.valueOf(netVersion) > 0) {
			updateList.clear();
			updateList.addAll(commonDao.getUpdateList());
			setAdapter();
		}
		String programName = MyApplication.sharedPreferences.getString(FiledMark.PREF_NOW_PROGRAM_NAME, "");
		String hostsName = MyApplication.sharedPreferences.getString(FiledMark.PREF_NOW_HOSTS_NAME, "");
		// A stored program name takes priority over hosts names for the label.
		if (TextUtils.isEmpty(programName)) {
			// A name beginning with "http" shows only its last path part, so one ending in
			// "/hosts" shows "hosts".
			if (hostsName.startsWith("http")) {
				local_version_TextView.setText(MyApplication.getStringFormat(R.string.local_hosts, 
						hostsName.substring(hostsName.lastIndexOf("/")+1, hostsName.length())));
				local_version_TextView.setVisibility(View.VISIBLE);
			}else {
				// With no program and no names the label keeps its visibility from the layout.
				if (!TextUtils.isEmpty(hostsName)) {
					local_version_TextView.setText(MyApplication.getStringFormat(R.string.local_hosts, hostsName));
					local_version_TextView.setVisibility(View.VISIBLE);
				}
			}
		}else {
			local_version_TextView.setText(MyApplication.getStringFormat(R.string.local_program, programName));
			local_version_TextView.setVisibility(View.VISIBLE);
		}
		// Read after setSelection so the baseline matches the restored mirror.
		now_urlSpinner_position = url_Spinner.getSelectedItemPosition();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_program, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add item opens a dialog, but true is returned for every item.
		if (item.getItemId() == R.menuId.menu_add) {
			// createReplaceView builds the content and stores its inputs in fields read by the Add
			// button.
			Dialog dialog = new AlertDialog.Builder(getActivity()).setView(
					createReplaceView(getActivity()))
					.setTitle(R.string.menu_add_hosts_ads_title)
					.setPositiveButton(R.string.dialog_add, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Any reflection failure lands in the catch and is only printed,
								// so neither entry nor checkbox is added.
								field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								String name = name_EditText.getText().toString();
								String url = url_EditText.getText().toString();
								if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
									// keep the dialog open so the input can be corrected
									field.setAccessible(true);
									field.set(dialog, false);
									Toast.makeText(getActivity(), R.string.toast_check_input, Toast.LENGTH_SHORT).show();
								}else {
									// set back to true, so that a valid Add closes the dialog
									field.setAccessible(true);
									field.set(dialog, true);
									// A user entry's version label is the day it was added, in
									// yyyyMMdd form.
									DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
									UpdateDomain ud = new UpdateDomain();
									ud.name = name;
                                    // Flag "1" marks a web address later downloaded by getHost,
                                    // "2" a local file path read by SaveHostsTask.
                                    if (check_radioGroup.getCheckedRadioButtonId() == R.dialog.net_radioButton) {
                                        ud.flag = "1";
                                    }else {
                                        ud.flag = "2";
                                    }
									ud.version = dateFormat.format(new Date());
                                    ud.url = url;
									// Stored in the database first, then shown at once as a box
									// that can be long-pressed for deletion.
									commonDao.addUpdateInfo(ud);
									updateList.add(ud);
									CheckBox cb = new CheckBox(getActivity());
									cb.setTag(ud);
									// Ids come from CommonUtils.getRandom; checkedList and the
									// handler find boxes by them.
									cb.setId(CommonUtils.getRandom());
									cb.setText(name + "--" + ud.version);
									cb.setOnCheckedChangeListener(onCheckedChangeListener);
									cb.setOnLongClickListener(onLongClickListener);
									hosts_group.addView(cb);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}).setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Cancel sets the flag back to true, so a dialog kept open by an
								// invalid Add still closes.
								field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}).create();
			dialog.show();
		}
		return true;
	}

	public void setAdapter() {
		// Cleared first because the boxes below get new random ids; setChecked on them refills the
		// map through the listener.
		checkedList.clear();
		hosts_group.removeAllViews();
		// Stored names such as "a,b," split into ["a","b"]; entries whose name matches a trimmed
		// part start checked.
		String[] temp = MyApplication.sharedPreferences.getString(FiledMark.PREF_NOW_HOSTS_NAME, "").split(",");
		for (int i = 0; i < updateList.size(); i++) {
			UpdateDomain ud = updateList.get(i);
			CheckBox cb = new CheckBox(getActivity());
			cb.setText(ud.getName() + "--" + ud.getVersion());
			// The listener is attached before setChecked so restored checks land in checkedList.
			cb.setOnCheckedChangeListener(onCheckedChangeListener);
			cb.setId(CommonUtils.getRandom());
			cb.setTag(ud);
			if (temp.length!=0) {
				for (int j = 0; j < temp.length; j++) {
					if (temp[j].trim().equals(ud.getName())) {
						cb.setChecked(true);
						break;
					}
				}
			}
			// Only entries with a positive flag can be deleted by a long press.
			if (Integer.valueOf(ud.flag) > 0) {
				cb.setOnLongClickListener(onLongClickListener);
			}
			hosts_group.addView(cb);
		}
	}

	/**
	 * A successful download passes the body to SaveHostsTask with the entry's flag. A failure
	 * records the checkbox id in errors, sends message 0 and then counts as finished.
	 */
	private void getHost(final int key, String url, final int isMerger) {
		try {
				// Volley delivers both callbacks on the main thread.
				rQueue.add(new StringRequest(url, new Response.Listener<String>() {
	
				@Override
				public void onResponse(String response) {
					// Looks the entry up again by key to pass its flag as an int, which picks the
					// task's saving path.
					new  SaveHostsTask(Integer.valueOf(checkedList.get(key).getFlag()), response, key).execute();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (error != null) {
						errors.append(key).append(",");
						// 0 shows the error toast; 1 still counts the source as finished so the
						// total can be reached.
						handler.sendEmptyMessage(0);
						handler.sendEmptyMessage(1);
						error.printStackTrace();
					}
				}
			}));
            rQueue.start();
		} catch (Exception e) {
			e.printStackTrace();
			// An exception while queuing is handled the same way as a failed download.
			errors.append(key).append(",");
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(1);
		}
	}

	private void getCheckVersion(int update)
	{
		// Mirror position 1 has its cache cleared so the check sees the server's current data.
		if (url_Spinner.getSelectedItemPosition() == 1) {
			rQueue.getCache().clear();
		}
			// Requests JSON from UPDATE_URLS at the selected position; the response is read for
			// flag, version, log and updateUrl.
			rQueue.add(new MyJsonObjectRequest(FiledMark.UPDATE_URLS[url_Spinner.getSelectedItemPosition()], null, new Response.Listener<JSONObject>()
			{

				@Override
				public void onResponse(JSONObject response)
				{
					// Dismissed first, so every response path ends the loading state.
					loadingDialog.dismiss();
					try {
						if (response == null) {
							Toast.makeText(getActivity(), R.string.toast_get_update_error, Toast.LENGTH_SHORT).show();
						} else if (response.has("flag") && CommonUtils.getPackageCode() < Integer.valueOf(response.getString("flag"))) {
							// Reached when "flag" is above this app's package code; the app is too
							// old for the list and nothing is stored.
							Toast.makeText(getActivity(), R.string.toast_version_low, Toast.LENGTH_SHORT).show();
						} else {
							// Versions are compared as strings for change and as integers for
							// direction: stored "5" with received "7" shows the log, received "3"
							// hides it, yet both replace the list.
							if (response.has("version") && !netVersion.equals(response.getString("version"))) {
								log = response.getString("log");
								if (Integer.valueOf(response.getString("version")) > Integer.valueOf(netVersion)) {
									Toast.makeText(getActivity(), R.string.toast_updateinfo, Toast.LENGTH_LONG).show();
									// The stub is inflated only once; later calls find the
									// inflated log view by id.
									if (log_viewStub==null) {
										log_viewStub = (ViewStub) view.findViewById(R.main.log_ViewStub);
										log_viewStub.inflate();
									}
									TextView log_TextView = (TextView) view.findViewById(R.log.content_TextView);
									log_TextView.setText(Html.fromHtml(log));
								} else {
									if (log_viewStub!=null) {
										log_viewStub.setVisibility(View.GONE);
									}
								}
								// Version and mirror position are persisted so fillView restores
								// them after a restart.
								netVersion = response.getString("version");
								MyApplication.getInstance()
								.sharedPreferences
								.edit()
								.putString(FiledMark.PREF_NET_VERSION, netVersion)
								.commit();
								MyApplication.getInstance()
								.sharedPreferences
								.edit()
								.putInt(FiledMark.PREF_NOW_UPDATE_URL, url_Spinner.getSelectedItemPosition())
								.commit();
								JSONArray jsonArray = response.getJSONArray("updateUrl");
								// The stored list is replaced wholesale: old rows deleted, then
								// each array item added with its name, url and version.
								commonDao.delUPdateInfo();
								updateList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									UpdateDomain ud = new UpdateDomain();
									ud.name = jsonObject.getString("name");
									ud.url = jsonObject.getString("url");
									ud.version = jsonObject.getString("version");
									commonDao.addUpdateInfo(ud);
								}
								// updateList is replaced by a list read back from the database
								// rather than refilled in place.
								updateList = commonDao.getUpdateList();
								setAdapter();
							} else {
								// Same version but a different stored mirror: the list is still
								// reloaded from this response and the new position saved; with the
								// same mirror nothing changes.
								if (MyApplication.sharedPreferences.getInt(
										FiledMark.PREF_NOW_UPDATE_URL, 0) != url_Spinner
										.getSelectedItemId()) {
									if (Integer.valueOf(response.getString("version")) > Integer.valueOf(netVersion)) {
										Toast.makeText(getActivity(), R.string.toast_updateinfo, Toast.LENGTH_LONG).show();
										if (log_viewStub==null) {
											log_viewStub = (ViewStub) view.findViewById(R.main.log_ViewStub);
											log_viewStub.inflate();
										}
										TextView log_TextView = (TextView) view.findViewById(R.log.content_TextView);
										log_TextView.setText(Html.fromHtml(log));
									} else {
										if (log_viewStub!=null) {
											log_viewStub.setVisibility(View.GONE);
										}
									}
									MyApplication.getInstance()
									.sharedPreferences
									.edit()
									.putInt(FiledMark.PREF_NOW_UPDATE_URL, url_Spinner.getSelectedItemPosition())
									.commit();
									JSONArray jsonArray = response.getJSONArray("updateUrl");
									netVersion = response.getString("version");
									commonDao.delUPdateInfo();
									updateList.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										UpdateDomain ud = new UpdateDomain();
										ud.name = jsonObject.getString("name");
										ud.url = jsonObject.getString("url");
										ud.version = jsonObject.getString("version");
										commonDao.addUpdateInfo(ud);
									}
									updateList = commonDao.getUpdateList();
									setAdapter();
									Toast.makeText(getActivity(), R.string.toast_no_updateinfo, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getActivity(), R.string.toast_no_updateinfo, Toast.LENGTH_LONG).show();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, errorListener));
            rQueue.start();
	}

	private void showChooser() {
		// Builds a get-content intent from the file chooser library and wraps it in a system
		// chooser titled with the select-hosts text.
		Intent target = FileUtils.createGetContentIntent();
	    Intent intent = Intent.createChooser(
	            target, getText(R.string.toast_select_hosts));
	    try {
	        // With no app to handle it the exception is swallowed and the address field stays as
	        // it was.
	        startActivityForResult(intent, REQUEST_CODE);
	    } catch (ActivityNotFoundException e) {
	    	
	    }
	}

	private void changeHosts(int isMerger) {
		// "0" means no version check has succeeded yet.
		if (!netVersion.equals("0")) {
			// Deleting the cache makes each run start from a fresh file.
			File file = new File(CommonUtils.CACHE_TEMP);
			if (file.exists()) {
				file.delete();
			}
			// Merge mode first writes the parsed current system hosts entries into the cache;
			// replace mode starts with none.
			if (isMerger == 1) {
				List<HostsDomain> temps = new ArrayList<HostsDomain>();
				try {
					CommonUtils.readHosts(FiledMark.SYSTEM_HOSTS_PATH, temps);
					CommonUtils.saveValidResult(temps, CommonUtils.CACHE_TEMP);
				} catch (IOException e) {
					// A read failure is only printed; the run continues without the old entries.
					e.printStackTrace();
				}
			}
			// A new failure buffer for this run, which must exist before any source can append to
			// it.
			errors = new StringBuffer();
			backUpHosts(isMerger);
		} else {
			Toast.makeText(getActivity(), R.string.toast_first_update, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Both buttons start the same source loop; only the backup button first copies the hosts file
	 * into the backup directory under a name ending in the current time in milliseconds.
	 */
	private void backUpHosts(final int isMerger){
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title)
				.setMessage(R.string.dialog_backup_message)
				.setNegativeButton(R.string.dialog_no_update_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadingDialog.show();
						Iterator<Map.Entry<Integer, UpdateDomain>> iter = checkedList.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, UpdateDomain> entry = iter.next();
							// Local-file entries are read by a background task, all others
							// downloaded; either way the source ends with a finish message.
							if (entry.getValue().getFlag().equals("2")) {
								new SaveHostsTask(2, null, entry.getKey()).execute();
							} else {
								getHost(entry.getKey(), entry.getValue().getUrl(), isMerger);
							}
						}
					}
				}).setPositiveButton(R.string.dialog_backup_ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							loadingDialog.show();
							// If the backup throws, no source starts and the catch closes the
							// loading dialog instead.
							CommonUtils.hostsToBackup(CommonUtils.CACHE_BACKUP_PATH, "/hosts"+System.currentTimeMillis());
							Iterator<Map.Entry<Integer, UpdateDomain>> iter = checkedList.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<Integer, UpdateDomain> entry = iter.next();
								if (entry.getValue().getFlag().equals("2")) {
									new  SaveHostsTask(2, null, entry.getKey()).execute();
								}else {
									getHost(entry.getKey(), entry.getValue().getUrl(), isMerger);
								}
							}
						} catch (Exception e) {
							loadingDialog.dismiss();
							Toast.makeText(getActivity(), R.string.toast_backup_error, Toast.LENGTH_SHORT).show();
						}
					}
				}).create().show();
	}
	
	private View createReplaceView(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.update_add_hosts_dialog, null);
		// These fields are overwritten each time the dialog is built and read later by the Add
		// button.
		check_radioGroup = (RadioGroup) view.findViewById(R.dialog.check_radioGroup);
		name_EditText = (EditText) view.findViewById(R.dialog.name);
		url_EditText = (EditText) view.findViewById(R.dialog.url);
		check_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId()) {
				// Local: the field cannot be typed in; tapping it opens the file chooser, whose
				// path arrives in onActivityResult.
				case R.dialog.local_radioButton:
					url_EditText.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            showChooser();
                        }
                    });
					url_EditText.setClickable(true);
					url_EditText.setFocusable(false);
					url_EditText.setFocusableInTouchMode(false);
					// Clears any typed address so only a chosen path is kept.
					url_EditText.setText("");
					url_EditText.setHint(R.string.check_select_hint);
					break;

				case R.dialog.net_radioButton:
					// Web: typing works again and the chooser click is removed; existing text is
					// kept.
					url_EditText.setClickable(false);
					url_EditText.setFocusable(true);
					url_EditText.setFocusableInTouchMode(true);
					url_EditText.setOnClickListener(null);
					url_EditText.setHint(R.string.input_ads_hint);
					break;
				default:
					break;
				}
			}
		});
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Undoes the receiver registration and request queue set up in onCreate.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		rQueue.stop();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Page timing for analytics, paired with onPageStart in onResume.
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        case REQUEST_CODE:
            // If the file selection was successful
            if (resultCode == getActivity().RESULT_OK) {
                if (data != null) {
                    // Get the URI of the selected file
                    final Uri uri = data.getData();
                    
                    Log.i(TAG, "Uri = " + uri.toString());
                    try {
                        // Get the file path from the URI
                        final String path = FileUtils.getPath(getActivity(), uri);
                        // Puts the resolved path into the add dialog's address field, read later
                        // by the Add button.
                        url_EditText.setText(path);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.toast_get_path_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Saves one checked source into the cache off the main thread, then reports it finished to the
	 * handler.
	 */
	class SaveHostsTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Flag 0 or 1: data is a downloaded body; flag 2: data is null and the entry's url is a
		 * local file path.
		 */
		private int flag;
		private String data;
		private int key;
		
		public SaveHostsTask(int flag, String data, int key) {
			this.flag = flag;
			this.data = data;
			this.key = key;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground returns, whatever happened there.
			handler.sendEmptyMessage(1);
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			if (flag<2) {
				// A body that fails to save marks the key failed and triggers the error toast.
				if (!CommonUtils.saveValidResult(data, CommonUtils.CACHE_TEMP, true)) {
					errors.append(key).append(",");
					handler.sendEmptyMessage(0);
				}
			}else if (flag==2) {
				List<HostsDomain> temps = new ArrayList<HostsDomain>();
				try {
					// Reads the local file named by the entry's url and saves its parsed entries
					// into the cache.
					CommonUtils.readHosts(checkedList.get(key).getUrl(), temps);
					CommonUtils.saveValidResult(temps, CommonUtils.CACHE_TEMP);
				} catch (IOException e) {
					// A read failure marks the key failed but sends no message 0, so no error
					// toast appears; the handler still unchecks the box at the end.
					errors.append(key).append(",");
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
	}
}
