/*
 * Gives the host one lazily created, process-wide instance whose authenticate builds a fresh
 * GameHelper for the given activity and starts its sign-in.
 */
package com.ixsafen;

import android.app.Activity;

/**
 * The plug-in's face to its host: one shared instance holding the sign-in helper.
 */
public class PlayGameServicesPlugin
{
	private static PlayGameServicesPlugin _instance;
	public GameHelper helper;

	public static synchronized PlayGameServicesPlugin instance()
	{
		if (_instance == null) {
			_instance = new PlayGameServicesPlugin();
		}
		return _instance;
	}

	/**
	 * The host's sign-in call: signs the player in from the host's activity. The outcome is read
	 * from helper.isSignedIn().
	 */
	public void authenticate( Activity activity )
	{
		// Each call replaces the helper, so an earlier attempt's pending resolution is dropped.
		helper = new GameHelper( activity );
		helper.signIn();
	}
}
