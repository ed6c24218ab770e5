/*
 * Static helpers for the hosts workflow. initCreateCache must run first, because the other methods
 * write into the paths it sets. readHosts and saveHosts load and write a hosts file line by line;
 * the system hosts is written as a cache copy that restoreToHosts pushes in with root. getTextIP
 * builds a host-to-IP map, mergerVaildIP filters it by a given list of IPs, and saveValidResult
 * writes it back as hosts lines. The remaining helpers ping, list backups and cover small dialog,
 * version and task chores.
 */
package net.briterix.client.synchost.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.common.FiledMark;
import net.briterix.client.synchost.domain.BackupFileDomain;
import net.briterix.client.synchost.domain.HostsDomain;
import net.briterix.client.utils.RootUtils;

/**
 * 公共工具：缓存目录、hosts文件读写、ping、root写入系统hosts
 */
public class CommonUtils {

	/**
	 * These paths are static and stay null until initCreateCache runs.
	 */
	public static String CACHE_PATH;// 缓存目录
	public static String CACHE_TEMP;// 汇集各个Hosts源的临时文件
	public static String CACHE_BACKUP_PATH;// 备份目录
	public static String CACHE_PROGRAM_PATH;// 方案目录

	private static final String IP = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	/**
	 * 初始化缓存目录
	 */
	public static void initCreateCache(Context context) {
		CACHE_PATH = context.getCacheDir().getPath();
		CACHE_TEMP = CACHE_PATH + "/temp";
		CACHE_BACKUP_PATH = CACHE_PATH + "/backup";
		CACHE_PROGRAM_PATH = CACHE_PATH + "/program";
		// Only the backup and program folders are created. The temp file and the system hosts copy
		// go straight into the cache dir, which getCacheDir already provides.
		new File(CACHE_BACKUP_PATH).mkdirs();
		new File(CACHE_PROGRAM_PATH).mkdirs();
	}

	public static void saveFile(InputStream is, String path) throws IOException {
		try {
			RootUtils.copyStream(is, new FileOutputStream(path));
		} finally {
			// closed here too, for when the file can't be opened
			is.close();
		}
	}

	/**
	 * 读取文件的每一行，index为行号
	 */
	public static List<HostsDomain> readHosts(String path, List<HostsDomain> list) throws IOException {
		// Appends to the caller's list and returns that same list, so lines from several files can
		// be gathered in one list.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			int index = 0;
			for (String line; (line = reader.readLine()) != null;) {
				// Every line is kept, including comments and blanks, with its zero-based line
				// number.
				list.add(new HostsDomain(line, null, index++));
			}
		} finally {
			reader.close();
		}
		return list;
	}

	/**
	 * 写回未删除的行，系统hosts经root写入
	 */
	public static boolean saveHosts(List<HostsDomain> list, String path) {
		// The system hosts is not written directly. Its new content goes to CACHE_PATH/hosts, and
		// saveToHosts then copies it in with root.
		String target = FiledMark.SYSTEM_HOSTS_PATH.equals(path) ? CACHE_PATH + "/hosts" : path;
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(target), "UTF-8");
			for (HostsDomain hd : list) {
				if (!hd.isRemove()) {
					writer.write(hd.getName() + "\n");
				}
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// For any other path the write is the whole job, so the result is true. For the system
		// hosts, the result is whether the root copy succeeded.
		return target.equals(path) || saveToHosts(target);
	}

	public static void AddHosts(String line, String path) throws Exception {
		List<HostsDomain> list = readHosts(path, new ArrayList<HostsDomain>());
		// The new line gets the next index, one past the last line read.
		list.add(new HostsDomain(line, null, list.size()));
		if (!saveHosts(list, path)) {
			throw new IOException(path);
		}
	}

	/**
	 * 文本是否以IPv4地址开头
	 */
	public static boolean isIp(String text) {
		return text.trim().matches(IP + "(\\s.*)?");
	}

	/**
	 * hosts行的{ip, 域名}
	 */
	public static String[] splitIpAndHost(String line) {
		String[] parts = line.trim().split("\\s+");
		return new String[] { parts[0], parts.length > 1 ? parts[1] : "" };
	}

	public static boolean isValid(String ip, String host) {
		return ip.trim().matches(IP) && !TextUtils.isEmpty(host.trim());
	}

	/**
	 * 读取hosts：validResult为域名到其IP（逗号分隔），ipList为每个IP一次
	 */
	public static void getTextIP(String path, HashMap<String, String> validResult, List<String> ipList) throws Exception {
		for (HostsDomain hd : readHosts(path, new ArrayList<HostsDomain>())) {
			if (!isIp(hd.getName())) {
				continue;
			}
			String[] parts = hd.getName().trim().split("\\s+");
			String ip = parts[0];
			// Host names stop at the first token starting with #, so a trailing comment adds no
			// hosts.
			for (int i = 1; i < parts.length && !parts[i].startsWith("#"); i++) {
				String ips = validResult.get(parts[i]);
				if (ips == null) {
					validResult.put(parts[i], ip);
				} else if (!Arrays.asList(ips.split(",")).contains(ip)) {
					validResult.put(parts[i], ips + "," + ip);
				}
			}
			// ipList keeps each IP once, in the order first seen.
			if (!ipList.contains(ip)) {
				ipList.add(ip);
			}
		}
	}

	/**
	 * 每个域名只留下validList中的IP，没有的域名去掉
	 */
	public static void mergerVaildIP(HashMap<String, String> validResult, ArrayList<String> validList) {
		// An explicit iterator lets entries be removed while the map is walked.
		Iterator<Map.Entry<String, String>> iter = validResult.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			StringBuilder ips = new StringBuilder();
			for (String ip : entry.getValue().split(",")) {
				if (validList.contains(ip)) {
					ips.append(ips.length() == 0 ? "" : ",").append(ip);
				}
			}
			if (ips.length() == 0) {
				iter.remove();
			} else {
				entry.setValue(ips.toString());
			}
		}
	}

	public static void saveValidResult(HashMap<String, String> validResult, String path) throws IOException {
		// Overwrites the file with one "ip host" line per IP, in the map's iteration order.
		Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		for (Map.Entry<String, String> entry : validResult.entrySet()) {
			for (String ip : entry.getValue().split(",")) {
				writer.write(ip + " " + entry.getKey() + "\n");
			}
		}
		writer.close();
	}

	/**
	 * 把文本中的hosts条目加到文件
	 */
	public static boolean saveValidResult(String data, String path, boolean append) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
			// Splits on LF or CRLF and keeps only lines that start with an address, so markup and
			// commented lines are dropped.
			for (String line : data.split("\r?\n")) {
				if (isIp(line)) {
					writer.write(line.trim() + "\n");
				}
			}
			writer.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void saveValidResult(List<HostsDomain> list, String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (HostsDomain hd : list) {
			// Joins the names so that the text variant filters them and appends them to the file.
			sb.append(hd.getName()).append('\n');
		}
		if (!saveValidResult(sb.toString(), path, true)) {
			throw new IOException(path);
		}
	}

	/**
	 * ping count次，返回平均响应时间(ms)，无响应时为空
	 */
	public static String doPingCmd(String ip, int count) {
		String avg = "";
		try {
			// Error output is merged into the same stream, so reading it to the end drains both
			// before waitFor.
			Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), ip).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				// rtt min/avg/max/mdev = 0.031/0.042/0.053/0.009 ms
				if (line.contains("min/avg/max")) {
					// From the summary line, the text after = is trimmed and split on /. Index 1
					// is the average, 0.042 in the sample.
					avg = line.split("=")[1].trim().split("/")[1];
				}
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays empty if no summary line appears or the command fails, since the exception is only
		// printed.
		return avg;
	}

	public static boolean isGetRoot() {
		// On failure a short toast tells the user, and the caller only sees false.
		if (RootTools.isAccessGiven()) {
			return true;
		}
		Toast.makeText(MyApplication.getContext(), R.string.toast_get_root_Failure, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * 以root把文件写到系统hosts
	 */
	public static boolean saveToHosts(String path) {
		try {
			// Any exception from the root copy is turned into false rather than thrown.
			restoreToHosts(path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void restoreToHosts(String path) throws Exception {
		// A missing source stops the copy before any command runs, so the system hosts is left as
		// it is.
		if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		String hosts = FiledMark.SYSTEM_HOSTS_PATH;
		// With isJavaAsRoot, RootUtils is run under dalvikvm with argument i to copy the file.
		// Otherwise shell commands run in order: remount /system writable, open the file's mode,
		// cat the source over it, set mode and owner back, then remount read-only.
		if (MyApplication.isJavaAsRoot()) {
			MyApplication.getInstance().runCommand("dalvikvm -cp " + MyApplication.getJavaLibsPath() + " "
					+ RootUtils.class.getName() + " i " + path + " " + hosts);
		} else {
			MyApplication.getInstance().runCommand("mount -o remount," + FiledMark.MOUNT_RW + " /system",
					FiledMark.SHELL_CHMMOD_777 + " " + hosts,
					"cat " + path + " > " + hosts,
					FiledMark.SHELL_CHMMOD_664 + " " + hosts,
					FiledMark.SHELL_CHOWN + " " + hosts,
					"mount -o remount," + FiledMark.MOUNT_RO + " /system");
		}
	}

	/**
	 * 把系统hosts复制到 dir + name
	 */
	public static void hostsToBackup(String dir, String name) throws Exception {
		// name is joined to dir as it is, so it has to start with a separator, as in "/hosts1".
		RootUtils.saveFile(FiledMark.SYSTEM_HOSTS_PATH, dir + name);
	}

	public static List<BackupFileDomain> getBackupfiles(String dir) {
		List<BackupFileDomain> list = new ArrayList<BackupFileDomain>();
		File[] files = new File(dir).listFiles();
		// listFiles returns null when dir is missing or is not a directory, which yields an empty
		// list.
		if (files != null) {
			for (File file : files) {
				BackupFileDomain bfd = new BackupFileDomain();
				bfd.fileName = file.getName();
				bfd.filePath = file.getPath();
				bfd.time = file.lastModified();
				list.add(bfd);
			}
		}
		return list;
	}

	public static ProgressDialog getLoading(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getText(R.string.loading));
		// The dialog cannot be cancelled, so the caller has to dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * 用作控件id的正随机数，小于aapt生成的资源id
	 */
	public static int getRandom() {
		// nextInt gives 0 to 0xFFFFFE, so the result runs from 1 to 0xFFFFFF.
		return new Random().nextInt(0x00FFFFFF) + 1;
	}

	public static int getPackageCode() {
		Context context = MyApplication.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to 0 when the package can't be found.
			return 0;
		}
	}

	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		// Runs on the shared thread pool, so tasks run side by side instead of one after another
		// on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
