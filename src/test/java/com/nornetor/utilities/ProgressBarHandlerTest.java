/*
 * Checks that ProgressBarHandler shows a ProgressDialog for a ProgressImplementer, updates it on a
 * timer and tells a notifier once when the work ends. Work's progress and state are set directly,
 * and the dialog changes only when idle() runs the main looper forward by multiples of
 * UPDATE_TIMER. notifier() records each report in told as "name id state", showing which notifier
 * was told, with what id and how often. reinstateProgressIfNeeded is tried with a second activity
 * and notifier, as after the activity is recreated.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarHandlerTest
{
	/** A caller's own work: it counts towards a total and records being cancelled. */
	static class Work extends ProgressImplementer
	{
		boolean cancelled = false;

		Work(int total, boolean cancellable)
		{
			// Sets the total and whether the work may be cancelled, then marks the work running so
			// the handler treats it as in progress.
			resetProgressTotal(total, cancellable);
			m_state = IMPLEMENTER_STATE.IMPLEMENTER_RUNNING;
		}

		/**
		 * Sets a final state with no work behind it, so the test picks when the work ends.
		 */
		void end(IMPLEMENTER_STATE state)
		{
			m_state = state;
		}

		@Override
		protected void cancel()
		{
			// Records the call, which the handler makes when the cancel button is pressed.
			cancelled = true;
		}
	}

	/** Records what each notifier is told, by name. */
	private final List<String> told = new ArrayList<String>();

	private ProgressBarHandler.OnProgressImplementerFinished notifier(String name)
	{
		return (id, state) -> told.add(name + " " + id + " " + state);
	}

	private static Activity activity()
	{
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void idle(long millis)
	{
		// Runs the main-looper tasks that fall due within the given time, advancing the looper's
		// clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void dialogFollowsTheWorkAndReportsItsEndOnce()
	{
		Work work = new Work(10, false);
		ProgressDialog dialog = ProgressBarHandler.createProgressDialog(activity(), notifier("first"), work, 3, "Copying", "Please wait");
		assertTrue(dialog.isShowing());
		assertEquals(10, dialog.getMax());

		work.incrementProgress();
		work.incrementProgress();
		// Increments alone do not touch the dialog; it shows 2 only after one timer interval.
		assertEquals(0, dialog.getProgress());
		idle(ProgressBarHandler.UPDATE_TIMER);
		assertEquals(2, dialog.getProgress());
		// Twelve increments in all against a total of 10; the dialog shows its maximum, 10.
		for (int i = 0; i < 10; i++)
		{
			work.incrementProgress();
		}
		idle(ProgressBarHandler.UPDATE_TIMER);
		assertEquals(10, dialog.getProgress());

		work.end(ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_FINISHED);
		// Four intervals give the timer several chances, yet told holds one entry: the end is
		// reported once and the dialog is closed.
		idle(ProgressBarHandler.UPDATE_TIMER * 4);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("first 3 IMPLEMENTER_FINISHED"), told);
	}

	@Test
	public void cancelButtonCancelsCancellableWork()
	{
		Work work = new Work(10, true);
		ProgressDialog dialog = ProgressBarHandler.createProgressDialog(activity(), notifier("first"), work, 3, "Copying", "Please wait");
		// One interval after the click, cancel() has run and the notifier has heard CANCELLED with
		// id 3.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(ProgressBarHandler.UPDATE_TIMER);
		assertTrue(work.cancelled);
		assertEquals(List.of("first 3 IMPLEMENTER_CANCELLED"), told);
	}

	@Test
	public void recreatedActivityGetsTheDialogBackAtTheCurrentCount()
	{
		Work work = new Work(10, false);
		ProgressBarHandler.createProgressDialog(activity(), notifier("first"), work, 3, "Copying", "Please wait");
		work.incrementProgress();
		work.incrementProgress();
		work.incrementProgress();

		// A new activity and notifier take over: the dialog shows the count of 3 at once, and only
		// "second" is told of the end.
		ProgressDialog dialog = ProgressBarHandler.reinstateProgressIfNeeded(activity(), notifier("second"), work);
		assertTrue(dialog.isShowing());
		assertEquals(3, dialog.getProgress());
		work.end(ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_FINISHED);
		idle(ProgressBarHandler.UPDATE_TIMER);
		assertEquals(List.of("second 3 IMPLEMENTER_FINISHED"), told);
	}

	@Test
	public void workEndedBeforeTheDialogIsReportedToTheNotifierHandedIn()
	{
		Work work = new Work(10, false);
		work.end(ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_FAILED);
		// Work that has already ended gives no dialog and is reported at once, with id -1 instead
		// of the 3 handed in.
		assertNull(ProgressBarHandler.createProgressDialog(activity(), notifier("first"), work, 3, "Copying", "Please wait"));

		work = new Work(10, false);
		ProgressBarHandler.createProgressDialog(activity(), notifier("first"), work, 4, "Copying", "Please wait");
		work.end(ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_FINISHED);
		// Work that ended after its dialog was made is reported by reinstate without any idling,
		// to the new notifier but with id 4 from the first call.
		ProgressBarHandler.reinstateProgressIfNeeded(activity(), notifier("second"), work);
		assertEquals(List.of("first -1 IMPLEMENTER_FAILED", "second 4 IMPLEMENTER_FINISHED"), told);
	}
}
