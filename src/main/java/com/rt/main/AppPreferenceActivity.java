package com.rt.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rt.utils.CommonUtils;

public class AppPreferenceActivity extends PreferenceActivity {
	private CommonUtils comUtils = new CommonUtils(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.myapppreferences);
	}
}
