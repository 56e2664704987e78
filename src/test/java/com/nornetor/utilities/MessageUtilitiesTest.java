/*
 * Checks that MessageUtilities' message dialogs show the right text, and that its password and
 * yes/no dialogs report the pressed button to a DialogResultListener. The listener writes each
 * call as one string into results, so a test compares everything reported, in order, with a single
 * list.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilitiesTest
{
	private Activity parent;
	private final List<String> results = new ArrayList<String>();
	/**
	 * A null text prints as "null", as the yes/no expectations show.
	 */
	private final DialogResultListener listener = (type, id, button, text) -> results.add(type + " " + id + " " + button + " " + text);

	@Before
	public void createParent()
	{
		// A fresh activity is made before each test, so no dialog carries over from an earlier
		// one.
		parent = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void warningAndErrorShowTheirPrefix()
	{
		MessageUtilities.Warning(parent, "low battery");
		assertEquals("Warning: low battery", Dialogs.latestMessage());
		MessageUtilities.Error(parent, "no GPS");
		assertEquals("Error: no GPS", Dialogs.latestMessage());
	}

	@Test
	public void passwordDialogHandsOnTheTypedPasswordAndCancelHandsNothing()
	{
		MessageUtilities.PasswordDialog(parent, 4, listener);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("secret");
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);

		MessageUtilities.PasswordDialog(parent, 5, listener);
		// Cancel on dialog 5 reports nothing, so only dialog 4's entry is expected.
		Dialogs.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("DIALOG_TYPE_PASSWORD 4 " + DialogInterface.BUTTON_POSITIVE + " secret"), results);
	}

	@Test
	public void yesNoDialogHandsOnTheButtonPressed()
	{
		MessageUtilities.yesnoDialog(parent, "Delete?", 6, listener);
		assertEquals("Delete?", Dialogs.latestMessage());
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);
		MessageUtilities.yesnoDialog(parent, "Delete?", 7, listener);
		Dialogs.press(DialogInterface.BUTTON_NEGATIVE);
		// Both buttons are reported, each with null text, since a yes/no dialog has no input.
		assertEquals(List.of("DIALOG_TYPE_YESNO 6 " + DialogInterface.BUTTON_POSITIVE + " null",
				"DIALOG_TYPE_YESNO 7 " + DialogInterface.BUTTON_NEGATIVE + " null"), results);
	}
}
