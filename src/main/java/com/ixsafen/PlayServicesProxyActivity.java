/*
 * Opens a sign-in resolution UI for the game services plugin and relays its result. onCreate
 * passes this activity to the helper held by PlayGameServicesPlugin.instance(), and
 * onActivityResult forwards the request code, result code and intent to that same helper before
 * finishing. The helper must be set before the activity starts; otherwise the call in onCreate
 * throws, and the activity finishes at once.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

public class PlayServicesProxyActivity extends Activity
{
	private static final String TAG = "Prime31-Proxy";
	/**
	 * The guard starts false on each new instance, so the helper call runs at most once per
	 * instance.
	 */
	private Boolean _created = false;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
    	super.onCreate( savedInstanceState );

    	if (_created) {
    		Log.i(TAG, "activity created twice. stopping one instance");
    	}
    	else {
    		_created = true;
    		try {
    			Log.i(TAG, "showing the login UI");
    			PlayGameServicesPlugin.instance().helper.hackToShowResolutionForResultDuringLoginError( this );
			} catch (Exception e) {
				Log.i(TAG, "unhandled exception while attempting to purchase item: " + e.getMessage() );
				Log.i(TAG, "going to end the async operation with null data to clear out the queue");
	
				// Finishing here closes the activity when the helper call throws, including when
				// the helper is null.
				finish();
			}
    	}
	}

	@Override
	public Resources getResources()
	{
		Resources resources;

		// try to get the resources via the base context
		try
		{
			Method getBaseContextMethod = getClass().getMethod("getBaseContext");
			Context baseContext = (Context)getBaseContextMethod.invoke(this, (Object[])null);
			resources = baseContext.getResources();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			resources = super.getResources();
		}
		
		return resources;
	}

	@Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
		Log.i(TAG, "onActivityResult called. finishing activity");
		// Both branches finish, so the activity never stays open after one result.
		if (PlayGameServicesPlugin.instance().helper == null) {
			Log.e(TAG, "FATAL ERROR: Plugin singleton helper is null in onActivityResult. Attempting to abort operation to avoid a crash.");
			super.onActivityResult(requestCode, resultCode, data );
			finish();
		}
		else {		
			PlayGameServicesPlugin.instance().helper.onActivityResult( requestCode, resultCode, data );
			finish();
		}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
