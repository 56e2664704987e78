/*
 * Runs as a started, sticky service that reports riding speed from location fixes and speaks it at
 * an interval. Clients talk to it only through LocalBinder.onTransact, which hands each raw code
 * to processComms to set units and interval, read the speed or running state, and start or stop
 * monitoring. Starting shows a persistent notification and picks a location provider. It also
 * launches LongOperation, whose background thread spawns a Looper thread that feeds fixes into the
 * shared SynchronisedSpeed. The background loop then sleeps for the interval, speaks the
 * whole-number speed, and repeats while m_running is true. Stopping clears m_running, removes the
 * notification and zeroes the speed.
 */
package com.nornetor.motorbikespeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

public final class MotorbikeSpeedService extends Service implements TextToSpeech.OnInitListener
{
	private LocationManager m_locationManager = null;
	private String m_locationProvider = null;
	private LongOperation m_longOperation = null;
	private int m_timerRate = 1000;
	private TextToSpeech m_TTS	= null;
	private boolean m_running = false;
	/**
	 * Written by the location listener's thread and read by the binder and speech threads, so get
	 * and set are synchronized.
	 */
	private SynchronisedSpeed m_currentSpeed = new SynchronisedSpeed();
	/**
	 * Seconds between spoken speeds; processComms replaces 0 with the default.
	 */
	private int m_currentSpeechInterval = SettingsActivity.DEFAULT_SPEECH_INTERVAL;
	private boolean m_unitIsKM = false;
	private long m_lastSpeechTime = 0;

	/**
	 * Maximum accuracy radius, in metres, for a fix to update the speed.
	 */
	private static final int MAXIMUM_ACCURACY_ACCEPTABLE = 10;
	
	private NotificationManager mNM;

    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	
    
	public final static int MSG_REGISTER_CLIENT 		= 1;
    public final static int MSG_UNREGISTER_CLIENT	= 2;
    public final static int MSG_GET_SPEED 			= 3;
    public final static int MSG_SET_SPEED 			= 4;
    public final static int MSG_SET_SPEECH_INTERVAL	= 5;
    public final static int MSG_SET_UNIT_KM			= 6;
    public final static int MSG_QUERY_RUNNING		= 7;
    public final static int MSG_START_RUNNING		= 8;
    public final static int MSG_STOP_RUNNING		= 9;
    
    
    public final static int NOTIFICATION_ID			= 0xdeadbeef;

    
    /**
     * Its onTransact is the only command path from clients.
     */
    private final IBinder mBinder = new LocalBinder(); // Binder given to clients
    
    
    public class SynchronisedSpeed
    {
    	private float m_speed = 0;
    	
    	public synchronized void setSpeed( float speed )
    	{
    		m_speed = speed;
    	}
    	
    	public synchronized float getSpeed()
    	{
    		return m_speed;
    	}
    }
    

    /**
     * Returns the best enabled provider for a fine, speed-capable, no-cost fix and stores it in
     * m_locationProvider. It returns null when none matches, leaving any earlier provider in
     * place.
     */
    public String initLocationManager( )
    {
		String returnValue = null;
		Criteria criteria;
		
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
   	 
    	criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(false);
        
        returnValue = m_locationManager.getBestProvider(criteria, true);
        // A null or empty provider name is reported as null.
        if ( returnValue != null && returnValue.equals("") == false )
        {
			m_locationProvider = returnValue;
        }
        else
        {
        	returnValue = null;
        }
         
        
    	return returnValue;
    }

    
    @Override
    public void onCreate() 
    {  	
    	/*
    	 * Set up the text to speech engine
    	 */
        initialiseSpeech();
     }

	private void initialiseSpeech()
	{
		// Passing this as listener makes onInit run when the engine is ready.
		m_TTS = new TextToSpeech(this, this);		
	}
    
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
    	// START_STICKY asks the system to recreate the service if its process is killed.
    	return START_STICKY;
    }
    
    
    private void onTimerTick() 
    {	
		if ( m_lastSpeechTime + (m_currentSpeechInterval*1000) < System.currentTimeMillis() )
		{
	    	String outputValue;
	    	outputValue = String.format("%d", m_currentSpeed);
	    	m_TTS.speak(outputValue, TextToSpeech.QUEUE_FLUSH, null);
		}
    }
    

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() 
    {
    	String string;
        // Use the same text for the ticker and the expanded notification
        string = getResources().getString(R.string.service_started);
        
    	Notification notification = new Notification(R.drawable.black_service_icon, string,
            System.currentTimeMillis());

    	// The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, MotorbikeSpeedActivity.class);
        // Tapping the notification opens the main activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        string = getResources().getString(R.string.app_name);
        String text = getResources().getString(R.string.service_started);
        
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, string, text, contentIntent);

        // FLAG_NO_CLEAR keeps "clear all" from removing it; MSG_STOP_RUNNING or onDestroy cancels
        // it by NOTIFICATION_ID.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        
        // Send the notification.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNM.notify(NOTIFICATION_ID, notification);
    }

    
    private void startBackgroundProcess( )
    {
    	m_longOperation = new LongOperation();
		// The interval is passed as an argument, but doInBackground reads m_currentSpeechInterval
		// on each pass instead.
		m_longOperation.execute(m_currentSpeechInterval);
    }
    
    
    private void stopBackgroundProcess( )
    {
    	if ( m_longOperation != null )
    	{
    		// cancel(true) interrupts the worker thread, waking it from its sleep.
    		m_longOperation.cancel(true);    		
    	}
    }

    
    
    /**
     * Handles six codes and returns true for each; any other code, including register, unregister
     * and set-speed, returns false so the caller's transact reports it unhandled.
     */
    boolean processComms( int code, Parcel data, Parcel reply, int flags)
    {
		int speed;
		int speechInterval;
		boolean returnValue = false;
		
		switch ( code )
		{
			case MSG_SET_UNIT_KM:
			{
				returnValue = true;
				m_unitIsKM = data.readInt() == 0?false:true;
				break;
			}
			case MSG_GET_SPEED:
			{
				returnValue = true;
	        	// Speed is truncated to int before writing, so 22.36 is sent as 22.
	        	speed = (int)m_currentSpeed.getSpeed();
	        	reply.writeInt(speed);
				break;
			}
			case MSG_QUERY_RUNNING:
			{
				reply.writeInt(m_running?1:0);
				returnValue = true;
				break;
			}
			case MSG_SET_SPEECH_INTERVAL:
			{
				returnValue = true;
				speechInterval = data.readInt();
				// 0 is treated as unset and becomes DEFAULT_SPEECH_INTERVAL.
				if ( speechInterval == 0 ) 
				{
					speechInterval = SettingsActivity.DEFAULT_SPEECH_INTERVAL;
				}
				m_currentSpeechInterval = speechInterval;
				break;
			}
			case MSG_START_RUNNING:
			{
				// m_running must be true before the task starts, or its loop would exit at once.
				m_running = true;
				returnValue = true;
				showNotification();
				// The provider is chosen before the task starts, because doInBackground checks
				// m_locationProvider only once.
				initLocationManager();
				startBackgroundProcess();
				break;
			}
			case MSG_STOP_RUNNING:
			{
				// The speech loop sees the cleared flag after its current sleep, so it may take up
				// to one interval to stop.
				m_running = false;
				returnValue = true;
				if ( mNM != null )
				{
					mNM.cancel( NOTIFICATION_ID );
					mNM = null;
				}
		        // Zeroed so MSG_GET_SPEED reports 0 while stopped.
		        m_currentSpeed.setSpeed(0);
				break;
			}
		}
		return returnValue;
    }

    
    @Override
    public void onDestroy() 
    {
        // Cancel the persistent notification.
        if ( mNM != null )
        {
        	mNM.cancel( NOTIFICATION_ID );
        }

        // The speech loop runs only while this is true, so it ends once the interrupt wakes it.
        m_running = false;
        stopBackgroundProcess();

        // Close down text to speech engine
    	m_TTS.stop();		
    	m_TTS.shutdown();
    }

    
	@Override
	public void onInit(int status) 
	{
		Locale currentLocale;
		// When the engine fails to initialise, no language is set.
		if ( status == TextToSpeech.SUCCESS)
		{
			currentLocale = Locale.getDefault();
			// A missing or unsupported language (a negative result) switches to US English.
			if ( m_TTS != null && m_TTS.setLanguage(currentLocale) < TextToSpeech.LANG_AVAILABLE )
			{
				m_TTS.setLanguage(Locale.US);
			}
		}
	}
	
	
	private class LongOperation extends AsyncTask<Integer, Void, Void> 
	{
	    @Override
	    protected Void doInBackground(Integer... timer) 
	    {
			// Uses the manager fetched in initLocationManager.
			DumpLocationLog dumpLog = new DumpLocationLog( m_locationManager );
			
			
	    	// With no provider the task returns at once, so nothing is tracked or spoken.
	    	if ( m_locationProvider != null )
	    	{
		    	dumpLog.start();
		        while ( m_running == true )
		        {
		            // Pause for the speech interval in seconds
		            try 
		            {
						// For example, 10 seconds sleeps 10000 ms; the field is read on each pass,
						// so a new interval applies from the next sleep.
						Thread.sleep( m_currentSpeechInterval * 1000 );
					} 
		            catch (InterruptedException e) 
		            {
						e.printStackTrace();
					}
		
		            // Rechecked after waking, so a stop during the sleep is not followed by one
		            // more announcement.
		            if ( m_running == true )
		            {
		            	String outputValue;
		            	// QUEUE_FLUSH drops any utterance still playing, so only the latest speed
		            	// is heard.
		            	outputValue = String.format("%d", (int)m_currentSpeed.getSpeed());
		            	m_TTS.speak(outputValue, TextToSpeech.QUEUE_FLUSH, null);
		            }
	            }
		        // Reached once m_running is false; it removes the updates and ends the Looper
		        // thread.
		        dumpLog.stopIt();
	    	}
            return null;
    	}
        
        @Override
        protected void onPreExecute() {}
    
        @Override
        protected void onProgressUpdate(Void... values) {}
        
    
		/**
		 * Location callbacks are delivered on the Looper of the thread that requests them, so this
		 * thread prepares its own and runs it until stopIt quits it.
		 */
		public class DumpLocationLog extends Thread
		{
			private LocationManager m_lm = null;
			/**
			 * volatile because run sets it on this thread and stopIt reads it from the task's
			 * thread.
			 */
			private volatile Looper m_looper = null;
			
			public DumpLocationLog( LocationManager lm )
			{
				m_lm = lm;
			}
			
			public void run()
			{
				Looper.prepare(); 
				m_looper = Looper.myLooper();
				// A minimum time and distance of 0 request every available update.
				m_lm.requestLocationUpdates( m_locationProvider, 0, 0, locationListener );
				Looper.loop();
		    }
			
			public void stopIt( )
			{
				if ( m_lm != null )
				{
					m_lm.removeUpdates( locationListener );
				}
				// Ends Looper.loop, so the thread finishes.
				if ( m_looper != null )
				{
					m_looper.quit();
				}
				// Marks the outer task cancelled as well.
				LongOperation.this.cancel(true);
			}
		};

		
	    private final LocationListener locationListener = new LocationListener() 
	    {
	    	  @Override
	    	  public void onLocationChanged(Location location) 
	    	  {
	    		  // Fixes with a larger accuracy radius are ignored, so the last accepted speed
	    		  // stays.
	    		  if ( location.getAccuracy() <= MAXIMUM_ACCURACY_ACCEPTABLE )
	    		  {
			    	  if ( location.hasSpeed() ) 
			    	  {
			    		  // location.getSpeed() is the speed in metres per second
			    		  if ( m_unitIsKM )
			    		  {
			    			  // m/s times 3.6 gives km/h: 10 m/s becomes 36.
			    			  m_currentSpeed.setSpeed(location.getSpeed() * 3600.0f / 1000.0f);
			    		  }
			    		  else
			    		  {
			    			  // m/s times 2.236 gives mph: 10 m/s becomes 22.36.
			    			  m_currentSpeed.setSpeed(location.getSpeed() * 2236.0f / 1000.0f);
			    		  }
			    	  }
	    		  }
	    	  }
	    	
	    	  @Override
	    	  public void onProviderDisabled(String provider) {}
	    	
	    	  @Override
	    	  public void onProviderEnabled(String provider) {}
	    	
	    	  @Override
	    	  public void onStatusChanged(String provider, int status, Bundle extras) {}
	    };
	}
	
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return mBinder;
	}
	

	public class LocalBinder extends Binder 
	{
	    MotorbikeSpeedService getService() 
	    {
	        return MotorbikeSpeedService.this;
	    }
	    
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
	    {
	    	// Every transact from a client ends here, and its true or false result is what the
	    	// caller's transact returns.
	    	return processComms(code, data, reply, flags);
	    }
	}

	
}
