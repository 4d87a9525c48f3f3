/*
 * Drives the FlurryAnalytics plugin under Robolectric against the FlurryAgent stub, and judges
 * each call by the log lines that ShadowLog captures from the stub and the plugin. setUp resets
 * the plugin's static session flag, API key and singleton by reflection, hands it a fresh
 * activity, builds the instance and clears the log, so each test sees only its own output. Most
 * tests open a session through startSession, which discards the start-up lines, and then assert
 * that one "FlurryAgent" or plugin-tag line contains an expected substring.
 */
package com.ixsafen.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class FlurryAnalyticsTest
{
	private static final String KEY = "TEST_API_KEY";
	private FlurryAnalytics _flurry;
	
	
	@Before
	public void setUp() throws Exception
	{
		// the plugin's statics outlive a test: start each one with no session and a new instance
		setStatic( FlurryAnalytics.class, "_sessionStarted", false );
		setStatic( FlurryAnalytics.class, "_apiKey", null );
		setStatic( FlurryAnalyticsBase.class, "_instance", null );
		// Gives the plugin a created, started and resumed activity; the session assertions match
		// this object's string form, because the stub prints the context it is given.
		FlurryAnalyticsBase._activity = Robolectric.buildActivity( Activity.class ).setup().get();
		_flurry = FlurryAnalytics.instance();
		// Clearing here keeps lines written while building the instance out of tests that expect
		// an empty log, such as onStartAndOnStopBeforeAnySessionDoNothing.
		ShadowLog.clear();
	}
	
	
	/**
	 * Passing null as the target works only for static fields, and getDeclaredField finds only
	 * fields declared on type itself, so each field must be named on the class that declares it.
	 */
	private static void setStatic( Class<?> type, String name, Object value ) throws Exception
	{
		Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		field.set( null, value );
	}
	
	
	/**
	 * Builds a new list on every call with the messages for one tag, in the order they were
	 * written.
	 */
	private static List<String> logs( String tag )
	{
		List<String> messages = new ArrayList<String>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) )
			messages.add( item.msg );
		return messages;
	}
	
	
	/**
	 * Passes on the first message that contains text anywhere, so varying tails such as a duration
	 * need not match; on failure it reports every line for the tag.
	 */
	private static void assertLogged( String tag, String text )
	{
		for( String message : logs( tag ) )
			if( message.contains( text ) )
				return;
		throw new AssertionError( "no " + tag + " line with \"" + text + "\" in " + logs( tag ) );
	}
	
	
	/**
	 * Opens a verbose session and then clears its lines, so the caller's assertions see only the
	 * step under test.
	 */
	private void startSession()
	{
		_flurry.onStartSession( KEY, true );
		ShadowLog.clear();
	}
	
	
	@Test
	public void startSessionWithVerboseLogging()
	{
		_flurry.onStartSession( KEY, true );
		assertLogged( "FlurryAgent", "init with API key: " + KEY );
		assertLogged( "FlurryAgent", "session started for " + FlurryAnalyticsBase._activity + " with API key: " + KEY );
		assertLogged( FlurryAnalyticsBase.TAG, "enabling Flurry verbose log" );
	}
	
	
	@Test
	public void endSession()
	{
		startSession();
		_flurry.onEndSession();
		assertLogged( "FlurryAgent", "session ended for " + FlurryAnalyticsBase._activity );
	}
	
	
	@Test
	public void stopSession()
	{
		startSession();
		// The static onStop ends the session with the same "session ended" line that onEndSession
		// writes.
		FlurryAnalytics.onStop();
		assertLogged( "FlurryAgent", "session ended for " + FlurryAnalyticsBase._activity );
	}
	
	
	@Test
	public void restartSessionAfterStop()
	{
		startSession();
		FlurryAnalytics.onStop();
		ShadowLog.clear();
		// onStart brings back both the init line and the start line with the first key, so the
		// plugin keeps that key across a stop.
		FlurryAnalytics.onStart();
		assertLogged( "FlurryAgent", "init with API key: " + KEY );
		assertLogged( "FlurryAgent", "session started for " + FlurryAnalyticsBase._activity + " with API key: " + KEY );
	}
	
	
	@Test
	public void logEvent()
	{
		startSession();
		_flurry.logEvent( "plain" );
		assertLogged( "FlurryAgent", "event: plain, parameters: none, timed: false" );
	}
	
	
	@Test
	public void logTimedEvent()
	{
		startSession();
		_flurry.logTimedEvent( "timed" );
		assertLogged( "FlurryAgent", "event: timed, parameters: none, timed: true" );
	}
	
	
	@Test
	public void logEventWithParams()
	{
		startSession();
		_flurry.logEventWithParams( "params", "{\"a\":\"1\",\"b\":2}" );
		// The JSON number 2 still reaches the parameter map and prints as b=2, just as the string
		// "1" prints as a=1.
		assertLogged( "FlurryAgent", "event: params, parameters: {a=1, b=2}, timed: false" );
	}
	
	
	@Test
	public void logTimedEventWithParams()
	{
		startSession();
		_flurry.logTimedEventWithParams( "timedParams", "{\"a\":\"1\",\"b\":\"2\"}" );
		assertLogged( "FlurryAgent", "event: timedParams, parameters: {a=1, b=2}, timed: true" );
	}
	
	
	@Test
	public void endTimedEvent()
	{
		startSession();
		_flurry.logTimedEvent( "ending" );
		_flurry.endTimedEvent( "ending" );
		// The assertion stops at "ran " because the elapsed milliseconds that follow differ from
		// run to run.
		assertLogged( "FlurryAgent", "timed event ended: ending, parameters: none, ran " );
	}
	
	
	@Test
	public void endTimedEventWithParams()
	{
		startSession();
		_flurry.logTimedEvent( "endingParams" );
		// The event was opened with no parameters; the ended line shows only those given to
		// endTimedEventWithParams.
		_flurry.endTimedEventWithParams( "endingParams", "{\"a\":\"1\",\"b\":\"2\"}" );
		assertLogged( "FlurryAgent", "timed event ended: endingParams, parameters: {a=1, b=2}, ran " );
	}
	
	
	@Test
	public void paramsThatAreNotAJsonObjectAreLoggedAsNone()
	{
		startSession();
		_flurry.logEventWithParams( "nullParams", null );
		_flurry.logEventWithParams( "emptyParams", "" );
		_flurry.logEventWithParams( "badParams", "{not json" );
		_flurry.logEventWithParams( "emptyObject", "{}" );
		assertLogged( "FlurryAgent", "event: nullParams, parameters: none, timed: false" );
		assertLogged( "FlurryAgent", "event: emptyParams, parameters: none, timed: false" );
		assertLogged( "FlurryAgent", "event: badParams, parameters: none, timed: false" );
		// Only the malformed text is checked for a parse-failure line; null and "" are checked
		// only for giving none.
		assertLogged( FlurryAnalyticsBase.TAG, "failed to parse userInfoJSON" );
		// An empty object still yields a map, printed as {}, and not none.
		assertLogged( "FlurryAgent", "event: emptyObject, parameters: {}, timed: false" );
	}
	
	
	@Test
	public void sessionWithEmptyKeyFailsAndLeavesOnStartInert()
	{
		_flurry.onStartSession( "", true );
		// The stub's init throws IllegalArgumentException for an empty key before it writes
		// anything, and the plugin reports that exception under its own tag.
		assertLogged( FlurryAnalyticsBase.TAG, "Exception running command on UI thread: " );
		assertTrue( logs( "FlurryAgent" ).isEmpty() );
		
		// Because the start failed, onStart writes no agent line afterwards.
		FlurryAnalytics.onStart();
		assertTrue( logs( "FlurryAgent" ).isEmpty() );
	}
	
	
	@Test
	public void onStartAndOnStopBeforeAnySessionDoNothing()
	{
		FlurryAnalytics.onStart();
		FlurryAnalytics.onStop();
		assertTrue( logs( "FlurryAgent" ).isEmpty() );
		assertTrue( logs( FlurryAnalyticsBase.TAG ).isEmpty() );
	}
	
	
	@Test
	public void sessionWithoutLoggingDoesNotEnableVerboseLog()
	{
		_flurry.onStartSession( KEY, false );
		assertLogged( "FlurryAgent", "session started for " );
		// List.contains compares whole messages, so this checks that no plugin line is exactly
		// that text.
		assertFalse( logs( FlurryAnalyticsBase.TAG ).contains( "enabling Flurry verbose log" ) );
	}
}
