/*
 * Base for Robolectric tests of the speed app. Before each test it creates a real
 * MotorbikeSpeedService and registers its binder, so the activity's bindService connects to it;
 * after each test it stops and destroys that service. Subclasses launch the activity, drive the
 * service through transact with its MSG_ codes, press buttons with release and feed GPS fixes
 * through gps and fix. They compare the dial pixel by pixel with dialShows. idle advances the main
 * looper's clock only, while waitFor also lets real time pass for the service's own threads.
 */
package com.nornetor.motorbikespeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of starting the app: Robolectric only records startService and binds a null
 * binder, so the real MotorbikeSpeedService is created here and its binder registered for the
 * activity's bindService, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase
{
	protected Application app;
	protected ServiceController<MotorbikeSpeedService> service;
	/**
	 * The real service's binder, shared by the activity's connection and by transact, so both
	 * reach the same service state.
	 */
	protected IBinder binder;
	private Thread.UncaughtExceptionHandler m_defaultHandler;

	@Before
	public void createService()
	{
		// Each launch installs the activity's crash handler; it is put back after the test.
		m_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate. onBind is called directly because the test host does not
		// call it for bindService.
		service = Robolectric.buildService(MotorbikeSpeedService.class).create();
		binder = service.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MotorbikeSpeedService.class), binder);
	}

	@After
	public void destroyService()
	{
		// Ends the speech loop, which otherwise outlives the test.
		transact(MotorbikeSpeedService.MSG_STOP_RUNNING);
		service.destroy();
		Thread.setDefaultUncaughtExceptionHandler(m_defaultHandler);
	}

	protected ActivityController<MotorbikeSpeedActivity> launch()
	{
		// setup() runs create, start, postCreate, resume and visible, so the activity's binding
		// and dialogs are in place when it returns.
		return Robolectric.buildActivity(MotorbikeSpeedActivity.class).setup();
	}

	/** Sends a code to the service and returns the int it replies, or -1 for no reply. */
	protected int transact(int code)
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			// Flags 0 makes a two-way call. The reply is rewound because writing left its position
			// at the end.
			binder.transact(code, data, reply, 0);
			reply.setDataPosition(0);
			// A code the service answers without writing anything yields -1 instead of reading
			// past the data.
			return reply.dataSize() > 0 ? reply.readInt() : -1;
		}
		catch (Exception e)
		{
			// Any failure of the call, checked or not, fails the test.
			throw new AssertionError(e);
		}
	}

	/** A finger pressing and lifting on the view. */
	protected static void release(Activity activity, int id)
	{
		View button = activity.findViewById(id);
		long now = SystemClock.uptimeMillis();
		// Only the touch listener is called, not performClick, so the code reacts to the lift as
		// it would on the screen. The up event follows the down by 50 ms.
		shadowOf(button).getOnTouchListener().onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(button).getOnTouchListener().onTouch(button, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	protected ShadowLocationManager gps()
	{
		// simulateLocation on this shadow reaches the listeners the service registered for the GPS
		// provider.
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Releases Start and waits until the service's own thread listens for GPS fixes. */
	protected ShadowLocationManager releaseStart(MotorbikeSpeedActivity activity)
	{
		release(activity, R.id.startStopButton);
		// Registration happens on the service's thread, so this polls instead of idling the looper
		// once.
		waitFor(() -> !gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		return gps();
	}

	protected static Location fix(float metresPerSecond, float accuracy)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(System.currentTimeMillis());
		location.setAccuracy(accuracy);
		location.setSpeed(metresPerSecond);
		return location;
	}

	/** Whether the dial shows the needle and text that SpeedoBitmap draws for them. */
	protected static boolean dialShows(Activity activity, float needleSpeed, String text)
	{
		ImageView dial = activity.findViewById(R.id.imageView1);
		Bitmap shown = ((BitmapDrawable) dial.getBackground()).getBitmap();
		// NATIVE graphics mode makes the drawing real. A fresh SpeedoBitmap of the shown size
		// draws the expected frame, and sameAs compares size, config and every pixel, so a needle
		// even slightly off fails.
		Bitmap expected = new SpeedoBitmap(activity.getResources(), shown.getWidth(), shown.getHeight())
				.generateBitmap(needleSpeed, text);
		return expected.sameAs(shown);
	}

	protected static void idle(long millis)
	{
		// Moves the main looper's clock forward and runs every task due in that span; no real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits on real time, running the main looper, for work on the service's own threads. */
	protected static void waitFor(BooleanSupplier condition)
	{
		// Gives up after 5 s of wall time. Each round runs 20 ms of looper time, then sleeps 20 ms
		// so the service's threads can work and post back.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			idle(20);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
