/*
 * Preference screen backed by the MOTORBIKESPEED_PREFERENCES file, the same one the main activity
 * reads for key_unit and key_speech_frequency.
 */
package com.nornetor.motorbikespeed;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Speech interval in seconds, used when no value is stored or 0 is sent.
	 */
	public final static int DEFAULT_SPEECH_INTERVAL = 10;
	public final static String MOTORBIKESPEED_PREFERENCES = "motorbikespeed_preferences";
	
	
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // The file name must be set before addPreferencesFromResource so the preferences are read
        // from and stored in that file.
        getPreferenceManager().setSharedPreferencesName(MOTORBIKESPEED_PREFERENCES);
        
        addPreferencesFromResource(R.xml.motorbikespeed_prefs);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
	}


	
}
