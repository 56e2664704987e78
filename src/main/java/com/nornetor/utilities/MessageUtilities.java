/*
 * Shows alert dialogs from an activity: one-button warning and error notices, a masked password
 * prompt and an OK/cancel question. The two input dialogs report their answer through a
 * DialogResultListener, using an id, parent and listener kept in static fields that each call
 * overwrites, so the click handlers report to whichever call came last.
 */
package com.nornetor.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

public class MessageUtilities
	{
	// Generic warning message method
	public static void Warning( Activity parent, String message )
		{
		// The caption is the localized prefix with the message appended directly; if message is
		// null the dialog is not shown at all.
		String ok = parent.getResources().getString( R.string.okString );
		String caption = parent.getResources().getString( R.string.warning );
		caption += message;

    	if( message != null && ok != null )
    		{
    		AlertDialog.Builder warning = new AlertDialog.Builder( parent );
    		// A null click listener on the single button just dismisses the dialog.
    		warning.setMessage( caption ).setPositiveButton( ok, null ).show();
    		}
		}

	// Generic error message method
	public static void Error( Activity parent, String message )
		{
		String ok = parent.getResources().getString( R.string.okString );
		String caption = parent.getResources().getString( R.string.error );
		caption += message;

    	if( message != null && ok != null )
    		{
    		AlertDialog.Builder error = new AlertDialog.Builder( parent );
    		error.setMessage( caption ).setPositiveButton( ok, null ).show();
    		}
		}

	// Used to allow the return function to ascertain which dialog call caused the return
	private static int m_id = 0;
	/**
	 * The click handlers read these fields when clicked, not when the dialog was built, so opening
	 * a second dialog before the first is answered makes the first report with the second call's
	 * id and listener.
	 */
	private static Activity m_parent = null;
	private static DialogResultListener m_listener = null;
	
	public static void PasswordDialog( Activity parent, int id, final DialogResultListener listener )
		{
		m_parent = parent;
		m_id = id;
		m_listener = listener;

		String title = m_parent.getResources().getString( R.string.password );
		String message = m_parent.getResources().getString( R.string.enter_password );
		final EditText input = new EditText( m_parent );
		// The password variation masks the typed characters.
		input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		String ok = m_parent.getResources().getString( R.string.okString );
		String cancel = m_parent.getResources().getString( R.string.cancelString );
		new AlertDialog.Builder( m_parent )
			.setTitle( title )
        	.setMessage( message )
			.setView( input )
			.setPositiveButton( ok, new DialogInterface.OnClickListener() 
				{
				public void onClick( DialogInterface dialog, int whichButton )
					{
					Editable value = input.getText();
					String password = value.toString();
					// whichButton here is DialogInterface.BUTTON_POSITIVE; the listener gets the
					// typed text, possibly empty, and is never called on cancel.
					m_listener.onDialogResult( DialogResultListener.DialogType.DIALOG_TYPE_PASSWORD, m_id, whichButton, password );
					}
				})
			.setNegativeButton( cancel, new DialogInterface.OnClickListener() 
				{
				public void onClick( DialogInterface dialog, int whichButton )
					{
					// Canceled.
					}
				}).show();
		}

	public static void yesnoDialog( Activity parent, String question, int id, final DialogResultListener listener )
		{
		m_parent = parent;
		m_id = id;
		m_listener = listener;

		String queryStr = m_parent.getResources().getString( R.string.question );
		String ok = m_parent.getResources().getString( R.string.okString );
		String cancel = m_parent.getResources().getString( R.string.cancelString );
		new AlertDialog.Builder( m_parent )
			.setTitle( queryStr )
        	.setMessage( question )
			.setPositiveButton( ok, new DialogInterface.OnClickListener() 
				{
				public void onClick( DialogInterface dialog, int whichButton )
					{
					// Both buttons call the listener with null text, so it tells yes from no only
					// by whichButton, BUTTON_POSITIVE or BUTTON_NEGATIVE.
					m_listener.onDialogResult( DialogResultListener.DialogType.DIALOG_TYPE_YESNO, m_id, whichButton, null );
					}
				})
			.setNegativeButton( cancel, new DialogInterface.OnClickListener() 
				{
				public void onClick( DialogInterface dialog, int whichButton )
					{
					m_listener.onDialogResult( DialogResultListener.DialogType.DIALOG_TYPE_YESNO, m_id, whichButton, null );
					}
				}).show();
		}
	}
