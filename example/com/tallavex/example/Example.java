/*
 * Runs the analytics agent through one session, then the Play Games sign-in path, under
 * Robolectric, and prints the pending batch and the sign-in outcome. Settings are made before the
 * session starts, events are recorded, and the batch is printed both before and after
 * onEndSession. The sign-in is then driven by hand: the game activity's started intent builds the
 * proxy, the proxy's request for result builds the sign-in screen, and that screen's result code
 * is handed back to the proxy.
 */
package com.tallavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ixsafen.PlayGameServicesPlugin;
import com.ixsafen.PlayServicesProxyActivity;
import com.tallavex.android.TallavexAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Hashtable;

import playgames.SignInResolutionActivity;

/**
 * The README's example: an app's part, run under Robolectric, which plays Android here. It posts
 * to the analytics stand-in, so start that first (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        TallavexAgent.setPostURL("http://127.0.0.1:8765/post");
        TallavexAgent.setApplicationVersion("1.2");
        TallavexAgent.setPostOnEndSessionAsync(false);

        TallavexAgent.onStartSession(context, "example-key");
        TallavexAgent.onPageView("menu");
        TallavexAgent.onSearch("levels", "world 1");
        TallavexAgent.onDemandVideoStart("trailer");
        Hashtable<String, String> score = new Hashtable<String, String>();
        score.put("score", "1200");
        TallavexAgent.onEvent("level_complete", "1", score);
        TallavexAgent.onError("save failed", "E42", "IOException");
        // Printed before the session ends, this batch holds the session's profile with every
        // record made above.
        System.out.println("viewBatch(): " + TallavexAgent.viewBatch());
        TallavexAgent.onEndSession(context);
        // If the end-of-session post reached a collector that answered 2xx, the sent records are
        // gone from this batch; otherwise they are still listed.
        System.out.println("after the session's end: " + TallavexAgent.viewBatch());

        // Signing in through the plug-in. Robolectric starts no activity by itself, so each
        // started one is built here, and the player's tap on the sign-in screen is a click.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PlayGameServicesPlugin.instance().authenticate(game);
        // authenticate starts the proxy only when sign-in fails, so the game's next started intent
        // is the proxy's, and building the proxy from it runs its creation.
        PlayServicesProxyActivity proxy = Robolectric.buildActivity(PlayServicesProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // While it is created, the proxy asks for the resolution for result; resolution.intent
        // opens the sign-in screen.
        ShadowActivity.IntentForResult resolution = shadowOf(proxy).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(SignInResolutionActivity.class, resolution.intent).setup().get();
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The screen's result code goes back to the proxy, which passes it to
        // GameHelper.onActivityResult; an OK there signs in again.
        shadowOf(proxy).receiveResult(resolution.intent, shadowOf(screen).getResultCode(), null);
        System.out.println("signed in: " + PlayGameServicesPlugin.instance().helper.isSignedIn() + ", proxy closed: " + proxy.isFinishing());
    }
}
