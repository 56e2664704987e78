/*
 * Persists a list choice of speech interval as an int instead of a string. Each value is converted
 * on the way in and out, so the list still works with strings.
 */
package com.nornetor.motorbikespeed;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of speech intervals in seconds whose choice is stored as an int, since
 * MotorbikeSpeedActivity reads key_speech_frequency with getInt.
 */
public class SpeechIntervalPreference extends ListPreference
{
	public SpeechIntervalPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value)
	{
		// Every entry value of the list must parse as an integer, or Integer.parseInt throws
		// NumberFormatException here.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		// A null default falls back to DEFAULT_SPEECH_INTERVAL. The stored int goes back as text
		// so the list can match it to an entry, e.g. 5 becomes "5".
		int defaultInterval = defaultReturnValue == null ? SettingsActivity.DEFAULT_SPEECH_INTERVAL : Integer.parseInt(defaultReturnValue);
		return String.valueOf(getPersistedInt(defaultInterval));
	}
}
