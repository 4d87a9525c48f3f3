/*
 * Stand-in for Flurry's FlurryAgent, written from the plugin's calls. Maven Central serves Flurry's
 * analytics only as AARs that lack the static init(Context, String) the plugin calls, so this
 * replacement keeps the agent's state in memory and writes to android.util.Log, under the tag
 * "FlurryAgent", what the real agent would send to Flurry's servers. It sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	
	private static String _apiKey;
	private static Context _sessionContext;
	private static boolean _logEnabled = true;
	private static int _logLevel = Log.INFO;
	// start time of each timed event that is still open, by event name
	private static final Map<String,Long> _timedEvents = new HashMap<String,Long>();
	
	
	private static void write( int priority, String message )
	{
		if( _logEnabled && priority >= _logLevel )
			Log.println( priority, TAG, message );
	}
	
	
	public static void init( Context context, String apiKey )
	{
		if( apiKey == null || apiKey.length() == 0 )
			throw new IllegalArgumentException( "API key not specified" );
		
		_apiKey = apiKey;
		write( Log.INFO, "init with API key: " + apiKey );
	}
	
	
	public static void addOrigin( String originName, String originVersion )
	{
		write( Log.INFO, "origin: " + originName + " " + originVersion );
	}
	
	
	/**
	 * Only logs the flag; the real agent installs handling that reports uncaught exceptions, and
	 * this stub installs none.
	 */
	public static void setCaptureUncaughtExceptions( boolean capture )
	{
		write( Log.INFO, "capture uncaught exceptions: " + capture );
	}
	
	
	public static void setLogEnabled( boolean enabled )
	{
		_logEnabled = enabled;
	}
	
	
	public static void setLogLevel( int level )
	{
		_logLevel = level;
	}
	
	
	/**
	 * Always returns this fixed text, where the real agent returns its SDK release version.
	 */
	public static String getReleaseVersion()
	{
		return "FlurryAgent stand-in";
	}
	
	
	public static void onStartSession( Context context )
	{
		if( _apiKey == null )
			throw new IllegalStateException( "FlurryAgent.init was not called" );
		
		_sessionContext = context;
		write( Log.INFO, "session started for " + context + " with API key: " + _apiKey );
	}
	
	
	public static void onEndSession( Context context )
	{
		if( _sessionContext == null )
		{
			write( Log.WARN, "no session to end" );
			return;
		}
		
		_sessionContext = null;
		write( Log.INFO, "session ended for " + context );
	}
	
	
	public static void logEvent( String eventName )
	{
		logEvent( eventName, null, false );
	}
	
	
	public static void logEvent( String eventName, boolean timed )
	{
		logEvent( eventName, null, timed );
	}
	
	
	public static void logEvent( String eventName, Map<String,String> parameters )
	{
		logEvent( eventName, parameters, false );
	}
	
	
	public static void logEvent( String eventName, Map<String,String> parameters, boolean timed )
	{
		if( timed )
			_timedEvents.put( eventName, System.currentTimeMillis() );
		
		write( Log.INFO, "event: " + eventName + ", parameters: " + ( parameters == null ? "none" : parameters ) + ", timed: " + timed );
	}
	
	
	public static void endTimedEvent( String eventName )
	{
		endTimedEvent( eventName, null );
	}
	
	
	public static void endTimedEvent( String eventName, Map<String,String> parameters )
	{
		Long start = _timedEvents.remove( eventName );
		if( start == null )
		{
			write( Log.WARN, "timed event not open: " + eventName );
			return;
		}
		
		write( Log.INFO, "timed event ended: " + eventName + ", parameters: " + ( parameters == null ? "none" : parameters ) + ", ran " + ( System.currentTimeMillis() - start ) + " ms" );
	}
	
}
