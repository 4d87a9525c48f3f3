/*
 * Supplies shared plumbing for the analytics class: a lazily created singleton, reflective access
 * to the Unity player class, JSON-to-map conversion, a full-screen layout helper and a UI-thread
 * runner that catches exceptions. The constructor resolves the reflection handles once.
 * getActivity and UnitySendMessage then use them, falling back to the static _activity field or to
 * a toast and log when they are absent. runSafelyOnUiThread depends on getActivity returning a
 * non-null activity.
 */
package com.ixsafen.analytics;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryAnalyticsBase
{
	/**
	 * Created on the first call to instance() and reused afterwards.
	 */
	private static FlurryAnalytics _instance;
	
	protected static final String TAG = "Prime31";
	protected static final String MANAGER_NAME = "FlurryAndroidManager";
	
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	/**
	 * Read by getActivity only when the Unity field was not found or reading it threw.
	 */
	public static Activity _activity;
	public static FlurryAnalytics instance()
	{
		if( _instance == null )
			_instance = new FlurryAnalytics();
		return _instance;
	}
	
	protected RelativeLayout _layout;
	
	
	public FlurryAnalyticsBase()
	{
		// try to locate the unity types if this is being used within Unity
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			// The lookups run in order, so a missing class or field leaves this method handle null
			// as well, which makes UnitySendMessage take its toast-and-log branch.
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", new Class[] { String.class, String.class, String.class } );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	
	
	protected Activity getActivity()
	{
		// Unity sets the currentActivity to this field so always get it each time we require it
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// The field is static, so the class object is passed as the target.
				Activity activity = (Activity) _unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
					Log.e( TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
				
				// A null activity is returned as is; the _activity fallback is used only when the
				// read throws.
				return activity;
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}
	
	
	protected void UnitySendMessage( String method, String param )
	{
		// A null message, such as a null exception message, is sent as an empty string.
		if( param == null )
			param = "";
		
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The target is null because the method is static; arguments are the receiving
				// object name, the method name and the message.
				_unitySendMessageMethod.invoke( null, new Object[] { MANAGER_NAME, method, param } );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without Unity, the message is shown in a toast on the current activity and logged.
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + method + "\n" + param, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + method + ", " + param );
		}
	}
	
	
	protected Map<String,String> fromJSON( String userInfoJSON )
	{
		// Null or empty input, and any parse failure, give null rather than an empty map.
		if( userInfoJSON == null || userInfoJSON.length() == 0 )
			return null;
		
		Map<String,String> map = new HashMap<String,String>();
		JSONObject jObject;
		try
		{
			jObject = new JSONObject( userInfoJSON );
		}
		catch( JSONException e )
		{
			Log.i( TAG, "failed to parse userInfoJSON: " + e.getMessage() );
			return null;
		}
		
		@SuppressWarnings( "unchecked" )
		Iterator<String> iter = jObject.keys();
		while( iter.hasNext() )
		{
			String key = iter.next();
			try
			{
				// getString converts non-string values, so {"a":1,"b":"x"} yields a to "1" and b
				// to "x"; a key whose value cannot be read is logged and skipped while the rest
				// are kept.
				String value = jObject.getString( key );
				map.put( key, value );
			}
			catch( JSONException e )
			{
				Log.i( TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
			}
		}
		
		return map;
	}
	
	
	protected void prepLayout( int align )
	{
		// init our layout if necessary
		if( _layout == null )
		{
			_layout = new RelativeLayout( getActivity() );
		}
		else
		{
			// when a new layout is requested remove the old one from its parent
			FrameLayout parentView = (FrameLayout) _layout.getParent();
			// The layout is detached from its old parent before it is added again, because a view
			// cannot be added while it still has a parent.
			if( parentView != null )
				parentView.removeView( _layout );
		}
		
		// The layout is attached to whichever activity is current at this call, filling it in both
		// directions.
		getActivity().addContentView( _layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
		
		// determine the gravity of the layout's content
		int gravity = Gravity.NO_GRAVITY;
		// 0 means bottom-centre, 1 top-centre and 2 centre. Any other value leaves no gravity.
		switch( align )
		{
			case 0:
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			case 1:
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			case 2:
				gravity = Gravity.CENTER;
				break;
		}

		_layout.setGravity( gravity );
	}
	
	
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		// With no method name, failures are only logged and nothing is sent back to Unity.
		runSafelyOnUiThread( runnable, null );
	}
	
	
	/**
	 * wrapper for doing stuff safely on the UI thread and logging exceptions. If a methodName is included the exception.getMessage()
	 * will automatically be sent via UnitySendMessage to the FlurryAndroidManager.methodName callback
	 */
	protected void runSafelyOnUiThread( final Runnable runnable, final String methodName )
	{
		// When called off the UI thread, the work is posted and runs later, so any exception is
		// caught there and never reaches the caller.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					// Unity is notified before the error is logged, and only when a callback name
					// was supplied.
					if( methodName != null )
						UnitySendMessage( methodName, e.getMessage() );
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		} );
	}
	
}
