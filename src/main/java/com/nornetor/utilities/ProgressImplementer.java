/*
 * Tracks the count, total and state of a long task and owns the Handler, Runnable and cancel
 * listeners that ProgressBarHandler wires to its dialog. Subclasses set m_state and override
 * cancel to stop their work.
 */
package com.nornetor.utilities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class ProgressImplementer
	{
	//
	// Class fields
	//
	public enum IMPLEMENTER_STATE 
		{
		IMPLEMENTER_IDLE,
		IMPLEMENTER_RUNNING,
		IMPLEMENTER_FINISHED,
		IMPLEMENTER_CANCELLED,
		IMPLEMENTER_FAILED
		}
	
	protected IMPLEMENTER_STATE m_state = IMPLEMENTER_STATE.IMPLEMENTER_IDLE;

	public String m_title;
	public String m_message;
	
	private int m_progressTotal = 0;
	private int m_progressCount = 0;
	public ProgressDialog m_progressBar = null;
	
	// Used to re-instate
	public int m_id = -1; // The identifier used for re-instated progress bars.
	public ProgressBarHandler.OnProgressImplementerFinished m_finishedNotifier = null;

	// Used by the class to schedule progress updates and handle its own cancellation
	public final Handler m_handler = new Handler();
	public boolean m_cancellable = false;

	//
	// Class methods
	//
	protected int getProgressTotal()
		{
		return m_progressTotal;
		}

	public void resetProgressTotal( int total, boolean cancellable )
		{
		m_progressTotal = total;
		m_progressCount = 0;
		m_cancellable = cancellable;
		}

	public void resetProgressTotal( int total )
		{
		resetProgressTotal( total, false );
		}

	public boolean progressRunning()
		{
    	boolean running = true;
    	// Stops as soon as the count reaches the total, so a total of 0 is never running and a
    	// total of 3 stops on the third increment.
    	if( m_progressCount >= m_progressTotal )
    		running = false;
    	return running;
		}

	public boolean incrementProgress()
		{
		// Only the count moves; m_state stays as it is, and ProgressBarHandler keeps polling until
		// it changes.
		++m_progressCount;
		return progressRunning();
		}

	public int getProgressCount()
		{
		return m_progressCount;
		}
	
	/**
	 * Does nothing here; both cancel listeners call it.
	 */
	protected void cancel()
		{
		}

	//
	// Progress callbacks
	//
	public final Runnable m_runnable = new Runnable()
		{
		public void run()
			{
			ProgressBarHandler.updateProgress( ProgressImplementer.this );
			}
		};

	public final DialogInterface.OnCancelListener m_onCancelListener = new DialogInterface.OnCancelListener()
		{
		public void onCancel( DialogInterface dialog )
			{
			// Setting CANCELLED before cancel() lets the next poll report CANCELLED and dismiss
			// the dialog.
			m_state = IMPLEMENTER_STATE.IMPLEMENTER_CANCELLED;
			cancel();
			}
		};

	public final DialogInterface.OnClickListener m_onCancelClickListener = new DialogInterface.OnClickListener()
		{
		public void onClick( DialogInterface dialog, int which )
			{
			m_state = IMPLEMENTER_STATE.IMPLEMENTER_CANCELLED;
			cancel();
			}
		};
	}
