/*
 * Drives the sign-in flow under Robolectric, where no started activity runs by itself, so each
 * test builds the host, then the proxy from the host's started intent, then the sign-in screen
 * from the proxy's request, and feeds results back by hand. The plug-in instance is shared by
 * every test, so each authenticate replaces its helper, and the last test clears the helper to
 * check a proxy that has none.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import playgames.SignInResolutionActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesProxyActivityTest {
    /**
     * Signs in from a host activity; the failed login starts the proxy, which is created and
     * shows the resolution for result.
     */
    private static PlayServicesProxyActivity failedLogin() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayGameServicesPlugin.instance().authenticate(host);
        // The proxy is started only because sign-in returned a resolution; a successful sign-in
        // would start nothing and this would be null.
        Intent proxy = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayServicesProxyActivity.class.getName(), proxy.getComponent().getClassName());
        // setup runs create, start and resume, and during them the proxy asks for the resolution
        // for result.
        return Robolectric.buildActivity(PlayServicesProxyActivity.class, proxy).setup().get();
    }

    @Test
    public void resolutionSigningInReachesTheHelperAndClosesTheProxy() {
        PlayServicesProxyActivity proxy = failedLogin();
        ShadowActivity.IntentForResult resolution = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(SignInResolutionActivity.class.getName(), resolution.intent.getComponent().getClassName());

        SignInResolutionActivity screen = Robolectric.buildActivity(SignInResolutionActivity.class, resolution.intent).setup().get();
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // receiveResult calls the proxy's onActivityResult with the request code that was used for
        // this intent, which is how GameHelper receives RC_RESOLVE.
        shadowOf(proxy).receiveResult(resolution.intent, shadowOf(screen).getResultCode(), null);

        // The OK made GameHelper retry signIn, and this time the retry succeeded.
        assertTrue(PlayGameServicesPlugin.instance().helper.isSignedIn());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void cancelledOrFailedResolutionLeavesThePlayerSignedOutAndClosesTheProxy() {
        PlayServicesProxyActivity proxy = failedLogin();
        ShadowActivity.IntentForResult resolution = shadowOf(proxy).getNextStartedActivityForResult();
        // A cancel clears the resolution without retrying, so the player stays signed out.
        shadowOf(proxy).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertFalse(PlayGameServicesPlugin.instance().helper.isSignedIn());
        assertTrue(proxy.isFinishing());

        // A proxy with no login error to resolve: showing the resolution throws.
        PlayServicesProxyActivity unneeded = Robolectric.buildActivity(PlayServicesProxyActivity.class).setup().get();
        // The proxy still finishes, so showing the resolution failing does not escape its
        // creation.
        assertTrue(unneeded.isFinishing());

        // With no helper, a result must still finish the proxy rather than fail on the null
        // helper.
        PlayGameServicesPlugin.instance().helper = null;
        PlayServicesProxyActivity orphan = Robolectric.buildActivity(PlayServicesProxyActivity.class).setup().get();
        orphan.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        assertTrue(orphan.isFinishing());
    }
}
