/*
 * Plays one scripted game session through the plugin and echoes every log line to standard output,
 * asserting nothing, so it fails only if a call throws.
 */
package com.ixsafen.analytics;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: hands the plugin an activity and calls it as a game's scripts would.
 * Run it with: mvn -B test -Dtest=FlurryExample
 */
@RunWith( RobolectricTestRunner.class )
public class FlurryExample
{
	@Test
	public void playSession() throws Exception
	{
		// Setting the stream makes ShadowLog print each line as it is written, besides keeping it.
		ShadowLog.stream = System.out;
		FlurryAnalyticsBase._activity = Robolectric.buildActivity( Activity.class ).setup().get();
		
		FlurryAnalytics flurry = FlurryAnalytics.instance();
		flurry.onStartSession( "EXAMPLE_API_KEY", true );
		
		flurry.logEvent( "level_started" );
		flurry.logTimedEvent( "level_played" );
		flurry.logEventWithParams( "item_bought", "{\"item\":\"sword\",\"price\":\"120\"}" );
		flurry.logTimedEventWithParams( "boss_fight", "{\"boss\":\"dragon\",\"lives\":\"3\"}" );
		// The pause lets the two ended timed events report a duration of at least about 200 ms.
		Thread.sleep( 200 );
		flurry.endTimedEvent( "level_played" );
		flurry.endTimedEventWithParams( "boss_fight", "{\"won\":\"true\",\"lives\":\"1\"}" );
		
		// the activity pauses and resumes
		FlurryAnalytics.onStop();
		FlurryAnalytics.onStart();
		
		flurry.onEndSession();
	}
}
