/*
 * Follows the Settings and About buttons from the main screen to the activities they start. A unit
 * and interval chosen in SettingsActivity land in the shared preferences and change what the
 * service reports and the dial shows. A stored interval of 0 still waits before speaking, and
 * AboutActivity shows the raw about text unchanged.
 */
package com.nornetor.motorbikespeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornetor.utilities.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SettingsAndAboutTest extends AppTestBase
{
	/** Launches the app past its sweep, releases the button and returns the intent it started. */
	private Intent releaseOnMainScreen(MotorbikeSpeedActivity activity, int button)
	{
		idle(1500);
		// Cleared so that the voice data check started at launch is not returned as the button's
		// intent.
		shadowOf(activity).clearNextStartedActivities();
		release(activity, button);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void settingsChosenOnTheScreenReachTheService()
	{
		ActivityController<MotorbikeSpeedActivity> main = launch();
		Intent intent = releaseOnMainScreen(main.get(), R.id.settingsButton);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused while settings show and resumed before Start, as when the user
		// comes back.
		main.pause();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		SharedPreferences preferences = app.getSharedPreferences(SettingsActivity.MOTORBIKESPEED_PREFERENCES, 0);
		// Just opening the settings screen stores the default interval as an int.
		assertEquals(SettingsActivity.DEFAULT_SPEECH_INTERVAL, preferences.getInt("key_speech_frequency", 0));
		((ListPreference) settings.findPreference("key_unit")).setValue("km/h");
		((ListPreference) settings.findPreference("key_speech_frequency")).setValue("5");
		assertEquals("km/h", preferences.getString("key_unit", null));
		// The string "5" set on the list reads back through getInt as 5.
		assertEquals(5, preferences.getInt("key_speech_frequency", 0));

		main.resume();
		releaseStart(main.get()).simulateLocation(fix(10, 5));
		// 10 m/s is 36 km/h, the speed the km/h setting must produce.
		waitFor(() -> transact(MotorbikeSpeedService.MSG_GET_SPEED) == 36);
		idle(40);
		// The needle takes mph: 36 km/h scaled by 0.6213712 is about 22.37.
		assertTrue(dialShows(main.get(), 36 * 0.6213712f, "36 km/h"));
	}

	@Test
	public void zeroSpeechIntervalMeansTheDefault() throws InterruptedException
	{
		// Written directly, because the settings list offers no 0 entry to choose.
		app.getSharedPreferences(SettingsActivity.MOTORBIKESPEED_PREFERENCES, 0).edit().putInt("key_speech_frequency", 0).commit();
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		MotorbikeSpeedActivity activity = launch().get();
		idle(1500);
		releaseStart(activity).simulateLocation(fix(10, 5));
		waitFor(() -> transact(MotorbikeSpeedService.MSG_GET_SPEED) == 22);

		// 10 s pass before the first word; with no wait it would speak without pause.
		Thread.sleep(1000);
		assertTrue(shadowOf(speech).getSpokenTextList().isEmpty());
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception
	{
		Intent intent = releaseOnMainScreen(launch().get(), R.id.aboutButton);
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The content view's first child is the ScrollView, and its only child is the TextView
		// holding the text.
		ViewGroup scroller = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// Read from the source tree as UTF-8, so the test must run from the module directory.
		String aboutText = new String(Files.readAllBytes(Paths.get("src/main/res/raw/about")), StandardCharsets.UTF_8);
		assertEquals(aboutText, ((TextView) scroller.getChildAt(0)).getText().toString());
	}
}
