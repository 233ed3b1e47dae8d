/*
 * Shows the settings screen built from the myapppreferences XML resource; MainTabActivity opens it
 * as its Setting_TAB tab.
 */
package com.rt.main.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rt.main.R;
import com.rt.utils.CommonUtils;

public class SettingActivity extends PreferenceActivity {
	private CommonUtils comUtils = new CommonUtils(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.myapppreferences);
	}
}
