/*
 * Shows a speedometer image and keeps it current by polling MotorbikeSpeedService through raw
 * Binder.transact calls, using the service's MSG_ codes. One Runnable, m_draw, is reposted every
 * TIMER_INTERVAL ms while the activity is visible. It runs singleInitFrame, a needle sweep used as
 * the startup animation, until the sweep ends. After that it runs singleFrame, which fetches the
 * live speed. onCreate starts and binds the service. When the connection arrives, the activity
 * checks whether the service is already monitoring and picks live mode or the sweep. The
 * start/stop and exit buttons drive the service through the same transact path. The unit and
 * speech-interval settings are sent to the service on create, on resume and before each start.
 */
package com.nornetor.motorbikespeed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.nornetor.utilities.AboutActivity;
import com.nornetor.utilities.ActivityUtilities;
import com.google.android.gms.ads.AdView;

public class MotorbikeSpeedActivity extends Activity implements View.OnTouchListener 
{
	/**
	 * Request code that onActivityResult matches to recognise the text-to-speech data check.
	 */
	private static final int ACTIVITY_CHECK_TTS		= 0;

	/**
	 * Delay in ms between drawn frames, so about 50 frames per second while visible.
	 */
	private final int TIMER_INTERVAL		= 20;  
	/**
	 * Amount the sweep needle moves per frame; the sign of m_speedIncrement sets the direction.
	 */
	private final float SPEED_INCREMENT	= 5.0f;
	/**
	 * Speed drawn on the dial: the sweep position during startup, otherwise the last value read
	 * from the service or from IncomingHandler.
	 */
	private float m_currentSpeed			= 0;
	private float m_speedIncrement		= SPEED_INCREMENT;
	/**
	 * Set from the key_unit preference in sendUnitsAndInterval; it picks the text format and
	 * whether showSpeed converts before drawing.
	 */
	private boolean m_unitIsKM			= false;
	/**
	 * Raw binder of the service, used for every command through transact; null before the
	 * connection arrives and after a disconnect.
	 */
	private IBinder m_service			= null;
	private SpeedoBitmap m_speedoBitmap = null;
	/**
	 * Chooses which frame method m_draw runs; singleInitFrame clears it when the sweep returns to
	 * zero.
	 */
	private boolean m_initialising		= true;
	
	private int mWidth		= 0;
	private int mHeight		= 0;
	
	private final Handler m_handler = new Handler();
	
	/**
	 * Both frame methods repost this runnable, so it forms a self-sustaining loop that stops once
	 * m_visible is false.
	 */
	private final Runnable m_draw = new Runnable() 
	{
		  public void run() 
		  {
		      if ( m_initialising )
		      {
		    	  singleInitFrame();
		      }
		      else
		      {
		    	  singleFrame();
		      }
		  }
	};

	/**
	 * Frames are drawn and reposted only while true; onPause clears it and onResume sets it.
	 */
	private boolean m_visible = true;

	Messenger mService = null;
	boolean mIsBound;
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Previous default handler, kept so the crash handler can pass the exception on after stopping
	 * the service.
	 */
	private Thread.UncaughtExceptionHandler mUEHandler = null;
	private Thread.UncaughtExceptionHandler mOrigUEHandler = null;
	
	private ServiceConnection m_serviceConnection = new ServiceConnection() 
	{
	
		// Binding to a service that is already monitoring, for example when the activity is
		// reopened, skips the sweep and goes straight to live frames with the Stop button shown.
		public void onServiceConnected(ComponentName className,
				IBinder service) 
		{
			m_service = service;
    	
			if ( queryServiceIsBusy() )
			{
				m_initialising = false;
				showStopButton();
				singleFrame();
			}
			else
			{
				m_initialising = true;
				showStartButton();
				singleInitFrame();
			}
	    }
	
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	m_service = null;
	    }
	};
	
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        String newVersionString;
        
        setupCrashHandler();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Volume keys then adjust the music stream, which text-to-speech plays on by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the content view to be either the for landscape or portrait views
        mWidth = getWindowManager().getDefaultDisplay().getWidth();
        mHeight = getWindowManager().getDefaultDisplay().getHeight();
        // A display wider than tall selects the landscape layout.
        if ( mWidth > mHeight )
        {
			setContentView(R.layout.main_landscape);
        }
        else
        {
			setContentView(R.layout.main);
        }

        // Check the resources for any new text that needs to be displayed
        newVersionString = getResources().getString(R.string.informationString);
		ActivityUtilities.newVersionMessage(this, newVersionString, false);
                
        // Add listeners for each button - about button, start/stop button, exit button, settings button
		setupButtonListeners();
		
		//
		// Load the background image for the speedo - use the display to get the screen width and height at the same time
		//
		Display display = getWindowManager().getDefaultDisplay(); 
		int imageWidth = display.getWidth();
		int imageHeight = display.getHeight();
		// The bitmap is sized to the full display, not to the image view.
		m_speedoBitmap = new SpeedoBitmap(getResources(), imageWidth, imageHeight);
		
		//
		//  Check for Google Play Services
		//
		ActivityUtilities.checkPlayServices(this, 0);
		
		//
		// Setup adverts
		//
		ActivityUtilities.setupAdverts(this, R.id.Advert_View);
		
		// Start the background service for obtaining the speed via GPS and for speaking.
		// Then bind the service to us.  This should cause m_serviceConnection.onServiceConnected() 
		// to be called which will draw a startup frame - unless of course the service is already running :-)
		startService();
		
		// bindService connects asynchronously, so m_service is still null here and only m_unitIsKM
		// is set; the values reach the service in startSpeedMonitoring or a later onResume.
		sendUnitsAndInterval();
		
		initiateCheckForTTS();
    }

    
    /**
     * Wraps the default uncaught-exception handler so that any crash first stops monitoring,
     * unbinds and stops the service, then hands the exception to the previous handler.
     */
    private void setupCrashHandler( )
    {
        // When a crash occurs, do an orderly shutdown 
        mOrigUEHandler = Thread.getDefaultUncaughtExceptionHandler();
        mUEHandler = new Thread.UncaughtExceptionHandler() 
        {
	        @Override
	        public void uncaughtException(Thread t, Throwable e) 
	        {
	        	stopService();
	            mOrigUEHandler.uncaughtException(t, e);
	        }
        };
        Thread.setDefaultUncaughtExceptionHandler(mUEHandler);
    }
    
    
    @Override
    public void onDestroy( )
    {
		AdView adView = (AdView)this.findViewById(R.id.Advert_View);
		if (adView != null) 
		{
			adView.destroy();
		}

		// A recreated activity binds again, so this one's connection is released here.
		if ( mIsBound )
		{
			unbindService(m_serviceConnection);
			mIsBound = false;
		}

    	super.onDestroy();
    }
    
    
    /**
     * Each button lookup is null-checked, so a layout without one of these ids is tolerated; all
     * presses go to onTouch.
     */
    private void setupButtonListeners( )
    {
        Button button;

        button = (Button) findViewById(R.id.aboutButton);
        if ( button != null )
        {
			button.setOnTouchListener(this);
        }
        button = (Button) findViewById(R.id.settingsButton);
        if ( button != null )
        {
			button.setOnTouchListener(this);
        }
        button = (Button) findViewById(R.id.startStopButton);
        if ( button != null )
        {
			button.setOnTouchListener(this);
        }
        button = (Button) findViewById(R.id.exitButton);
        if ( button != null )
        {
			button.setOnTouchListener(this);
        }
		
    }
    
    
    
    /**
     * Asks the service for the speed with MSG_GET_SPEED and reads the reply only when transact
     * returns true. Without a service it redraws the last speed. It then draws with the unit text
     * and schedules the next frame. When not visible it does nothing, which ends the loop.
     */
    private void singleFrame() 
    {
		Parcel data;		
		Parcel reply;
		    	
    	if ( m_visible )
    	{
    		data = Parcel.obtain();
    		reply = Parcel.obtain();
    		
    		if ( m_service != null )
    		{
			    try 
			    {
					if ( m_service.transact(MotorbikeSpeedService.MSG_GET_SPEED, data, reply, 0) )
					{
						// The service sends an int, so a fix of 57.9 arrives here as 57.
						m_currentSpeed = reply.readInt();
					}
				} catch (RemoteException e) 
				{
					e.printStackTrace();
				}
    		}
    		
			showSpeedWithText();
    		
			// A frame already pending from another chain is dropped, so only one chain runs.
			m_handler.removeCallbacks(m_draw);
	    	m_handler.postDelayed(m_draw, TIMER_INTERVAL);
    	}
    }
    
    
    private void singleInitFrame( )
    {
    	// Sweep step: speed climbs by 5 each frame until it passes BITMAP_MAX_SPEED, then the
    	// increment flips to -5 and it falls.
    	m_currentSpeed += m_speedIncrement;
    	if ( m_currentSpeed > SpeedoBitmap.BITMAP_MAX_SPEED ) 
    	{
    		m_speedIncrement = -SPEED_INCREMENT;
    		m_currentSpeed = SpeedoBitmap.BITMAP_MAX_SPEED - m_speedIncrement;
    	}
    	// Going below zero ends the sweep: speed and increment are set to 0 and m_initialising is
    	// cleared, so the next m_draw runs singleFrame.
    	if ( m_currentSpeed < 0 )
    	{ 
    		m_currentSpeed = 0;
    		m_speedIncrement = 0;
    		m_initialising = false;
    	}
		
    	if ( m_speedoBitmap != null )
    	{
    		// During the sweep the dial shows the "starting" text instead of a speed.
    		String startingText = getResources().getString(R.string.starting);
    		showSpeed(startingText);
    	}
    	// The sweep reposts itself independently of the service, so it runs out even if the
    	// connection never arrives.
    	if ( m_visible )
    	{
    		m_handler.removeCallbacks(m_draw);
    		m_handler.postDelayed(m_draw, TIMER_INTERVAL);
    	}
    }
    
    
    /**
     * Builds the unit text from the resource format string with the speed cast to int, so 57.9 is
     * shown as 57.
     */
    private void showSpeedWithText( )
    {
		String speed_text = new String();

		if ( m_unitIsKM )
		{
			String km_format = getResources().getString(R.string.km_format);
			speed_text = String.format(km_format, (int)m_currentSpeed);
		}
		else
		{
			String mph_format = getResources().getString(R.string.mph_format);
			speed_text = String.format(mph_format, (int)m_currentSpeed);
		}
		
		showSpeed(speed_text);
    }
    
    
    private void showSpeed( String theTextToShow )
    {
    	ImageView imageView;
    	BitmapDrawable bitmapDrawable;
    	
		imageView = (ImageView) findViewById(R.id.imageView1);
		if ( imageView != null )
		{
			Bitmap bitmap;
			float speed_km_or_mph;
			
			speed_km_or_mph = m_currentSpeed;
			if ( m_unitIsKM )
			{
				// In km mode the value is scaled to miles per hour before drawing, so 100 km/h is
				// passed to the bitmap as about 62.1.
				speed_km_or_mph = m_currentSpeed * 0.6213712f;
			}
			bitmap = m_speedoBitmap.generateBitmap( speed_km_or_mph, theTextToShow );
			
			// A new drawable is built from the generated bitmap on every frame and set as the view
			// background.
			bitmapDrawable = new BitmapDrawable(bitmap);
			imageView.setBackgroundDrawable(bitmapDrawable);
		}
    	
    }
    

	
	@Override
	public void onResume( )
	{
		// Set before singleFrame, because that method draws and reposts only while visible.
		m_visible = true;
		//
		// Resend the settings to the service when we resume, in case
		// they have been changed by the settings activity.
		//
		sendUnitsAndInterval();
		// Restarts the frame loop that onPause stopped.
		singleFrame();
		super.onResume();
		
		//
		// Resume the adverts
		//
		AdView adView = (AdView)this.findViewById(R.id.Advert_View);
		if (adView != null) 
		{
			adView.resume();
		}
	}
	@Override
	public void onPause(  )
	{
		m_visible = false;
		// Drops the pending frame so nothing is drawn while paused.
		m_handler.removeCallbacks(m_draw);
		//
		// Pause the adverts
		//
		AdView adView = (AdView)this.findViewById(R.id.Advert_View);
		if (adView != null) 
		{
			adView.pause();
		}
		super.onPause();
	}

	
	
	public boolean onTouch(View view, MotionEvent event) 
	{
		boolean returnValue = false;
		
		//
		// About button pressed
		//
		if ( ActivityUtilities.buttonReleased(view, event, findViewById(R.id.aboutButton)) )
		{
			returnValue = true;
			Intent showIntent = AboutActivity.createAboutActivityIntent(getApplicationContext(), getResources(), R.raw.about);
			startActivity(showIntent);
		}
		//
		// Start the settings activity
		//
		if ( ActivityUtilities.buttonReleased(view, event, findViewById(R.id.settingsButton)) )
		{
			returnValue = true;
			Intent settingsActivity = new Intent(this, SettingsActivity.class );
			startActivity(settingsActivity);
		}
		//
		// Start/Stop button pressed
		//
		if ( ActivityUtilities.buttonReleased(view, event, findViewById(R.id.startStopButton)) )
		{
			// Toggles on the service's own running state, not on the button text.
			if ( queryServiceIsBusy() == false )
			{
				startSpeedMonitoring();
				// Draws a live frame at once rather than waiting for the next tick.
				singleFrame();
			}
			else
			{
				stopSpeedMonitoring();
			}
		}
		//
		// Exit button pressed
		//
		if ( ActivityUtilities.buttonReleased(view, event, findViewById(R.id.exitButton)) )
		{
			returnValue = true;
			// The service is stopped first, then the loop, then the button and keep-screen-on flag
			// are reset before the activity finishes.
			stopService();
			m_handler.removeCallbacks(m_draw);
			showStartButton();
			finish();
		}	
		
		return returnValue;
	}

	
	private void initiateCheckForTTS()
	{
        Intent          checkIntent;

		// Asks the TTS engine whether its voice data is installed; the answer arrives in
		// onActivityResult under ACTIVITY_CHECK_TTS.
		checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, ACTIVITY_CHECK_TTS);		
	}
	
	
    /**
     * The explicit start keeps the service running after unbinding. The bind uses flags 0, so
     * binding does not create the service itself. The activity binds, so stopService and onDestroy
     * can unbind it.
     */
    private void startService( )
    {
        startService(new Intent(MotorbikeSpeedActivity.this, MotorbikeSpeedService.class));
        // mIsBound records whether the bind request was accepted, and onDestroy uses it to decide
        // whether to unbind.
        mIsBound = bindService(new Intent(this, MotorbikeSpeedService.class), m_serviceConnection, 0);
    }
    
    
    private void startSpeedMonitoring( )
    {
		Parcel data;
		
		if ( m_service != null )
		{
			// Settings are pushed first so the service starts with the current unit and speech
			// interval.
			sendUnitsAndInterval();

			data = Parcel.obtain();
			try 
			{
				// No reply is expected, so reply is null; a RemoteException is ignored.
				m_service.transact(MotorbikeSpeedService.MSG_START_RUNNING, data, null, 0 );
			} 
			catch (RemoteException e) 
			{
			}
		}
		showStopButton();
    }

    
    private void stopSpeedMonitoring( )
    {
		Parcel data;
		
		if ( m_service != null )
		{
			data = Parcel.obtain();
			try 
			{
				m_service.transact(MotorbikeSpeedService.MSG_STOP_RUNNING, data, null, 0 );
			} 
			catch (RemoteException e) 
			{
			}
		}
		showStartButton();
    }
    

    private void stopService( )
    {
		// Monitoring is stopped while the binder is still held, because stopSpeedMonitoring needs
		// m_service; unbinding comes after.
		stopSpeedMonitoring();
		
        if ( m_serviceConnection != null )
        {
	    	// unbindService throws when the connection is not bound, for example after an earlier
	    	// unbind, so the exception is swallowed.
	    	try
	    	{
	    		unbindService(m_serviceConnection); // Detach our existing connection.
	    		mIsBound = false;
	    	}
	    	catch (Exception e )
	    	{
	        	
	    	}
        }
    	// The service was also started explicitly, so it keeps running after unbinding until this
    	// stop.
    	stopService(new Intent(MotorbikeSpeedActivity.this, MotorbikeSpeedService.class));
    }
    
    
    private void showStopButton()
    {
        Button button;
        
        button = (Button) findViewById(R.id.startStopButton);

    	if ( button != null )
    	{
    		button.setText(R.string.stop);
            button.setBackgroundResource(R.xml.button_stop);
    	}
    	// Keeps the screen on while monitoring is active; showStartButton clears the flag again.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    

    private void showStartButton()
    {
        Button button;
        
        button = (Button) findViewById(R.id.startStopButton);

    	if ( button != null )
    	{
    		button.setText(R.string.start);
            button.setBackgroundResource(R.xml.button_start);
    	}
	    // A value of 0 with the flag as mask clears only FLAG_KEEP_SCREEN_ON and leaves the other
	    // window flags alone.
	    getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    
    private void sendUnitsAndInterval( )
    {
		Parcel data;
		SharedPreferences sharedPreferences;
		
		try
		{
			sharedPreferences = this.getSharedPreferences(SettingsActivity.MOTORBIKESPEED_PREFERENCES, 0);
			if ( sharedPreferences != null )
			{
				String unitsString;
				
				data = Parcel.obtain();
				
				unitsString = sharedPreferences.getString("key_unit", "mph");
				// Only the exact string "mph" selects miles; any other stored value selects km.
				if ( unitsString.compareTo("mph") == 0 )
				{
					m_unitIsKM = false;
				}
				else
				{
					m_unitIsKM = true;
				}
				if ( m_service != null )
				{
					// Each parcel carries one int, because processComms reads a single int for
					// each code.
					data.writeInt(m_unitIsKM?1:0);
					m_service.transact(MotorbikeSpeedService.MSG_SET_UNIT_KM, data, null, 0 );

					// A fresh parcel is used, since the first one was already written and sent.
					data = Parcel.obtain();
					// Interval in seconds; the service replaces 0 with DEFAULT_SPEECH_INTERVAL.
					data.writeInt(sharedPreferences.getInt("key_speech_frequency", SettingsActivity.DEFAULT_SPEECH_INTERVAL));
					m_service.transact(MotorbikeSpeedService.MSG_SET_SPEECH_INTERVAL, data, null, 0 );
				}
			}
		} 
		catch (RemoteException e) 
		{
		    // In this case the service has crashed before we could even do anything with it; we can count on
		    // soon being disconnected (and then reconnected if it can be restarted) so there is no need to
		    // do anything here.
		}
    }
    

    /**
     * Returns false when not connected, when transact reports the code unhandled, or when the
     * reply is 0.
     */
    private boolean queryServiceIsBusy( )
    {
		Parcel data;		
		Parcel reply;
		boolean returnValue = false;
		
		data = Parcel.obtain();
		reply = Parcel.obtain();
		
		if ( m_service != null )
		{
		    try 
		    {
				if ( m_service.transact(MotorbikeSpeedService.MSG_QUERY_RUNNING, data, reply, 0) )
				{
				    int busy = reply.readInt();
				    if ( busy != 0 )
				    {
						returnValue =  true;
				    }
				}
			} catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		return returnValue;
    }   
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch ( requestCode )
		{
			case ACTIVITY_CHECK_TTS:
			{
                // Any result other than a pass starts the install of voice data.
                if ( resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS )
                {
                    // missing data, intiate the installation of the necessary voice data.
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
				break;
			}
		}
	}

	
	//
	// Handler of incoming messages from service or main activity.
	//
	class IncomingHandler extends Handler 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        switch (msg.what) 
	        {
	        	case MotorbikeSpeedService.MSG_SET_SPEED:
	        	{
					String speedString;
					String km_format;
					String mph_format;
	        		// The speed arrives as an integer in arg1 and is drawn through showSpeed.
	        		m_currentSpeed = msg.arg1;
					speedString = new String();
					if ( m_unitIsKM )
					{
						km_format = getResources().getString(R.string.km_format);
						speedString = String.format(km_format, m_currentSpeed);
					}
					else
					{
						mph_format = getResources().getString(R.string.mph_format);
						speedString = String.format(mph_format, m_currentSpeed);
					}
					showSpeed(speedString);
	        		break;
	        	}
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}
	
	
}
