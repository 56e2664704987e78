/*
 * Tests two ActivityUtilities helpers on a plain activity. buttonReleased holds only for a lift on
 * the same view. checkExternalStorageAvailable returns whether storage is mounted and otherwise
 * shows the given message, whose OK finishes the activity only when the last argument is true.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilitiesTest
{
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh, unfinished activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void buttonReleasedOnlyForLiftOnTheSameView()
	{
		View button = new View(activity);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		// The first and third arguments must be the same view and the event a lift. A down,
		// another view or null gives false.
		assertTrue(ActivityUtilities.buttonReleased(button, up, button));
		assertFalse(ActivityUtilities.buttonReleased(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0), button));
		assertFalse(ActivityUtilities.buttonReleased(button, up, new View(activity)));
		assertFalse(ActivityUtilities.buttonReleased(button, up, null));
	}

	@Test
	public void missingStorageIsReportedAndOkFinishesOnlyWhenAsked()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(ActivityUtilities.checkExternalStorageAvailable(activity, "No card", true));
		// With storage mounted, no dialog is shown at all.
		assertNull(Dialogs.latestMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(ActivityUtilities.checkExternalStorageAvailable(activity, "No card", false));
		assertEquals("No card", Dialogs.latestMessage());
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);
		// With false as the last argument, OK only closes the dialog.
		assertFalse(activity.isFinishing());

		ActivityUtilities.checkExternalStorageAvailable(activity, "No card", true);
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
