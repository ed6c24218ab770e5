/*
 * Shows the preference screen from R.xml.preferences and, while the activity is alive, listens to
 * its shared preferences. When the habit preference changes, it sends MyApplication.BR_HABIT as a
 * local broadcast.
 */
package net.briterix.client.synchost.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import net.briterix.client.synchost.R;

/**
 * 偏好设置，菜单位置改变时通知主界面
 */
public class PreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Registered here and unregistered in onDestroy, so the listener is held only for the
		// lifetime of this activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the habit key sends a broadcast, and every other key is ignored. Calling equals on
		// the resource string also copes with a null key.
		if (getString(R.string.preference_habit).equals(key)) {
			MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MyApplication.BR_HABIT));
		}
	}
}
