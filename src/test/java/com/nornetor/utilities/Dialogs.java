/*
 * Test helpers that read the newest AlertDialog's message, null if none was shown, and click one
 * of its buttons.
 */
package com.nornetor.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

/** Reads and answers the latest alert dialog as a user would. */
final class Dialogs
{
	static String latestMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static void press(int which)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs work the click posted, such as finishing, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
