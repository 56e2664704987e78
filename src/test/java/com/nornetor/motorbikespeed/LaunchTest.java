/*
 * Checks what one launch of MotorbikeSpeedActivity does. It starts and binds the service, shows
 * the information dialog and labels the button Start. It picks the layout orientation from the
 * screen qualifier, runs the opening dial sweep and releases its binding on destroy.
 */
package com.nornetor.motorbikespeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestBase
{
	@Test
	public void launchSweepsTheDialOnceThenShowsLiveSpeed()
	{
		ActivityController<MotorbikeSpeedActivity> controller = launch();
		MotorbikeSpeedActivity activity = controller.get();
		assertEquals(MotorbikeSpeedService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// The information message is the latest alert dialog right after the first launch.
		assertEquals(activity.getString(R.string.informationString), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(activity.getString(R.string.start), ((Button) activity.findViewById(R.id.startStopButton)).getText().toString());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.imageView1).getParent()).getOrientation());

		// The sweep 0 -> 140 -> 0 takes about 1.2 s at one frame every 20 ms.
		idle(700);
		// At 700 ms the sweep is still moving, so the dial must differ from the resting 0 mph
		// frame.
		assertFalse(dialShows(activity, 0, "0 mph"));
		idle(800);
		assertTrue(dialShows(activity, 0, "0 mph"));

		// The new-version message shows once per versionCode, and a destroyed activity's binding is released.
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		launch();
		// The second launch adds no dialog, so only the first launch's dialog has been shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	@Config(qualifiers = "land")
	public void wideDisplayUsesLandscapeLayout()
	{
		MotorbikeSpeedActivity activity = launch().get();
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.imageView1).getParent()).getOrientation());
	}
}
