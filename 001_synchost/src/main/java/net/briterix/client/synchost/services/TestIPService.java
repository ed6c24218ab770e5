/*
 * Runs one hosts-file IP test on a background thread at a time and reports the outcome to the UI.
 * onStartCommand resets the shared lists and starts the thread. The thread fills validResult and
 * ipList from the system hosts file, then pings each IP and stores every result through
 * ipResultDataHelper. It merges the reachable IPs into validResult, saves them to a cache file,
 * and posts message 0 to the main-thread handler. The isRun flag lets onDestroy stop the loops,
 * and bound clients reach the instance through LocalBinder.
 */
package net.briterix.client.synchost.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.db.dao.IpResultDataHelper;
import net.briterix.client.synchost.domain.IpResultDomain;
import net.briterix.client.synchost.utils.CommonUtils;

/**
 * @description 测试IP服务
 */
public class TestIPService extends Service {
	/**
	 * Set by onStartCommand and cleared by onDestroy; the scan thread checks it after each ping,
	 * so a stop takes effect only once the current ping ends.
	 */
	private boolean isRun;
	/**
	 * Elapsed milliseconds of the ping and save phase, written by the scan thread just before it
	 * posts message 0.
	 */
	private long end;
	private List<String> ipList = new ArrayList<String>();
	private ArrayList<String> validList = new ArrayList<String>();
	private HashMap<String, String> validResult = new HashMap<String, String>();
	private ArrayList<String> errorList = new ArrayList<String>();
	/**
	 * Ping count passed to every doPingCmd call, re-read from MyApplication on each start.
	 */
	private int testNum = 1;

	// 用于保存结果到数据库
	private IpResultDataHelper ipResultDataHelper;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// 任务是否完成的处理
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 服务完成
				// Integer division truncates the time to whole seconds, e.g. 12345 ms becomes 12.
				long temp = end / 1000;
				Toast.makeText(
						MyApplication.getContext(),
						MyApplication.getStringFormat(
								R.string.toast_ip_tesing_end, temp),
						Toast.LENGTH_LONG).show();
				MyApplication.sharedPreferences
						.edit().putString("time", String.valueOf(temp))
						.commit();
				MyApplication.sharedPreferences
						.edit().putLong("scantime", System.currentTimeMillis())
						.commit();
				// 发送广播通知广播接受器以及更新ui
				sendBroadcast(new Intent(FiledMark.BR_TESTIP_RESULT).putExtra("time",
						String.valueOf(temp)));
				// 清除缓存的测试结果
				ipList.clear();
				validList.clear();
				validResult.clear();
				errorList.clear();
				// 最后停止服务
				stopSelf();
				break;
			case 1: // 读取hosts异常
				Toast.makeText(MyApplication.getContext(),
						"读取hosts失败", Toast.LENGTH_SHORT).show();
				stopSelf();
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well; the base version
			// does nothing here.
			return false;
		}
	});

	public class LocalBinder extends Binder {
		public TestIPService getService() {
			return TestIPService.this;
		}
	}

	/**
	 * The same instance is returned to every client by onBind.
	 */
	public Binder binder = new LocalBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a scan runs leaves that scan alone: no second thread, no lists cleared
		// under it.
		if (isRun) {
			return super.onStartCommand(intent, flags, startId);
		}
		ipResultDataHelper = new IpResultDataHelper(this);
		ipList.clear();
		validList.clear();
		validResult.clear();
		errorList.clear();
		MyApplication.sharedPreferences.edit()
				.putString("time", "").commit();
		testNum = MyApplication.getTestNum();
		isRun = true;
		// The scan thread starts only after the helper, the lists and the settings it uses are set.
		new Thread(runnable).start();
		return super.onStartCommand(intent, flags, startId);
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// 从本地hosts中读取ip地址，并发送ui更新
				CommonUtils.getTextIP(FiledMark.SYSTEM_HOSTS_PATH, validResult, ipList);
			} catch (Exception e) {
				// On a read failure the thread ends without message 0, so "time" stays empty;
				// message 1 stops the service.
				handler.sendEmptyMessage(1);
				e.printStackTrace();
				return;
			}

			updateUI();
			long start = System.currentTimeMillis();
			// Status 0 marks an IP that replied with a timing and 1 one that did not. Each result
			// is inserted before isRun is checked, so the last IP tested is kept even when the
			// scan is stopped.
			for (String item : ipList) {
				String timeOut = CommonUtils.doPingCmd(item, testNum);
				if (!TextUtils.isEmpty(timeOut)) {
					validList.add(item);
					ipResultDataHelper.insert(new IpResultDomain(item,
							0, timeOut));
				} else {
					errorList.add(item);
					ipResultDataHelper.insert(new IpResultDomain(item,
							1, timeOut));
				}
				if (!isRun) {
					return;
				}
			}
			// Failed IPs get a second chance: any that now replies is added to validList and its
			// row is updated to status 0, while it stays in errorList.
			if (MyApplication.isTestErrorList()) {// 是否测试无效ip
				for (String errorItem : errorList) {
					String timeOut = CommonUtils.doPingCmd(errorItem, testNum);
					if (!TextUtils.isEmpty(timeOut)) {
						validList.add(errorItem);
						ipResultDataHelper.update(new IpResultDomain(errorItem,
								0, timeOut));
					}
					if (!isRun) {
						return;
					}
				}
			}

			// 合并有效ip并保存结果
			try {
				// Runs only after both passes, so retested IPs are merged too.
				CommonUtils.mergerVaildIP(validResult, validList);
				CommonUtils
						.saveValidResult(validResult,
								TestIPService.this.getCacheDir().getPath()
										+ "/validhosts");
			} catch (IOException e) {
				// A save failure is only logged; message 0 is still sent and reports completion.
				e.printStackTrace();
			}
			// Timing starts after the hosts read and updateUI, so it covers the pings, the merge
			// and the save.
			end = System.currentTimeMillis() - start;
			// 发送ui更新处理
			handler.sendEmptyMessage(0);
		}
	};

	// 保存测试进度并发送广播更新ui
	private void updateUI() {
		Intent intent = new Intent();
		intent.setAction(FiledMark.BR_TESTIP_UPDATE_UI);
		StringBuffer sb = new StringBuffer();
		// Stored as "valid,total", e.g. 3 map entries and 40 IPs give "3,40". It is written once,
		// before any ping.
		sb.append(validResult.size()).append(",").append(ipList.size());
		MyApplication.sharedPreferences
				.edit()
				.putString("ipresult", sb.toString())
				.commit();
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Only stops the scan loops; a ping already running finishes first.
		isRun = false;
		super.onDestroy();
	}

}
