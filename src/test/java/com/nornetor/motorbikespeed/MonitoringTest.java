/*
 * Exercises monitoring from Start through Stop and Exit. The service listens to GPS, turns fix
 * speeds into mph or km/h, speaks them at the set interval and posts a notification. Meanwhile the
 * activity redraws the dial, swaps the button and keeps the screen on. Helpers launch past the
 * sweep, feed fixes, wait on the service's reported speed and write settings straight into the
 * shared preferences before launch. Further tests cover the speech locale, the voice data check, a
 * service already running at launch and the crash handler.
 */
package com.nornetor.motorbikespeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

public class MonitoringTest extends AppTestBase
{
	private NotificationManager notificationManager()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Launches the app and releases Start once the opening sweep is over. */
	private MotorbikeSpeedActivity startMonitoring()
	{
		MotorbikeSpeedActivity activity = launch().get();
		// 1500 ms covers the roughly 1.2 s opening sweep, so Start is released on a resting dial.
		idle(1500);
		releaseStart(activity);
		return activity;
	}

	/** Sends a GPS fix and waits until the service reports the speed it gives. */
	private void drive(float metresPerSecond, int expectedSpeed)
	{
		gps().simulateLocation(fix(metresPerSecond, 5));
		// Polled because the fix is handled on the service's thread.
		waitFor(() -> transact(MotorbikeSpeedService.MSG_GET_SPEED) == expectedSpeed);
	}

	private void useSettings(String unit, int speechInterval)
	{
		// The interval is written as an int, the form SpeechIntervalPreference stores, and commit
		// writes it before the test goes on.
		app.getSharedPreferences(SettingsActivity.MOTORBIKESPEED_PREFERENCES, 0).edit()
				.putString("key_unit", unit).putInt("key_speech_frequency", speechInterval).commit();
	}

	private static void assertStartStopButton(MotorbikeSpeedActivity activity, int text, int background)
	{
		Button button = activity.findViewById(R.id.startStopButton);
		assertEquals(activity.getString(text), button.getText().toString());
		// getCreatedFromResId tells which xml drawable the button background was loaded from.
		assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	private static boolean screenKeptOn(MotorbikeSpeedActivity activity)
	{
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** How many redraws are queued on the main looper. */
	private static int pendingFrames(MotorbikeSpeedActivity activity)
	{
		// m_draw is the activity's private redraw Runnable. The queue's private mMessages chain is
		// walked through each message's next link, counting messages whose callback is that
		// Runnable.
		Runnable draw = ReflectionHelpers.getField(activity, "m_draw");
		int frames = 0;
		for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
				message != null; message = ReflectionHelpers.getField(message, "next"))
		{
			frames += message.getCallback() == draw ? 1 : 0;
		}
		return frames;
	}

	@Test
	public void startReleasedStartsMonitoring()
	{
		MotorbikeSpeedActivity activity = startMonitoring();
		// Start joins the redraw chain already running rather than adding one.
		assertEquals(1, pendingFrames(activity));

		// MSG_QUERY_RUNNING replies 1 while monitoring and 0 after Stop, Exit or a crash.
		assertEquals(1, transact(MotorbikeSpeedService.MSG_QUERY_RUNNING));
		Notification notification = shadowOf(notificationManager()).getNotification(MotorbikeSpeedService.NOTIFICATION_ID);
		assertEquals(activity.getString(R.string.service_started), notification.tickerText.toString());
		// FLAG_NO_CLEAR keeps the user from clearing the notification while monitoring runs.
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertStartStopButton(activity, R.string.stop, R.xml.button_stop);
		assertTrue(screenKeptOn(activity));
	}

	@Test
	public void liveSpeedInMph()
	{
		MotorbikeSpeedActivity activity = startMonitoring();
		// 10 m/s is 22.37 mph and 20 m/s is 44.74 mph. The expected 22 and 44 show the fraction is
		// dropped, not rounded.
		drive(10, 22);
		// 40 ms of looper time lets the redraw chain, one frame every 20 ms, pick up the new
		// speed.
		idle(40);
		assertTrue(dialShows(activity, 22, "22 mph"));
		drive(20, 44);
		idle(40);
		assertTrue(dialShows(activity, 44, "44 mph"));
	}

	@Test
	public void liveSpeedInKmh()
	{
		useSettings("km/h", 10);
		MotorbikeSpeedActivity activity = startMonitoring();
		drive(10, 36);
		drive(20, 72);
		idle(40);
		// The needle takes mph, so km/h are scaled down for it.
		assertTrue(dialShows(activity, 72 * 0.6213712f, "72 km/h"));
	}

	@Test
	public void inaccurateFixOrFixWithoutSpeedIsIgnored()
	{
		startMonitoring();
		drive(10, 22);
		LocationListener listener = gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
		// The listener is called directly, so each fix is handled before the next line. Accuracy
		// 10.5 m is ignored while 10 m is accepted, and a fix without speed is ignored.
		listener.onLocationChanged(fix(30, 10.5f));
		Location noSpeed = fix(30, 5);
		noSpeed.removeSpeed();
		listener.onLocationChanged(noSpeed);
		assertEquals(22, transact(MotorbikeSpeedService.MSG_GET_SPEED));
		listener.onLocationChanged(fix(30, 10));
		// 30 m/s is 67.1 mph, reported as 67.
		assertEquals(67, transact(MotorbikeSpeedService.MSG_GET_SPEED));
	}

	@Test
	public void speedIsSpokenEveryIntervalUntilStopped() throws InterruptedException
	{
		useSettings("mph", 1);
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine instance already exists after the base class created the service. Its shadow
		// never calls onInit, so the test does, to make speech ready.
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		MotorbikeSpeedActivity activity = startMonitoring();
		drive(10, 22);
		waitFor(() -> shadowOf(speech).getSpokenTextList().contains("22"));

		release(activity, R.id.startStopButton);
		int spoken = shadowOf(speech).getSpokenTextList().size();
		// 2.5 s of real time spans two 1 s intervals, so any speech after Stop would lengthen the
		// list.
		Thread.sleep(2500);
		assertEquals(spoken, shadowOf(speech).getSpokenTextList().size());
	}

	@Test
	public void destroyedServiceStopsListening()
	{
		startMonitoring();
		service.destroy();
		// Destroying the service must remove its GPS listener. The removal is polled since it need
		// not be immediate.
		waitFor(() -> gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void speechUsesTheDeviceLocaleWhenTheEngineHasIt()
	{
		Locale device = Locale.getDefault();
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Only UK is available to the engine. A UK device locale is used as is, while France falls
		// back to US.
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		try
		{
			Locale.setDefault(Locale.UK);
			shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals(Locale.UK, shadowOf(speech).getCurrentLanguage());
			Locale.setDefault(Locale.FRANCE);
			shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals(Locale.US, shadowOf(speech).getCurrentLanguage());
		}
		finally
		{
			// The default locale is process-wide, so it is restored for the tests that follow.
			Locale.setDefault(device);
		}
	}

	@Test
	public void stopReleasedStopsMonitoring()
	{
		MotorbikeSpeedActivity activity = startMonitoring();
		drive(10, 22);
		release(activity, R.id.startStopButton);

		assertEquals(0, transact(MotorbikeSpeedService.MSG_QUERY_RUNNING));
		assertNull(shadowOf(notificationManager()).getNotification(MotorbikeSpeedService.NOTIFICATION_ID));
		// After Stop the service reports speed 0 again, not the last fix.
		assertEquals(0, transact(MotorbikeSpeedService.MSG_GET_SPEED));
		assertStartStopButton(activity, R.string.start, R.xml.button_start);
		assertFalse(screenKeptOn(activity));
	}

	@Test
	public void runningServiceSkipsTheSweep()
	{
		// The service runs before launch, so the activity shows Stop and the resting dial at once,
		// with no sweep to wait for.
		transact(MotorbikeSpeedService.MSG_START_RUNNING);
		MotorbikeSpeedActivity activity = launch().get();
		assertStartStopButton(activity, R.string.stop, R.xml.button_stop);
		assertTrue(dialShows(activity, 0, "0 mph"));
	}

	@Test
	public void exitReleasedStopsEverythingAndFinishes()
	{
		MotorbikeSpeedActivity activity = startMonitoring();
		release(activity, R.id.exitButton);

		assertEquals(0, transact(MotorbikeSpeedService.MSG_QUERY_RUNNING));
		assertEquals(MotorbikeSpeedService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingVoiceDataIsInstalled()
	{
		MotorbikeSpeedActivity activity = launch().get();
		// Launch starts the voice data check for a result. It is cleared so the next asserts see
		// only what the results start.
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(activity).clearNextStartedActivities();

		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void crashStopsTheServiceBeforeTheOriginalHandler()
	{
		Throwable[] handled = new Throwable[1];
		// Set before launch so the activity's handler is installed over this one, which records
		// the throwable it is handed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handled[0] = e);
		MotorbikeSpeedActivity activity = startMonitoring();

		RuntimeException crash = new RuntimeException("crash");
		// The handler now in place is the activity's. It must stop monitoring and the service,
		// then pass the same throwable on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(0, transact(MotorbikeSpeedService.MSG_QUERY_RUNNING));
		assertNotNull(shadowOf(activity).getNextStoppedService());
		assertSame(crash, handled[0]);
	}
}
