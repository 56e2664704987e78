/*
 * Binds a horizontal ProgressDialog to a ProgressImplementer and polls it on the implementer's
 * Handler every UPDATE_TIMER milliseconds until its state leaves RUNNING. createProgressDialog
 * stores title, message, id and notifier on the implementer so reinstateProgressIfNeeded can
 * rebuild the dialog later, for example in a new activity instance. When the work ends, the
 * notifier hears the final state and the implementer is reset to IDLE.
 */
package com.nornetor.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class ProgressBarHandler
	{
	public static final int UPDATE_TIMER = 250; // Quarter of a second

	// This is the public interface to resurrect a progress bar that has a progress implementer running
	public static ProgressDialog reinstateProgressIfNeeded( Activity parent, OnProgressImplementerFinished notifier, ProgressImplementer implementer )
		{
		ProgressDialog progressBar = null;
		// Title and message are only set by createProgressDialog, so null means no dialog was ever
		// shown for this implementer.
		if( implementer.m_title != null &&
				implementer.m_message != null )
			{
			progressBar = createProgressDialog( parent, notifier, implementer, implementer.m_id, implementer.m_title, implementer.m_message );
			implementer.m_progressBar = progressBar;
			}
		return progressBar;
		}

	// This is the progress bar creator method
	public static ProgressDialog createProgressDialog( Activity parent, OnProgressImplementerFinished notifier, ProgressImplementer implementer, int id, String title, String message )
		{
		ProgressDialog progressBar = null;
		if( parent != null && implementer != null && notifier != null )
			{
			// Create the progress bar and display it
			if( implementer.m_state == ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_RUNNING )
				{
				progressBar = new ProgressDialog( parent );
				implementer.m_progressBar = progressBar;
				progressBar.setMax( implementer.getProgressTotal() );
				progressBar.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
				progressBar.setTitle( title );
				progressBar.setMessage( message );
				progressBar.setCancelable( implementer.m_cancellable );
				if( implementer.m_cancellable == true )
					{
					String cancel = parent.getResources().getString( R.string.progress_cancel );
					if( cancel != null )
						progressBar.setButton( DialogInterface.BUTTON_NEGATIVE, cancel, implementer.m_onCancelClickListener );
					// A back press cancels through this listener, setting the state to CANCELLED,
					// which the next poll reports.
					progressBar.setOnCancelListener( implementer.m_onCancelListener );
					}
				progressBar.setCanceledOnTouchOutside( false );
				implementer.m_title = title;
				implementer.m_message = message;
				implementer.m_id = id;
				implementer.m_finishedNotifier = notifier;
				progressBar.show();
				progressBar.setProgress( implementer.getProgressCount() ); // Start at the current progress

				// Kick it off, dropping an update still pending from an earlier dialog so that only
				// one update loop runs and the end is reported once.
				implementer.m_handler.removeCallbacks( implementer.m_runnable );
				// If already on the UI thread the runnable runs at once, calling updateProgress,
				// which then reposts itself.
				parent.runOnUiThread( implementer.m_runnable );
				}
			else if( implementer.m_state != ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_IDLE )
				{
				// The implementer must have completed
				notifier.onProgressImplementerFinished( implementer.m_id, implementer.m_state );
				// Resetting to IDLE means a finished run is reported only once, even if the dialog
				// is requested again.
				implementer.m_state = ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_IDLE;
				}
			}

		// When the implementer is not running this returns whatever dialog it last held, possibly
		// null.
		return implementer.m_progressBar;
		}

	public interface OnProgressImplementerFinished
		{
		void onProgressImplementerFinished( int id, ProgressImplementer.IMPLEMENTER_STATE state );
		}

	public static void updateProgress( ProgressImplementer implementer )
		{
	   	if( implementer != null )
    		{
    		int count = implementer.getProgressCount();
    		int total = implementer.getProgressTotal();

			if( implementer.m_progressBar != null )
				{
	    		// The display is clamped to the total: a count of 12 against a total of 10 shows
	    		// 10.
	    		if( count < total )
					implementer.m_progressBar.setProgress( count );
	    		else
					implementer.m_progressBar.setProgress( total );
				}

    		// Polling follows m_state, not the count, so it keeps going after the count reaches
    		// the total until the implementer leaves RUNNING.
    		if( implementer.m_state == ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_RUNNING )
	    		implementer.m_handler.postDelayed( implementer.m_runnable, UPDATE_TIMER );
    		else
	    		{
	    		if( implementer.m_finishedNotifier != null )
		    		implementer.m_finishedNotifier.onProgressImplementerFinished( implementer.m_id, implementer.m_state );
	    		implementer.m_state = ProgressImplementer.IMPLEMENTER_STATE.IMPLEMENTER_IDLE;
	    		implementer.m_progressBar.dismiss();
	    		}
    		}
		}
	}
