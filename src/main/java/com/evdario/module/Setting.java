/*
 * Settings screen built from R.xml.settings, with this activity listening for clicks and value
 * changes on two entries: the auto-play checkbox and the language list. Both handlers compare the
 * preference key against the same string resources and only log the matching key, so behaviour
 * comes from the XML and the preference framework.
 */
package com.evdario.module;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import me.misavex.library.newconceptuu.R;

public class Setting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private SharedPreferences prefs = null;
	private CheckBoxPreference autoPlayPref = null;
	private ListPreference langPref = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);// 从xml里加载设置文件

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The keys come from string resources shared with the XML, and the casts require the XML
		// to declare these keys as a checkbox and a list preference; a missing key would leave
		// null here and fail on the listener calls below.
		autoPlayPref = (CheckBoxPreference) findPreference(getString(R.string.set_auto_key));
		langPref = (ListPreference) findPreference(getString(R.string.set_lang_key));
		autoPlayPref.setOnPreferenceChangeListener(this);
		autoPlayPref.setOnPreferenceClickListener(this);
		langPref.setOnPreferenceClickListener(this);
		langPref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// 点击事件
		if (preference.getKey().equals(getString(R.string.set_auto_key))) {
			Log.e("Setting", getString(R.string.set_auto_key));
		} else if (preference.getKey().equals(getString(R.string.set_lang_key))) {
			Log.e("Setting", getString(R.string.set_lang_key));
		}
		// Returning true marks the click as handled for either key.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// 选项值改变事件
		if (preference.getKey().equals(getString(R.string.set_auto_key))) {
			Log.e("Setting", getString(R.string.set_auto_key));
		} else if (preference.getKey().equals(getString(R.string.set_lang_key))) {
			Log.e("Setting", getString(R.string.set_lang_key));
		}
		// Returning true lets the framework accept and store newValue; returning false would
		// reject the change for that preference.
		return true;
	}

}
