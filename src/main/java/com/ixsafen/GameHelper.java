/*
 * Keeps one sign-in attempt for an activity. signIn asks PlayGamesSignIn, and when a resolution
 * intent comes back it keeps that intent and starts PlayServicesProxyActivity. The proxy then
 * calls hackToShowResolutionForResultDuringLoginError to launch the intent under RC_RESOLVE, and
 * the result returns through onActivityResult, which clears the resolution and retries only on OK.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;

import playgames.PlayGamesSignIn;

/**
 * Signs the player in to Play Games. A failed login's resolution is kept and shown by
 * PlayServicesProxyActivity, which hands the resolution's result back to onActivityResult.
 */
public class GameHelper
{
	public static final int RC_RESOLVE = 9001;
	private final Activity _activity;
	/**
	 * Set by a failed signIn and cleared when RC_RESOLVE's result arrives.
	 */
	private Intent _resolution;
	private boolean _signedIn = false;

	public GameHelper( Activity activity )
	{
		_activity = activity;
	}

	public void signIn()
	{
		_resolution = PlayGamesSignIn.signIn( _activity );
		// A null resolution means sign-in succeeded; any returned intent means it failed and has
		// to be resolved first.
		_signedIn = _resolution == null;
		if (!_signedIn) {
			_activity.startActivity( new Intent( _activity, PlayServicesProxyActivity.class ) );
		}
	}

	public void hackToShowResolutionForResultDuringLoginError( Activity activity )
	{
		// Calling this with no pending failed login, for instance a second time after the result,
		// throws.
		if (_resolution == null) {
			throw new IllegalStateException( "no login error to resolve" );
		}
		activity.startActivityForResult( _resolution, RC_RESOLVE );
	}

	/**
	 * An OK from the resolution signs in again; anything else ends the sign-in as failed.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (requestCode == RC_RESOLVE) {
			// Cleared for every result, so a cancelled resolution cannot be shown again; a retry
			// may set a new one.
			_resolution = null;
			if (resultCode == Activity.RESULT_OK) {
				signIn();
			}
		}
	}

	public boolean isSignedIn()
	{
		return _signedIn;
	}
}
