/*
 * Forwards analytics calls to the Flurry agent, mostly by wrapping each one in a runnable passed
 * to the base class's runSafelyOnUiThread, so exceptions are caught and logged on the UI thread
 * instead of reaching the caller. onStartSession stores the key and a started flag in static
 * fields, and the static onStart and onStop use them to reopen or close the session on the
 * activity from instance(). Methods taking params first turn a JSON object string into a string
 * map.
 */
package com.ixsafen.analytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalytics extends FlurryAnalyticsBase
{
	private static boolean _sessionStarted;
	private static String _apiKey;
	
	
	/**
	 * restarts the Flurry session if one was previously started
	 */
	public static void onStart()
	{
		// Both values are set only inside onStartSession's runnable, so before that has run this
		// does nothing.
		if( _sessionStarted && _apiKey != null )
		{
			Log.i( TAG, "starting Flurry session with key: " + _apiKey );
			FlurryAgent.init( instance().getActivity(), _apiKey );
			FlurryAgent.onStartSession( instance().getActivity() );
		}
	}
	
	
	public static void onStop()
	{
		if( _sessionStarted )
		{
			Log.i( TAG, "stopping Flurry session" );
			FlurryAgent.onEndSession( instance().getActivity() );
		}
	}
	
	
	public void onStartSession( final String apiKey, final boolean enableLogging )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAgent.init( getActivity(), apiKey );
				FlurryAgent.addOrigin( "Prime31Android", "v2.2" );
				FlurryAgent.setCaptureUncaughtExceptions( false );
				
				FlurryAgent.onStartSession( getActivity() );
				// Set only after onStartSession returns, so if init or the session start throws,
				// the wrapper logs it and onStart and onStop stay inactive.
				_sessionStarted = true;
				_apiKey = apiKey;
				
				if( enableLogging )
				{
					Log.i( TAG, "enabling Flurry verbose log" );
					FlurryAgent.setLogEnabled( true );
					FlurryAgent.setLogLevel( Log.VERBOSE );
				}
				
				Log.i( TAG, "Using Flurry SDK version: " + FlurryAgent.getReleaseVersion() );
			}
		} );
	}
	
	
	public void onEndSession()
	{
		// Unlike the other calls, this runs directly on the calling thread, not through the
		// UI-thread wrapper.
		FlurryAgent.onEndSession( getActivity() );
	}
	
	
	public void logEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAgent.logEvent( event );
			}
		} );
	}
	
	
	public void logTimedEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The true flag makes the event timed; it is closed by endTimedEvent with the same
				// name.
				FlurryAgent.logEvent( event, true );
			}
		} );
	}
	
	
	public void logEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The map is null for null, empty or unparseable JSON.
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.logEvent( event, map );
			}
		} );
	}
	
	
	public void logTimedEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.logEvent( event, map, true );
			}
		} );
	}
	
	
	
	public void endTimedEvent( final String event )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				FlurryAgent.endTimedEvent( event );
			}
		} );
	}
	
	
	public void endTimedEventWithParams( final String event, final String jsonParams )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Map<String,String> map = fromJSON( jsonParams );
				FlurryAgent.endTimedEvent( event, map );
			}
		} );
	}
	
}
