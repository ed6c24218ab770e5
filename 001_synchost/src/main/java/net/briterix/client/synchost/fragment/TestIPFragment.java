package net.briterix.client.synchost.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.umeng.analytics.MobclickAgent;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.adapter.IpResultAdapter;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.db.dao.IpResultDataHelper;
import net.briterix.client.synchost.domain.IpResultDomain;
import net.briterix.client.synchost.services.TestIPService;
import net.briterix.client.synchost.utils.CommonUtils;

/**
 * Shows the host and IP counts and the list of IP test results, and lets the user start a full
 * scan, retest one IP or write the valid results into the hosts file.
 */
public class TestIPFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	private View view;
	/**
	 * 更新按钮
	 */
	private Button change_Button;
	/**
	 * 开始按钮
	 */
	private ToggleButton start_Buton;
	/**
	 * 扫描进度条
	 */
	private SmoothProgressBar loading_bar;
	private TextView hostsIpNum_TextView,hostsNum_TextView,ipValidNum_TextView,result_time_TextView,scan_time_TextView;
	private ListView listView;
	public static List<String> ipList=new ArrayList<String>();
	public static ArrayList<String> validList=new ArrayList<String>();
	public static  HashMap<String,String> validResult=new HashMap<String, String>();
	private String resultTime,validPath;
	private IpResultDataHelper ipResultDataHelper;
	private IpResultAdapter resultAdapter;
	private ProgressDialog loadingDialog;
	private boolean isSingleTest=false;
	private static final String TAG="TestIPFragment";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter =new IntentFilter();
		filter.addAction(FiledMark.BR_TESTIP_UPDATE_UI);
		filter.addAction(FiledMark.BR_TESTIP_RESULT);
		// The receiver is registered here and removed in onDestroy, so broadcasts still arrive
		// while the fragment is stopped.
		getActivity().registerReceiver(broadcastReceiver, filter);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ipResultDataHelper=new IpResultDataHelper(MyApplication.getContext());
		// The inflated view is kept across calls, so fillView and its loader setup run only once
		// per fragment instance.
		if (view==null) {
			view=inflater.inflate(R.layout.testip_list, null);
			
			fillView();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	}

	private void fillView() {
		hostsIpNum_TextView=(TextView)view.findViewById(R.testip.hosts_ip_num_TextView);
		hostsNum_TextView=(TextView)view.findViewById(R.testip.hosts_num_TextView);
		ipValidNum_TextView=(TextView)view.findViewById(R.testip.ip_valid_num_TextView);
		result_time_TextView=(TextView)view.findViewById(R.testip.result_time_TextView);
		scan_time_TextView=(TextView)view.findViewById(R.testip.scan_time_TextView);
		loading_bar=(SmoothProgressBar)view.findViewById(R.testip.loading_bar);
		listView=(ListView)view.findViewById(R.id.list);
		start_Buton=(ToggleButton)view.findViewById(R.testip.start_Button);
		change_Button=(Button)view.findViewById(R.testip.change_Button);
		start_Buton.setOnClickListener(onClickListener);
		change_Button.setOnClickListener(onClickListener);
		resultAdapter=new IpResultAdapter(getActivity(),onClickListener);
		listView.setAdapter(resultAdapter);
		getLoaderManager().initLoader(0, null, this);
		// This path is also the file that SaveHostsTask rebuilds, so both branches of that task
		// write the same file into hosts.
		validPath=getActivity().getCacheDir().getPath()+"/validhosts";
		// Message 0 fills the host counts right away instead of waiting for the next
		// BR_TESTIP_UPDATE_UI broadcast.
		handler.sendEmptyMessage(0);
	}
	@Override
	public void onStart() {
		if (isServiceRunning()) {
			loading_bar.setVisibility(View.VISIBLE);
			start_Buton.setChecked(true);
		}
		// A non-empty saved time means a scan has finished before; message 1 runs after onStart
		// and shows that finished state.
		resultTime=MyApplication.sharedPreferences.getString("time", "");
		if (!TextUtils.isEmpty(resultTime)) {
			handler.sendEmptyMessage(1);
		}
		super.onStart();
	}
	private Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				String str=MyApplication.sharedPreferences.getString("ipresult", "");
				if (!TextUtils.isEmpty(str)) {
					// "ipresult" holds the host count, then the IP count, separated by a comma,
					// e.g. "12,30" shows 12 hosts and 30 IPs.
					String [] temp=str.split(",");
					hostsNum_TextView.setText(MyApplication.getStringFormat(R.string.hosts_num, temp[0]));
					hostsIpNum_TextView.setText(MyApplication.getStringFormat(R.string.hosts_ip, temp[1]));
				}else {
					hostsNum_TextView.setText(MyApplication.getStringFormat(R.string.hosts_num, 0));
					hostsIpNum_TextView.setText(MyApplication.getStringFormat(R.string.hosts_ip, 0));
				}
				break;
			case 1:
				loading_bar.setVisibility(View.GONE);
				start_Buton.setChecked(false);
				change_Button.setEnabled(true);
				result_time_TextView.setText(MyApplication.getStringFormat(R.string.result_time, resultTime));
				long scantime=MyApplication.sharedPreferences.getLong("scantime", 0);
				// A scantime of 0 means no scan has been stored, so the scan time line stays
				// hidden.
				if (scantime>0) {
					scan_time_TextView.setText(MyApplication.getStringFormat(R.string.scan_time,DateUtils.getRelativeTimeSpanString(scantime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString()));
					scan_time_TextView.setVisibility(View.VISIBLE);
				}
				result_time_TextView.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			return false;
		}
	});
	public View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.testip.start_Button:
				final Intent intent=new Intent(getActivity(), TestIPService.class);
				// The toggle has already flipped when this runs, so checked means the user asked
				// to start a scan.
				if (start_Buton.isChecked()) {
					if (isServiceRunning()) {
						Toast.makeText(getActivity(), R.string.toast_ip_tesing, Toast.LENGTH_SHORT).show();
					}else {
						// Old results are cleared before the service starts. The change button
						// stays disabled until message 1 re-enables it.
						ipResultDataHelper.deleteAll();
						loading_bar.setVisibility(View.VISIBLE);
						result_time_TextView.setVisibility(View.INVISIBLE);
						scan_time_TextView.setVisibility(View.GONE);
						change_Button.setEnabled(false);
						getActivity().startService(intent);
					}
				}else {
					// Unchecking is undone here, and the toggle only clears when the user confirms
					// stop in the dialog.
					start_Buton.setChecked(true);
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title)
					.setMessage(R.string.dialog_testip_now_run_msg)
					.setPositiveButton(R.string.dialog_error_click, null)
					.setNegativeButton(R.string.dialog_stop, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().stopService(intent);
							start_Buton.setChecked(false);
							loading_bar.setVisibility(View.GONE);
						}
					}).create().show();
				}
				break;
			case R.testip.change_Button:
				// Writing the hosts file needs root, so without it the click does nothing.
				if (CommonUtils.isGetRoot()) {
					// Both tasks call show on this dialog in onPreExecute, so it must exist before
					// either task runs.
					if (loadingDialog==null) {
						loadingDialog=CommonUtils.getLoading(getActivity());
					}
					new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title).setMessage(R.string.dialog_testip_update_msg).setPositiveButton(R.string.dialog_confirm_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SaveHostsTask().execute();
						}
					}).setNegativeButton(R.string.dialog_cancel_button, null).create().show();
				}
				break;
				
				
				/**重新测试*/
			case R.item.again_test_Button:
				// A single retest is refused while a full scan is running.
				if (loading_bar.getVisibility()==View.VISIBLE) {
					Toast.makeText(getActivity(), R.string.toast_ip_tesing_single_msg, Toast.LENGTH_SHORT).show();
				}
				else if (loadingDialog==null) {
						loadingDialog=CommonUtils.getLoading(getActivity());
					// The button's tag carries the IP to retest.
					new TestSingleIp(v.getTag().toString()).execute();
				}else {
					new TestSingleIp(v.getTag().toString()).execute();
				}
				break;

			default:
				break;
			}
		}
	};
	class SaveHostsTask extends AsyncTask<Void, Void, Void>{
		
		private boolean isTrue;
		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isTrue) {
				Toast.makeText(getActivity(), R.string.toast_update_ok, Toast.LENGTH_SHORT).show();
			}
			loadingDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// After a single retest, the valid file is rebuilt from the system hosts file plus
			// every row with flag 0 before it is written.
			if (isSingleTest) {
				// These static lists are cleared first so the results from earlier runs are not
				// added twice.
				validList.clear();
				validResult.clear();
				ipList.clear();
				try {
					CommonUtils.getTextIP(FiledMark.SYSTEM_HOSTS_PATH, validResult, ipList);
				} catch (Exception e) {
					// A read failure is only logged, and the merge and save below still run.
					e.printStackTrace();
				}
				Cursor cursor=resultAdapter.getCursor();
				// the adapter may have left the cursor anywhere; start from the first row
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					/**取已测试的可用resulst*/
					int flag=cursor.getInt(cursor.getColumnIndex("flag"));
					if (flag==0) {
						/**添加到 validlist*/
						validList.add(cursor.getString(cursor.getColumnIndex("ip")));
					}
				}
				try {
					CommonUtils.mergerVaildIP(validResult, validList);
					CommonUtils.saveValidResult(validResult, getActivity().getCacheDir().getPath()+"/validhosts");
				} catch (IOException e) {
					e.printStackTrace();
				}
				isTrue=CommonUtils.saveToHosts(validPath);
			}else {
				isTrue=CommonUtils.saveToHosts(validPath);
			}
			return null;
		}
		
	}
	/**
	 * 重新测试单个ip
	 *
	 */
	class TestSingleIp extends AsyncTask<Void, Void, Void>{

		private String ip;
		public TestSingleIp(String ip){
			this.ip=ip;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// An empty result means the ping got no reply, and the row is left unchanged.
			String timeOut=CommonUtils.doPingCmd(ip,MyApplication.getTestNum());

			if (!TextUtils.isEmpty(timeOut)) {
				// This makes the next hosts update rebuild the valid file so it includes this IP.
				isSingleTest=true;
				validList.add(ip);
				ipResultDataHelper.update(new IpResultDomain(ip, 0, timeOut));
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}
		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);

	}
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(broadcastReceiver);
		getLoaderManager().destroyLoader(0);
		super.onDestroy();
	}
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (FiledMark.BR_TESTIP_UPDATE_UI.equals(intent.getAction())) {
				handler.sendEmptyMessage(0);
			}else if (FiledMark.BR_TESTIP_RESULT.equals(intent.getAction())) {
				resultTime=intent.getStringExtra("time");
				// The one-second delay gives the service time to store its results before message
				// 1 reads "scantime".
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};
	private boolean isServiceRunning(){
		ActivityManager manger=(ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// The running service list is searched by class name with no upper limit.
		for (ActivityManager.RunningServiceInfo info:manger.getRunningServices(Integer.MAX_VALUE)) {
			if ("net.briterix.client.synchost.services.TestIPService".equals(info.service.getClassName())) {
				
				return true;
			}

		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);

	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ipResultDataHelper.getCursorLoader();
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// With no rows the last valid count is left as it was, and the count is read from the
		// database rather than from the cursor.
		if (data.getCount()!=0) {
			ipValidNum_TextView.setText(MyApplication.getStringFormat(R.string.hosts_ip_valid,String.valueOf(ipResultDataHelper.getQueryFlag(0))));
		}
		
		resultAdapter.changeCursor(data);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor here before the loader releases it.
		resultAdapter.changeCursor(null);
	}
}
